/*
 * Lets the user pick one mall device, saves that choice with its location and floor, then
 * relaunches the app's launch activity. The constructor starts a background load of device
 * locations, floors and devices, and builds one radio button per device once that load finishes on
 * the UI thread. Checking a radio records its id as the chosen device id. The OK button turns that
 * id into a location and a floor through the two maps filled by the load. It writes all three ids
 * to the mall setting file off the UI thread, then dismisses the dialog and restarts.
 */
package com.lorrirex.fmt.plugin.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.orm.plugin.mall.MallDevice;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFloor;
import com.lorrirex.fmt.data.orm.plugin.mall.MallLocation;
import com.lorrirex.fmt.util.PluginMallSetting;
import com.orm.SugarRecord;

import java.util.Iterator;
import java.util.List;

public class ChooseDeviceDialog extends Dialog {

    private final Context context;
    private final Activity activity;

    /**
     * Device locations keyed by plugin_entity_id, the value matched against MallDevice ids, and
     * floors keyed by their own id; both are filled on a worker thread by loadData.
     */
    private LongSparseArray<MallLocation> locations = new LongSparseArray<>();
    private LongSparseArray<MallFloor> floors = new LongSparseArray<>();

    private final RadioGroup rgDevices;
    private List<MallDevice> devices;
    private MallLocation selectedLocation;
    private MallFloor selectedFloor;

    /**
     * Stays null until a radio is checked, which is how the OK button tells that nothing was
     * chosen.
     */
    private Long selectedDeviceId;
    private final Button btnOk;

    public ChooseDeviceDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();

        setContentView(R.layout.dialog_mall_select_device);
        setTitle("Mall Directory Device Setting");
        rgDevices = (RadioGroup) findViewById(R.id.rgDevices);
        btnOk = (Button) findViewById(R.id.button);

        (new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                // The maps and device list are filled here on the worker thread, and onPostExecute
                // runs on the UI thread only after this returns, so the radio buttons are built
                // from fully loaded data.
                loadData();
                return "";
            }

            @Override
            protected void onPostExecute(String o) {
                super.onPostExecute(o);
                onLoadFinished();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        rgDevices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio's id was set to its device id in onLoadFinished, so the checked id is
                // also the key into locations.
                selectedDeviceId = (long) checkedId;
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to save until a device has been chosen
                if (selectedDeviceId == null) {
                    return;
                }
                // Only devices whose location and floor were both found got a radio button, so
                // these lookups resolve for any device that can be checked.
                selectedLocation = locations.get(selectedDeviceId);
                selectedFloor = floors.get(selectedLocation.floor_id);

                (new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        PluginMallSetting setting = new PluginMallSetting();
                        setting.currentDeviceId = selectedDeviceId;
                        setting.currentFloorId = selectedFloor.id;
                        setting.currentLocationId = selectedLocation.id;
                        PluginMallSetting.saveToFile(setting);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        dismiss();
                        // Gets the app's own launch intent; with CLEAR_TOP, starting it brings
                        // that activity back and clears any activities stacked above it.
                        Intent i = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
    }

    public void loadData() {
        // Keeps only device-type locations with a positive plugin_entity_id, because that id is
        // the link from a location to its MallDevice.
        Iterator<MallLocation> itl = SugarRecord.findAsIterator(MallLocation.class, "LOCATIONTYPEID=? AND PLUGINENTITYID > 0", MallLocation.LOCATION_TYPE_DEVICE.toString());
        while (itl.hasNext()) {
            MallLocation l = itl.next();
            locations.put(l.plugin_entity_id, l);
        }

        // A null where clause loads every floor.
        Iterator<MallFloor> itf = SugarRecord.findAsIterator(MallFloor.class, null);
        while (itf.hasNext()) {
            MallFloor f = itf.next();
            floors.put(f.id, f);
        }

        devices = SugarRecord.listAll(MallDevice.class);
    }

    public void onLoadFinished() {
        // A device with no matching location or floor gets a toast and no radio button, so it
        // cannot be chosen.
        for (MallDevice device : devices) {
            RadioButton radio = new RadioButton(context);
            MallLocation location = locations.get(device.id);

            if (location == null) {
                Toast.makeText(context, "There are error in device location", Toast.LENGTH_LONG).show();
                continue;
            }

            MallFloor floor = floors.get(location.floor_id);
            if (floor == null) {
                Toast.makeText(context, "There are error in device location floor", Toast.LENGTH_LONG).show();
                continue;
            }

            // The id goes through its string form and Integer.valueOf, so a device id must fit in
            // int range to be a view id. The label for code K1 on a floor named Level 2 reads "K1
            // at Level 2".
            radio.setId(Integer.valueOf(device.id.toString()));
            radio.setText(device.code + " at " + floor.floor_name);
            rgDevices.addView(radio);
        }
    }
}

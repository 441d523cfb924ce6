package com.lorrirex.fmt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.util.Setting;

/**
 * Shows the identifiers the owner must register for this device, with Retry (launch again once
 * registered) and Exit. Nothing is sent from here.
 */
public class RegisterDeviceDialog extends AlertDialog {

    /**
     * The activity both buttons finish.
     */
    protected Activity context;

    /**
     * The message lists the FMT code, client code, MAC address and serial number.
     */
    public RegisterDeviceDialog(Activity context, String mac, String serial) {
        this(context);

        this.setMessage(context.getResources().getString(R.string.i3d_please_register) + "\n\n" +
                "FMT CODE : " + Setting.FMT_CODE + "\n" +
                "CLIENT CODE : " + Setting.CLIENT_CODE + "\n" +
                "MAC ADDRESS : " + mac + "\n" +
                "SERIAL NO : " + serial);
    }

    /**
     * Title and buttons only; the message is set by the caller.
     */
    protected RegisterDeviceDialog(Activity context) {
        super(context);
        this.context = context;

        // Not cancelable: Retry and Exit are the only ways to leave the dialog.
        this.setCancelable(false);
        this.setTitle(R.string.i3d_not_registered);

        this.setButton(DialogInterface.BUTTON_POSITIVE, "Retry",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Launch again, as the splash screen's Retry does
                        RegisterDeviceDialog.this.context.finish();
                        // The launch intent of this same package, so Retry starts the app again
                        // from its launcher activity.
                        Intent i = RegisterDeviceDialog.this.context.getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(RegisterDeviceDialog.this.context.getBaseContext().getPackageName());
                        // If the launcher activity is already in the task, the activities above it
                        // are removed.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        RegisterDeviceDialog.this.context.startActivity(i);
                    }
                });

        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.i3d_exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterDeviceDialog.this.context.finish();
                        // Ends the process, so nothing keeps running after Exit.
                        System.exit(0);
                    }
                });
    }
}

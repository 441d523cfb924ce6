/*
 * Overlays a floor map with a drawn route and two callouts, one naming the destination and one
 * telling the user to take a lift to another floor. A route comes from a Navigator.
 * initInitialLiftDestination sets up the leg on the starting floor with the lift callout, and
 * initDestination sets up the leg on the final floor with the destination callout. Each stores
 * that leg's start and end locations, and the animate methods later use the end location to place
 * their callout. Clicking a callout resets the plugin's idle timer and hands control back to the
 * plugin for the next view, while reset hides both callouts and clears the path.
 */
package com.lorrirex.fmt.plugin.mall;

import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFloor;
import com.lorrirex.fmt.data.orm.plugin.mall.MallLocation;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShop;
import com.lorrirex.fmt.plugin.mall.shop.PathView;
import com.lorrirex.fmt.util.Screen;
import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.orm.SugarRecord;

import java.util.List;

public class NavigationLayer extends RelativeLayout {

    /**
     * Start and end of the leg currently shown; the animate methods read locationEnd, so an init
     * method must run before them.
     */
    private MallLocation locationStart;
    private MallLocation locationEnd;

    private final MallFloorPlugin plugin;

    private PathView pathView;

    /**
     * Destination callout (150 x 150): name, floor, lot number and a "Get Direction" row. Its
     * layout params are kept so animateDestinationPoi can move it.
     */
    private LinearLayout rlDest;
    private RelativeLayout.LayoutParams lpDest;
    private TextView tvDest;
    private TextView tvDestLot;
    private TextView tvDestDesc;
    private TextView tvDestFloor;
    private ImageView ivDestNav;

    /**
     * Lift callout (160 x 120): a lift image beside the "Go ... to ..." instruction.
     */
    private LinearLayout rlLift;
    private RelativeLayout.LayoutParams lpLift;
    private ImageView ivLift;
    private TextView tvLift;

    public NavigationLayer(MallFloorPlugin plugin) {
        super(plugin.getActivity());
        this.plugin = plugin;

        pathView = new PathView(getContext());
        pathView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(pathView);

        // The fields are still null here, so each callout is built once and added above the path
        // view, which is drawn underneath it.
        if (rlDest == null) {
            rlDest = new LinearLayout(plugin.getContext());
            rlDest.setOrientation(LinearLayout.VERTICAL);
            lpDest = new RelativeLayout.LayoutParams(150, 150);
            rlDest.setLayoutParams(lpDest);
            rlDest.setBackgroundResource(R.drawable.callout);
            rlDest.setVisibility(View.INVISIBLE);

            tvDest = new TextView(plugin.getContext());
            tvDest.setTextColor(Color.BLACK);
            tvDest.setTextSize(15);
            rlDest.addView(tvDest);

            tvDestFloor = new TextView(plugin.getContext());
            tvDestFloor.setTextColor(Color.BLACK);
            tvDestFloor.setTextSize(10);
            rlDest.addView(tvDestFloor);

            tvDestLot = new TextView(plugin.getContext());
            tvDestLot.setTextColor(Color.BLACK);
            tvDestLot.setTextSize(10);
            rlDest.addView(tvDestLot);

            tvDestDesc = new TextView(plugin.getContext());


            LinearLayout llGetDirection = new LinearLayout(getContext());
            llGetDirection.setOrientation(LinearLayout.HORIZONTAL);

            ivDestNav = new ImageView(getContext());
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.icon_direction, ivDestNav, new ImageSize(32, 32));
            llGetDirection.addView(ivDestNav);

            TextView tvGetDirection = new TextView(getContext());
            tvGetDirection.setText("Get Direction");
            tvGetDirection.setTextSize(10);
            tvGetDirection.setPadding(5, 5, 5, 5);
            tvGetDirection.setTextColor(Color.BLACK);
            llGetDirection.addView(tvGetDirection);

            rlDest.addView(llGetDirection);

            addView(rlDest);
        }

        if (rlLift == null) {
            rlLift = new LinearLayout(getContext());
            rlLift.setBackgroundResource(R.drawable.callout);
            rlLift.setOrientation(LinearLayout.HORIZONTAL);
            rlLift.setPadding(10, 10, 10, 10);

            lpLift = new RelativeLayout.LayoutParams(160, 120);
            rlLift.setLayoutParams(lpLift);
            // Starts GONE, so it takes no room until a lift leg is set up; reset later hides it
            // with INVISIBLE.
            rlLift.setVisibility(View.GONE);

            ivLift = new ImageView(getContext());
            ivLift.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));
            rlLift.addView(ivLift);

            tvLift = new TextView(getContext());
            tvLift.setTextSize(10);
            tvLift.setTextColor(Color.BLACK);
            tvLift.setPadding(10, 10, 10, 10);
            LinearLayout.LayoutParams lpTvLift = new LinearLayout.LayoutParams(60, 80);
            tvLift.setLayoutParams(lpTvLift);
            rlLift.addView(tvLift);

            addView(rlLift);
        }
    }

    /**
     * Hides both callouts and clears the path, returning the layer to an empty overlay before a
     * new route is shown.
     */
    public void reset() {
        rlLift.setVisibility(INVISIBLE);
        rlDest.setVisibility(INVISIBLE);
        pathView.resetPath();
    }

    public void animatePath() {
        pathView.startAnimation();
    }

    /**
     * The offsets are half the callout's width and its full height, so the callout's bottom centre
     * sits on the end location. For an end point at (400, 300) the margins are (325, 150); with a
     * resize factor of 0.5 they become Math.round(162.5) = 163 and 75.
     */
    public void animateDestinationPoi(int delay) {
        lpDest.leftMargin = locationEnd.position_x.intValue() - 75;
        lpDest.topMargin = locationEnd.position_y.intValue() - 150;

        // Offsets are applied in map coordinates first, and the result is then scaled to the
        // screen.
        if (Screen.RESIZE_FACTOR != 1f) {
            lpDest.leftMargin = Math.round(lpDest.leftMargin * Screen.RESIZE_FACTOR);
            lpDest.topMargin = Math.round(lpDest.topMargin * Screen.RESIZE_FACTOR);
        }

        rlDest.setLayoutParams(lpDest);

        // Posting goes through the view's handler, so this must be called while the layer is
        // attached. The bounce starts 300 ms after the callout appears, so it shows at delay + 300
        // ms.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rlDest.setVisibility(VISIBLE);
                YoYo.with(Techniques.BounceInDown).delay(300).playOn(rlDest);
            }
        }, delay);

        // Tapping the destination callout shows navigation to that same end location again.
        rlDest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                plugin.resetSubPageIdle();
                plugin.showNavigationTo(locationEnd);
            }
        });
    }

    /**
     * Reads the params back from the view before changing the margins. The offsets (80 and 120)
     * are half the width and the full height, so the callout's bottom centre sits on the lift
     * location.
     */
    public void animateInitialLiftPoi() {
        lpLift = (RelativeLayout.LayoutParams) rlLift.getLayoutParams();

        lpLift.leftMargin = locationEnd.position_x.intValue() - 80;
        lpLift.topMargin = locationEnd.position_y.intValue() - 120;

        if (Screen.RESIZE_FACTOR != 1f) {
            lpLift.leftMargin = Math.round(lpLift.leftMargin * Screen.RESIZE_FACTOR);
            lpLift.topMargin = Math.round(lpLift.topMargin * Screen.RESIZE_FACTOR);
        }

        rlLift.setLayoutParams(lpLift);

        // A fixed 2000 ms delay, then a bounce 300 ms later.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rlLift.setVisibility(VISIBLE);
                YoYo.with(Techniques.BounceInDown).delay(300).playOn(rlLift);
            }
        }, 2000);
    }

    /**
     * Sets up the first-floor leg: hides the lift callout, loads its image from the saved-files
     * folder and draws the path to the lift.
     */
    public void initInitialLiftDestination(final Navigator navigator, String poiImage) {
        rlLift.setVisibility(INVISIBLE);

        ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + poiImage, ivLift);

        locationStart = navigator.initialStartLocation;
        locationEnd = navigator.initialEndLocation;

        pathView.init(navigator.initialFloorPath);

        // With direction "up" and a final floor code of L3, the text reads "Go up to L3".
        tvLift.setText("Go "+navigator.direction+" to "+ navigator.finalFloor.floor_code);

        // Tapping the lift callout moves on to the destination-floor leg of the same navigator.
        rlLift.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                plugin.resetSubPageIdle();
                plugin.showNavigationAtDestinationFloor(navigator);
            }
        });
    }

    /**
     * Sets up the final-floor leg. The popup is filled before pathView.init because
     * initDestinationPoiPopup resets the path, and doing it afterwards would wipe the new path.
     */
    public void initDestination(Navigator navigator) {
        rlDest.setVisibility(INVISIBLE);

        locationStart = navigator.finalStartLocation;
        locationEnd = navigator.finalEndLocation;

        initDestinationPoiPopup(navigator);
        pathView.init(navigator.finalFloorPath);
    }

    public void initDestinationPoiPopup(final Navigator navigator) {
        pathView.resetPath();
        // Sets the end location again, so this method also works when called on its own.
        locationEnd = navigator.finalEndLocation;

        (new AsyncTask<MallLocation, Void, Object>() {
            @Override
            protected Object doInBackground(MallLocation... params) {

                MallLocation location = params[0];

                // Only shop-type locations resolve to a MallShop, through plugin_entity_id; any
                // other type yields null.
                return location.location_type_id == MallLocation.LOCATION_TYPE_SHOP ? SugarRecord.findById(MallShop.class, location.plugin_entity_id) : null;

            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (o != null) {
                    if (o instanceof MallShop) {
                        MallShop shop = (MallShop) o;
                        tvDest.setText(shop.shop_name);
                        tvDestLot.setText(shop.lot_no);
                    }
                } else {
                    // A non-shop location shows its location code as the name.
                    tvDest.setText(navigator.finalEndLocation.location_code);
                    // Not a shop: no lot number, so the previous shop's is cleared.
                    tvDestLot.setText(null);

                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, navigator.finalEndLocation);


        (new AsyncTask<MallLocation, Void, MallFloor>() {
            @Override
            protected MallFloor doInBackground(MallLocation... params) {
                MallLocation location = params[0];
                // Runs alongside the name lookup. The two tasks may finish in either order, which
                // is harmless because they set different text views.
                return SugarRecord.findById(MallFloor.class, location.floor_id);
            }

            protected void onPostExecute(MallFloor f) {
                super.onPostExecute(f);
                // If the floor is not found, the previous floor name stays shown.
                if (f != null)
                    tvDestFloor.setText(f.floor_name);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, navigator.finalEndLocation);
    }

    /**
     * Runnable that resets a given layer; it does nothing if the layer is null.
     */
    public static class OnPause implements Runnable {

        private NavigationLayer nl;
        public OnPause(NavigationLayer nl) {
            this.nl = nl;
        }

        @Override
        public void run() {
            if (nl != null) {
                nl.reset();
            }
        }
    }



    public static class SortedRouting {
        public List<Point> points;
    }

}

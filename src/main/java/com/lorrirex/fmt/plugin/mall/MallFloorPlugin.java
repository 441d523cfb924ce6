/*
 * Draws a mall floor map page and places markers and routes on it. onLoad reads the plugin's
 * floors and locations through SugarRecord on a background thread, indexes this page's slot
 * contents by entity id, and then calls onLoadFinished on the UI thread. onLoadFinished finds the
 * floor pager and detaches the you-are-here marker. As each floor page is added, onContentAdded
 * adds facility icons and a NavigationLayer to it, and the device's own floor also receives the
 * marker. Clicks, shop search and navigation requests move the pager and drive the layer's
 * animations. Most steps poll the flags loadIsDone, rlYouAreHerePoiIsDetached,
 * rlYouAreHerePoiIsDone and isResumed every 300 ms, because they cannot assume the views or the
 * data are ready yet.
 */
package com.lorrirex.fmt.plugin.mall;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.activity.SlotPagerAdapter;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFloor;
import com.lorrirex.fmt.data.orm.plugin.mall.MallLocation;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShop;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.plugin.mall.shop.ShopSearchLayout;
import com.lorrirex.fmt.util.PluginMallSetting;
import com.lorrirex.fmt.util.Screen;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.PageLayout;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A PageLayout that also serves as the page's plugin: the page calls the PluginInterface
 * callbacks, and shop search and navigation call the public show and animate methods.
 */
public class MallFloorPlugin extends PageLayout implements PluginInterface {
    private static final String LOG = "MallFloorPlugin";
    // String variants
    public static final String TEMPLATE_REF = "MALL_FLOOR";
    public static final String CURRENT_DEVICE = "MALL_CURRENT_DEVICE";
    public static final String CURRENT_FLOOR = "MALL_CURRENT_FLOOR";
    public static final String CURRENT_LOCATION = "MALL_CURRENT_LOCATION";
    public static final String LOG_POI = "L_POI";
    public static final String LOG_NAV = "L_NAV";
    // Slots
    private Slot slotFloorMain;
    /**
     * These are looked up by the codes YOU_R_HERE and HERE in onLoadFinished. The HERE slot's
     * width and height size the marker and set its offset.
     */
    private Slot slotYouAreHereButton, slotYouAreHerePoi;
    // Contents
    private List<MallFloor> floorList;
    /**
     * Maps a floor id to its position in floorList, which follows ORDERNO ascending. For example,
     * floors with ORDERNO 3, 5 and 9 get positions 0, 1 and 2. The show methods use the same
     * position as the pager item.
     */
    private LongSparseArray<Integer> floorIndex = new LongSparseArray<>();
    /**
     * Nested by location type id, then floor id, then location id, so a lookup such as
     * locations.get(5L).get(floorId) returns every location of one type on one floor.
     */
    private LongSparseArray<LongSparseArray<LongSparseArray<MallLocation>>> locations;
    /**
     * Maps a floor entity id to the key of its content in the FLOOR_MAIN slot. The key is then
     * passed to the pager as the item index.
     */
    private LongSparseArray<Long> contentsFloorMainIndexByFloor = new LongSparseArray<>();
    private Content youAreHereButtonContent, youAreHerePoiContent;
    /**
     * The HERE slot's layout. It is taken out of its slot and later added into the NavigationLayer
     * of the device's floor page.
     */
    private RelativeLayout rlYouAreHerePoi;
    /**
     * Detached becomes true once the marker is removed in onLoadFinished. Done becomes true once
     * it sits in a navigation layer, and the ShopSearchLayout and every you-are-here animation
     * wait for Done.
     */
    private boolean rlYouAreHerePoiIsDetached = false, rlYouAreHerePoiIsDone = false;
    /**
     * Recomputed on every onContentAdded as 5% of the slot frame width, truncated. A frame 1210
     * wide gives square icons 60 pixels on a side.
     */
    private int facilityIconWidth;
    private LongSparseArray<String> contentsPoiIndexByEntity = new LongSparseArray<>(), contentsFacilityIndexByEntity = new LongSparseArray<>();
    // Dynamic variables
    private Long currentDeviceId, currentFloorPosition, currentDeviceFloorId;
    // Components
    private JazzyViewPager floorMainPager;
    /**
     * When a page is built, it gets icons only for facility locations whose plugin_entity_id
     * equals this id. While it is null, equals never matches, so no icon is added.
     */
    private Long selectedFacilityId; // When facility button is clicked
    // states
    private volatile boolean loadIsDone = false;
    /**
     * True between onResume and onPause. Most retry loops keep reposting only while it holds, so a
     * pause ends them at their next tick.
     */
    private boolean isResumed = false;
    private boolean onLoadFinished = false;
    // useful var.
    private MallLocation youAreHereLocation;
    /**
     * The navigator from the last completed showNavigationTo, kept even when its route failed.
     */
    private Navigator navigator; // Currently used

    /**
     * plugin_id limits every floor and location query in onLoad to this plugin's rows.
     */
    public MallFloorPlugin(ScreenPage activity, PageInfo pageInfo, Long plugin_id) {
        super(activity, pageInfo);
        this.activity = activity;
        this.pageInfo = pageInfo;
        this.plugin_id = plugin_id;
    }

    protected final ScreenPage activity;
    protected final PageInfo pageInfo;
    private final Long plugin_id;

    @Override
    public void onLoad() {
        // onLoad returns as soon as the thread starts. Other callbacks can therefore run before
        // the data exists, which is why they poll loadIsDone.
        Thread onload = new Thread(new Runnable() {

            @Override
            public void run() {
                // get current device db info
                FMTapp app = activity.getApp();
                PluginMallSetting setting = app.getMallSetting();
                // When the app holds no setting yet, it is read from file and cached in the app,
                // so later readers get the same object.
                if (setting == null) {
                    setting = PluginMallSetting.reloadFromFile();
                    app.setMallSetting(setting);
                }
                currentDeviceFloorId = setting.currentFloorId;
                currentDeviceId = setting.currentDeviceId;
                // get floor
                floorList = new ArrayList<>();
                // Ordering by ORDERNO makes the list index the display order that floorIndex
                // records.
                Iterator<MallFloor> itFloors = SugarRecord.findAsIterator(MallFloor.class,
                        "PLUGINID=?",
                        new String[]{plugin_id.toString()},
                        null,
                        "ORDERNO ASC",
                        null
                );
                int i = 0;
                while (itFloors.hasNext()) {
                    MallFloor f = itFloors.next();
                    floorList.add(f);
                    // Post-increment gives the first floor index 0, the second index 1, and so on.
                    floorIndex.put(f.id, i++);
                }
                // Locations
                locations = new LongSparseArray<>();
                Iterator<MallLocation> itLoc = SugarRecord.findAsIterator(MallLocation.class,
                        "PLUGINID=?", plugin_id.toString());
                MallLocation loc;
                while (itLoc.hasNext()) {
                    loc = itLoc.next();
                    // A location without a floor or a type cannot be filed in the nested map, so
                    // it is left out entirely.
                    if (loc.floor_id == null || loc.location_type_id == null) {
                        continue;
                    }
                    // The per-type and per-floor maps are created on first use, so each exists
                    // only when it holds at least one location.
                    if (locations.get(loc.location_type_id) == null) {
                        locations.put(loc.location_type_id, new LongSparseArray<LongSparseArray<MallLocation>>());
                    }
                    if (locations.get(loc.location_type_id).get(loc.floor_id) == null) {
                        locations.get(loc.location_type_id).put(loc.floor_id, new LongSparseArray<MallLocation>());
                    }
                    // To preserve Main application design setup, we must resize the position
                    loc.position_x = (int) (Screen.RESIZE_FACTOR * loc.position_x);
                    // Both coordinates are scaled by the same factor and truncated by the int
                    // cast. With a factor of 1.5, a stored x of 101 becomes 151.
                    loc.position_y = (int) (Screen.RESIZE_FACTOR * loc.position_y);
                    // finally add
                    locations.get(loc.location_type_id).get(loc.floor_id).put(loc.id, loc);
                    // The you-are-here location is the device location chosen in ChooseDeviceDialog.
                    if (loc.id.equals(setting.currentLocationId)) {
                        youAreHereLocation = loc;
                    }
                }
                // Specific to MALL_FLOOR class only
                slotFloorMain = pageInfo.getSlot("FLOOR_MAIN");
                // Here we plan to use contentsFloorMainIndexByFloor
                // Analyze each contents plugin_entity_id, created index
                LongSparseArray<Content> floorMainContents = pageInfo.getContents().get(slotFloorMain.id);
                Content c;
                // Each floor page's touch action id is cleared to 0, and its content key is
                // recorded under the floor it shows.
                for (int c_i = 0; c_i < floorMainContents.size(); c_i++) {
                    c = floorMainContents.get(floorMainContents.keyAt(c_i));
                    c.ontouch_action_id = 0;
                    contentsFloorMainIndexByFloor.put(c.plugin_entity_id, floorMainContents.keyAt(c_i));
                }
                // Setup slot POI:
                Slot slotPoiIcon = pageInfo.getSlot("MAP_POI_ICON");
                // When two icons share an entity id, the one visited last wins in the index.
                LongSparseArray<Content> poiIcons = pageInfo.getContents().get(slotPoiIcon.id);
                for (int c_i = 0; c_i < poiIcons.size(); c_i++) {
                    c = poiIcons.get(poiIcons.keyAt(c_i));
                    contentsPoiIndexByEntity.put(c.plugin_entity_id, c.content_file);
                }
                // Setup slot FACILITIES
                Slot slotFacilityIcon = pageInfo.getSlot("FACILITIES");
                LongSparseArray<Content> facilityIcons = pageInfo.getContents().get(slotFacilityIcon.id);
                for (int c_i = 0; c_i < facilityIcons.size(); c_i++) {
                    c = facilityIcons.get(facilityIcons.keyAt(c_i));
                    contentsFacilityIndexByEntity.put(c.plugin_entity_id, c.content_file);
                }
                // finished
                loadIsDone = true;
                // onLoadFinished touches views, so it is posted to the UI thread. This happens
                // only after loadIsDone is set, once every index is filled.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onLoadFinished();
                    }

                });
            }
        });
        onload.start();
    }

    @Override
    public void onLoadFinished() {
        Log.i(LOG, "Floor plugin loaded");
        // Check you are here
        if (youAreHereLocation == null) {
            Log.e(LOG, "You are here not available");
        }
        // Access floor Main, Set adapter and circulate
        RelativeLayout rl = (RelativeLayout) findViewById(Slot.getSlotLayoutId(slotFloorMain.id));
        // The pager is expected to be the first child of the FLOOR_MAIN slot layout. If it is not,
        // floorMainPager stays null, and the moves guarded by null checks are skipped.
        if (rl.getChildAt(0) instanceof JazzyViewPager) {
            floorMainPager = (JazzyViewPager) rl.getChildAt(0);
        } else {
            Log.e(LOG, "Unable to locate slot : " + slotFloorMain.slot_code);
        }
        slotYouAreHereButton = pageInfo.getSlot("YOU_R_HERE");
        slotYouAreHerePoi = pageInfo.getSlot("HERE");
        // The marker is removed now and re-added later by onContentAdded to the device floor's
        // navigation layer.
        if (slotYouAreHerePoi != null) {
            rlYouAreHerePoi = (RelativeLayout) findViewById(Slot.getSlotLayoutId(slotYouAreHerePoi.id));
            /* We prevent it from rendering now, because we want to attach it into the navigation layer of the right floor instead */
            ((RelativeLayout) rlYouAreHerePoi.getParent()).removeView(rlYouAreHerePoi);
            // Setting this flag lets a waiting assignYouAreHerePoi runnable proceed.
            rlYouAreHerePoiIsDetached = true;
        } else {
            Log.e("POI", "rlYouAreHerePoi IS NOT FOUND... very critical");
        }
        // The button content is the first entry of the YOU_R_HERE slot's contents by key order.
        youAreHereButtonContent = pageInfo.getContents().get(slotYouAreHereButton.id)
                .get(pageInfo.getContents().get(slotYouAreHereButton.id).keyAt(0));
        onLoadFinished = true;
        // We check for rlYouAreHerePoi, which is not ready now...
        this.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The runnable polls every 300 ms while the marker is not placed and the page is
                // resumed. Once the marker is placed, one ShopSearchLayout is added. If the page
                // pauses first, polling stops and nothing is added.
                if (!rlYouAreHerePoiIsDone && isResumed) {
                    MallFloorPlugin.this.postDelayed(this, 300);
                } else {
                    if (rlYouAreHerePoiIsDone) {

                        ShopSearchLayout ll = new ShopSearchLayout(getActivity(), MallFloorPlugin.this);
                        MallFloorPlugin.this.addView(ll);
                    }
                }
            }
        }, 300);
    }

    @Override
    public void onResume() {
        super.onResume();
        // preventive measure: If we find Animation delayed,
        // we bypass it and make things done
        Log.e("POI", "onResume()");
        isResumed = true;
        final List<Boolean> counter = new ArrayList<>();
        Runnable animate = new Runnable() {
            // The runnable reposts itself while it waits for the marker, so this flag keeps the
            // jump to the device floor to once per onResume.
            private boolean first = true;
            @Override
            public void run() {
                counter.add(true);
                // The runnable waits for loading only while resumed. If a pause comes first, it
                // logs and stops for good.
                if (!loadIsDone && isResumed) {
                    MallFloorPlugin.this.postDelayed(this, 300);
                    Log.e("POI","loadIsDone == false");
                } else if (!loadIsDone) {
                    Log.e("POI","loadIsDone == false NEVER FOUND");
                } else {
                    // Will now send floorMainPager to desired page
                    Long here = contentsFloorMainIndexByFloor.get(currentDeviceFloorId);
                    if (here != null && floorMainPager != null) {
                        if (first) {
                            first = false;
                            // The Long content key becomes an int item index through its string
                            // form, so key 2 selects item 2.
                            floorMainPager.setCurrentItem(Integer.valueOf(here.toString()));
                            Log.e("POI","floorMainPager.setCurrentItem()");
                        }
                    }
                    /* Setup and move rlYouAreHerePoi to desired position */
                    if (!rlYouAreHerePoiIsDone && isResumed) {
                        MallFloorPlugin.this.postDelayed(this, 300);
                        Log.e("POI","rlYouAreHerePoiIsDone == false");
                    } else if (!rlYouAreHerePoiIsDone) {
                        Log.e("POI","rlYouAreHerePoiIsDone == false NEVER FOUND");
                    } else {
                        // animateYouAreHere runs its own wait on rlYouAreHerePoiIsDone, which is
                        // already true here.
                        animateYouAreHere();
                    }
                }
            }
        };
        this.postDelayed(animate, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag ends the polling loops that check it at their next tick. The
        // FLOOR_MAIN extend runnable does not check it.
        isResumed = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(LOG, "View is reattached");
    }

    @Override
    public void onClickContent(Content content) {
        Log.i(LOG, String.format("Plugin content click triggered! slot_id:%s content_id:%s plugin_id:%s entity_type_id:%s entity_id:%s", content.slot_id, content.id, plugin_id, content.plugin_entity_type, content.plugin_entity_id));
        Slot slot = pageInfo.getSlot(content.slot_id);
        // Each click is dispatched by the code of the slot that holds the content. FLOOR_LIST,
        // YOU_R_HERE and FACILITIES are handled here, and the rest go to the screen page.
        switch (slot.slot_code) {
            // Scroll to follow FLOOR
            case "FLOOR_LIST":
                Log.i(LOG, "FLOOR_LIST triggered");
                // The clicked list item's entity id is a floor id, which maps to a pager item. A
                // floor with no FLOOR_MAIN page gives null, and the pager does not move.
                currentFloorPosition = contentsFloorMainIndexByFloor.get(content.plugin_entity_id);
                if (currentFloorPosition != null && floorMainPager != null) {
                    // The true argument makes this a smooth scroll, unlike the jump used by
                    // YOU_R_HERE.
                    floorMainPager.setCurrentItem(Integer.valueOf(currentFloorPosition.toString()), true);
                }
                break;
            case "YOU_R_HERE":
                Long here = contentsFloorMainIndexByFloor.get(currentDeviceFloorId);
                if (here != null && floorMainPager != null) {
                    floorMainPager.setCurrentItem(Integer.valueOf(here.toString()));
                    Log.e("POI","floorMainPager.setCurrentItem()");
                } else {
                    Log.e("POI","" +
                            "here == NULL && floorMainPager NULL");
                }
                // The marker is animated even when the pager could not move to the device floor.
                animateYouAreHere();
                break;
            // Show the selected facility on the floor
            case "FACILITIES":
                selectedFacilityId = content.plugin_entity_id;
                Log.i(LOG, "Facility button triggered. Now=" + selectedFacilityId);
                // For this case, we talk only to the floor main
                if (selectedFacilityId != null && selectedFacilityId > 0 && floorMainPager != null) {
                    // The adapter is notified of a change in the data. onContentAdded builds
                    // facility icons for selectedFacilityId when it extends a page.
                    SlotPagerAdapter adapter = (SlotPagerAdapter) floorMainPager.getAdapter();
                    adapter.notifyDataSetChanged();
                    getHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Re-animate FACILITY_POI
                            ViewGroup rlPage = (ViewGroup) floorMainPager.findViewFromObject(floorMainPager.getCurrentItem());
                            View v;
                            for (int i = 0; i < rlPage.getChildCount(); i++) {
                                v = rlPage.getChildAt(i);
                                if (v.getTag(R.string.tag_content_type) != null && v.getTag(R.string.tag_content_type).equals("FACILITY_POI")) {
                                    YoYo.with(Techniques.BounceInDown)
                                            .delay(300)
                                            .playOn(v);
                                }
                            }
                        }

                    }, 1);
                }
                break;
            default:
                // Any other slot's content goes to the screen page only when it is clickable.
                if (content.isClickAble()) {
                    screenPage.onClickContent(content, null, null, 0, true);
                }
                break;
        }
    }

    @Override
    public void onContentAdded(final Content content, View viewContainer) {
        Slot slot = pageInfo.getSlot(content.slot_id);
        facilityIconWidth = (int) (slot.frame_width * 0.05);
        switch (slot.slot_code) {
            case "FLOOR_MAIN":
                /* One good way to achieve precise calculation is to run this within separate handler, to
                * be able to retrieve view during the runtime. */
                Log.i(LOG, "Extending FLOOR_MAIN ");
                // A page added before the tables are read (locations still null) waits for them.
                if (locations != null || !loadIsDone) {
                    // The work is posted so the container view exists at runtime. It also retries
                    // every 300 ms until loading is done, paused or not.
                    Runnable extend = new Runnable() {

                        @Override
                        public void run() {
                            // wait until db is available
                            if (!loadIsDone) {
                                MallFloorPlugin.this.postDelayed(this, 300);
                            } else {
                                // proceed
                                Log.d("POI", "Processing=" + content.plugin_entity_id);
                                RelativeLayout container = (RelativeLayout) viewContainer;
                                // First, assign Facility if needed (location type 5)
                                LongSparseArray<LongSparseArray<MallLocation>> facilitiesLocationsByFloor = locations.get(5L);
                                if (facilitiesLocationsByFloor == null) {
                                    return;
                                }
                                // content.plugin_entity_id is the floor id of this page. It must
                                // be one of the loaded floors to continue.
                                Integer fIndex = floorIndex.get(content.plugin_entity_id);
                                if (fIndex == null) {
                                    return;
                                }
                                MallFloor floor = floorList.get(fIndex);
                                if (floor == null) {
                                    return;
                                }
                                LongSparseArray<MallLocation> locs = facilitiesLocationsByFloor.get(content.plugin_entity_id);
                                if (locs == null) {
                                    return;
                                }
                                MallLocation l;
                                for (int i = 0; i < locs.size(); i++) {
                                    l = locs.get(locs.keyAt(i));
                                    // Only the selected facility's locations get an icon. Each
                                    // icon's image comes from the POI icon index under the
                                    // facility's entity id.
                                    if (l.plugin_entity_id != null && l.plugin_entity_id.equals(selectedFacilityId)) {
                                        ImageView v = new ImageView(activity);
                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(facilityIconWidth, facilityIconWidth);
                                        // For example, a 60 pixel icon at (300, 400) gets a left
                                        // margin of 270 and a top margin of 340, so its bottom
                                        // centre sits on the point.
                                        Rect offset = getPoiOffset(l.position_x, l.position_y, facilityIconWidth, facilityIconWidth);
                                        lp.leftMargin = offset.left;
                                        lp.topMargin = offset.top;
                                        v.setLayoutParams(lp);
                                        ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + contentsPoiIndexByEntity.get(l.plugin_entity_id), v);
                                        // The tag lets the FACILITIES click find these icons and
                                        // bounce them.
                                        v.setTag(R.string.tag_content_type, "FACILITY_POI");
                                        container.addView(v);
                                    }
                                }
                                // finalize by adding rlNavigationLayer
                                final NavigationLayer navigationLayer = new NavigationLayer(MallFloorPlugin.this);
                                // The fixed id lets showPoi, showNavigationTo and
                                // showNavigationAtDestinationFloor find this layer inside a pager
                                // page.
                                navigationLayer.setId(R.id.rlNavigationLayer);
                                container.addView(navigationLayer);
                                // The layer is registered so that it is told when the page pauses.
                                addOnPauseCallback(new NavigationLayer.OnPause(navigationLayer));
                                Log.d("POI", "Floor.id=" + floor.id + " currentDeviceFloorId=" + String.valueOf(currentDeviceFloorId));
                                // Only the device's own floor receives the marker, and only after
                                // a 300 ms delay.
                                if (floor.id.equals(currentDeviceFloorId)) {
                                    // add rlYouAreHerePoi, since we already know the location
                                    final List<Boolean> counter = new ArrayList<>();
                                    Runnable assignYouAreHerePoi = new Runnable() {
                                        @Override
                                        public void run() {
                                            counter.add(true);
                                            // The runnable waits for onLoadFinished to detach the
                                            // marker, retrying while resumed. If no location
                                            // matched the device, the marker is left unplaced and
                                            // Done stays false.
                                            if (!rlYouAreHerePoiIsDetached &&isResumed) {
                                                MallFloorPlugin.this.postDelayed(this, 300);
                                            } else if (!rlYouAreHerePoiIsDetached) {
                                                Log.e("POI","rlYouAreHerePoi IS NOT DETACHED after 10 tries");
                                            } else if (youAreHereLocation != null) {
                                                // The marker takes the HERE slot's size, and its
                                                // bottom centre is placed on the device's scaled
                                                // location.
                                                RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(slotYouAreHerePoi.slot_width, slotYouAreHerePoi.slot_height);
                                                // calculate lp by youAreHere
                                                Rect offset = getPoiOffset(youAreHereLocation.position_x, youAreHereLocation.position_y, slotYouAreHerePoi.slot_width, slotYouAreHerePoi.slot_height);
                                                lp.leftMargin = offset.left;
                                                lp.topMargin = offset.top;

                                                rlYouAreHerePoi.setLayoutParams(lp);
                                                // A view can have only one parent, so the marker is
                                                // removed from any earlier layer before it is added
                                                // to this one.
                                                if (rlYouAreHerePoi.getParent() != null) {
                                                    ((RelativeLayout) rlYouAreHerePoi.getParent()).removeView(rlYouAreHerePoi);
                                                }
                                                // The marker is inserted at child index 1 of the
                                                // layer, with the margins just computed.
                                                navigationLayer.addView(rlYouAreHerePoi, 1, lp);

                                                if (rlYouAreHerePoi.getVisibility() != View.VISIBLE) {
                                                    rlYouAreHerePoi.setVisibility(View.VISIBLE);
                                                }
                                                // This unblocks onLoadFinished's ShopSearchLayout
                                                // step, onResume's animation and animateYouAreHere.
                                                rlYouAreHerePoiIsDone = true;
                                                Log.d("POI","rlYouAreHerePoi IS SET");
                                            }
                                        }
                                    };
                                    MallFloorPlugin.this.postDelayed(assignYouAreHerePoi, 300);
                                }
                            }
                        }

                    };
                    // The work is posted after 300 ms so the container is in place before children
                    // are added to it.
                    this.postDelayed(extend, 300);
                }
                break;
        }
    }

    public MallFloor getFloor(Long floor_id) {
        // Precondition: floor_id must be one of the loaded floors. For any other id, floorIndex
        // returns null and the unboxing to int fails.
        return floorList.get(floorIndex.get(floor_id));
    }

    public Rect getPoiOffset(int x, int y, int width, int height) {
        // The result is an anchor for the bottom centre: only left and top are set, and right and
        // bottom stay 0. For x 100, y 200, width 40 and height 60, left is 80 and top is 140.
        return new Rect(x - ((int) (width / 2f)), y - height, 0, 0);
    }

    /* MAIN POI SHOP */

    /**
     * Shows the POI of the given shop on its floor
     * @param shop MallShop to display POI
     */
    public void showPoi(MallShop shop) {
        // The database lookup runs on the thread pool, and the pager work runs in onPostExecute on
        // the UI thread.
        AsyncTask<MallShop, Void, Navigator> task = new AsyncTask<MallShop, Void, Navigator>() {

            @Override
            protected Navigator doInBackground(MallShop ... shops) {
                MallShop shop = shops[0];
                // Only the first shop-type location with this shop's id is used, and it becomes a
                // destination-only Navigator.
                List<MallLocation> result = SugarRecord.find(MallLocation.class,
                        "LOCATIONTYPEID=? AND PLUGINENTITYID=?",
                        MallLocation.LOCATION_TYPE_SHOP.toString(), shop.id.toString());
                if (result != null && result.size() > 0) {
                    return new Navigator(result.get(0));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Navigator result) {
                super.onPostExecute(result);
                if (result != null) {
                    // The pager jumps to the shop's floor first, so that its page and navigation
                    // layer can be found.
                    floorMainPager.setCurrentItem(floorIndex.get(result.finalFloor.id));
                    final List<Boolean> tries = new ArrayList<>();
                    Runnable animate = new Runnable() {
                        @Override
                        public void run() {
                            tries.add(true);
                            final NavigationLayer nl = (NavigationLayer) floorMainPager.findViewFromObject(floorIndex.get(result.finalFloor.id)).findViewById(R.id.rlNavigationLayer);
                            // The lookup repeats 300 ms apart. After the eleventh failed lookup it
                            // logs and gives up.
                            if (nl == null && tries.size() <= 10) {
                                MallFloorPlugin.this.postDelayed(this, 300);
                            } else if (nl == null) {
                                Log.e(LOG, "Navigation layer not found");
                            } else {
                                // The layer is reset before the destination popup is set up and
                                // the POI is animated over 500 ms.
                                nl.reset();
                                nl.initDestinationPoiPopup(result);
                                nl.animateDestinationPoi(500);
                            }
                        }
                    };
                    getHandler().postDelayed(animate, 300);
                } else {
                    Toast.makeText(getContext(), "POI Shop not found", Toast.LENGTH_LONG).show();
                    Log.e(LOG, "POI Shop not found");
                }
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shop);
    }

    /* NAVIGATION PART */

    /** Useful for generating Navigator,
     * Navigation for MallLocation,
     * Shows Initial POI appropriately
     * @param location MallLocation object
     */
    public void showNavigationTo(final MallLocation location) {
        AsyncTask<MallLocation, Void, Navigator> task = new AsyncTask<MallLocation, Void, Navigator>() {

            @Override
            protected Navigator doInBackground(MallLocation... location) {
                // The route is computed off the UI thread, from the device location to the target.
                return new Navigator(youAreHereLocation, location[0], activity);
            }

            @Override
            protected void onPostExecute(final Navigator navigator) {
                super.onPostExecute(navigator);

                MallFloorPlugin.this.navigator = navigator;
                if (navigator.isSuccess()) {
                    // An int is compared with an unboxed Integer, so the pager moves only when it
                    // is off the device floor.
                    if (floorMainPager.getCurrentItem() != floorIndex.get(youAreHereLocation.floor_id)) {
                        floorMainPager.setCurrentItem(floorIndex.get(youAreHereLocation.floor_id));
                    }
                    Runnable showNavigation = new Runnable() {
                        @Override
                        public void run() {
                            // The layer is looked up once, 300 ms after the pager move, with no
                            // retry.
                            final NavigationLayer nl = (NavigationLayer) floorMainPager.findViewFromObject(floorIndex.get(youAreHereLocation.floor_id)).findViewById(R.id.rlNavigationLayer);
                            nl.reset();
                            if (navigator != null) {
                                // Animate you are here POI
                                animateYouAreHere();
                                // format destination path
                                if (navigator.isSameFloor) {
                                    // When both ends are on the same floor, the whole route and
                                    // the destination are drawn on this one layer.
                                    nl.initDestination(navigator);
                                    if (navigator.finalFloorPath != null) {
                                        nl.animatePath();
                                    } else {
                                        Toast.makeText(getContext(), "Route not setup [5]", Toast.LENGTH_LONG).show();
                                    }
                                    nl.animateDestinationPoi(2000);
                                } else {
                                    // This is tricky, but only for displaying the lift
                                    nl.initInitialLiftDestination(navigator, contentsFacilityIndexByEntity.get(navigator.initialEndPoiType.id));
                                    if (navigator.finalFloorPath != null) {
                                        nl.animatePath();
                                    } else {
                                        Toast.makeText(getContext(), "Route not setup [6]", Toast.LENGTH_LONG).show();
                                    }
                                    // When the floors differ, this page shows the path to the lift
                                    // found through the lift type's facility icon.
                                    // showNavigationAtDestinationFloor draws the leg that starts
                                    // from navigator.finalStartLocation.
                                    nl.animateInitialLiftPoi();
                                }
                            } else {
                                Toast.makeText(getContext(), "POI not available [7]", Toast.LENGTH_LONG).show();
                            }

                        }
                    };
                    MallFloorPlugin.this.postDelayed(showNavigation, 300);
                } else {
                    Toast.makeText(getContext(), "Route not exist [8]", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
    }

    @Override
    public void onSlotAdded(SlotHolderLayout rlSlot, Slot slot) {

    }

    @Override
    public void onPageSelected(Slot slot, View currentView, int currentPosition) {
        // currentPosition indexes floorList, so the pager pages are expected to follow floorList's
        // order.
        Log.i(LOG, "Current floor now is... " + floorList.get(currentPosition).floor_code);
    }

    // Shows the path on the destination floor of the navigator
    public void showNavigationAtDestinationFloor(final Navigator navigator) {
        // The pager moves to the floor of the second leg's start, and the layer there is drawn
        // after a one second delay.
        floorMainPager.setCurrentItem(floorIndex.get(navigator.finalStartLocation.floor_id));
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NavigationLayer nl = (NavigationLayer) floorMainPager.findViewFromObject(floorIndex.get(navigator.finalStartLocation.floor_id)).findViewById(R.id.rlNavigationLayer);
                nl.initDestination(navigator);
                nl.animatePath();
                nl.animateDestinationPoi(2000);
            }
        }, 1000);
    }

    /**
     * The runnable waits 100 ms, then polls every 300 ms until the marker is placed. If the page
     * pauses first, it shows an abort toast instead.
     */
    public void animateYouAreHere() {
        final List<Boolean> mCounter = new ArrayList<>();
        Runnable animate = new Runnable() {
            @Override
            public void run() {
                mCounter.add(true);
                if (!rlYouAreHerePoiIsDone && isResumed) {
                    MallFloorPlugin.this.postDelayed(this, 300);
                    Log.e("POI", "rlYouAreHerePoiIsDone IS FALSE");
                } else if (!rlYouAreHerePoiIsDone) {
                    Log.e("POI", "rlYouAreHerePoiIsDone IS FALSE ABORT");
                    Toast.makeText(getContext(), "Abort. YouAreHerePoi not found", Toast.LENGTH_LONG).show();
                } else {
                    Log.e("POI", "Animating rlYouAreHerePoi");
                    // Each call replays a 700 ms bounce on the marker wherever it currently sits.
                    YoYo.with(Techniques.BounceInUp)
                            .duration(700)
                            .playOn(rlYouAreHerePoi);
                }
            }
        };
        this.postDelayed(animate, 100);
    }
}

/*
 * Robolectric tests that drive the mall plugin from start to finish. Each test serves the sample
 * CMS data, extended with a MALL_FLOOR page, a SHOP_DETAIL page and the mall tables, installs it
 * on the device, opens the main page and taps its image so the mall page loads into slot MALL.
 * Tests act on views by tapping, typing into the search box and clicking callouts. They then call
 * waitUntil, which moves the clock on by STEP each round, until the expected state shows. Helpers
 * read back what the screen holds: adapter rows as strings, callout texts, route points recorded
 * by the shadow canvas, and the facility icon found by its tag.
 */
package com.lorrirex.fmt.plugin.mall;

import static com.lorrirex.fmt.activity.PageSetup.add;
import static com.lorrirex.fmt.activity.PageSetup.content;
import static com.lorrirex.fmt.activity.PageSetup.copyImage;
import static com.lorrirex.fmt.activity.PageSetup.find;
import static com.lorrirex.fmt.activity.PageSetup.first;
import static com.lorrirex.fmt.activity.PageSetup.page;
import static com.lorrirex.fmt.activity.PageSetup.row;
import static com.lorrirex.fmt.activity.PageSetup.size;
import static com.lorrirex.fmt.activity.PageSetup.slot;
import static com.lorrirex.fmt.activity.PageSetup.start;
import static com.lorrirex.fmt.activity.PageSetup.tap;
import static com.lorrirex.fmt.activity.PageSetup.template;
import static com.lorrirex.fmt.activity.PageSetup.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.activity.ScreenSplash;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.SugarRecordExt;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFloor;
import com.lorrirex.fmt.data.orm.plugin.mall.MallNavigation;
import com.lorrirex.fmt.plugin.mall.shop.PathView;
import com.lorrirex.fmt.plugin.mall.shop.ShopByCategoryAdapter;
import com.lorrirex.fmt.plugin.mall.shop.ShopSearchLayout;
import com.lorrirex.fmt.util.PluginMallSetting;
import com.lorrirex.fmt.util.Screen;
import com.orm.SugarRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class MallPluginTest {

    /**
     * Plugin id given to pages 2 and 5 and to the location and navigation rows; the other mall
     * rows spell the same id as the literal "5".
     */
    private static final long MALL_PLUGIN = 5;
    /**
     * Floor ids, reused as floor_id in the shop, location and navigation rows; L1 has order_no 1
     * and G order_no 2, so in the pager L1 is position 0 and G is position 1.
     */
    private static final long FLOOR_L1 = 1, FLOOR_G = 2;
    /** The clock each wait moves on by a round, for the floor pages' frames. */
    private static final Duration STEP = Duration.ofMillis(100);
    /**
     * Slot ids on template 2; the tests reach each slot's view through Slot.getSlotLayoutId of
     * these ids.
     */
    private static final long SLOT_FLOOR_MAIN = 10, SLOT_FACILITIES = 11, SLOT_YOU_R_HERE = 13, SLOT_HERE = 14, SLOT_SHOP_INFO = 15;

    /**
     * Server started by the test through SyncedDevice.serve; it holds the folder the device
     * installs from.
     */
    private CmsServer cms;

    @After
    public void stopCms() {
        // Runs after every test, so each test must have assigned cms before it ends.
        cms.stop();
    }

    /**
     * The sample main page (its image now loads page 2 into slot MALL) and the MALL_FLOOR page 2:
     * floors L1 (order 1) and G (order 2), a lift on each, devices 1 (on G) and 3 (on L1) and
     * device 4 with no location, shops 11 on G and 12, 13 on L1, routes from device 1.
     */
    private static JSONObject mallData() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        // The first sample slot is given width 320, and slot MALL below is placed at 320, 0 on
        // template 1.
        first(data, "slot").put("slot_width", 320);
        // Action 3 with both an open page and a load slot is what loadMall taps; content 26 below
        // uses the same triple to open page 5 into slot 2.
        first(data, "content").put("ontouch_action_id", 3).put("ontouch_open_page_id", 2).put("ontouch_load_slot_id", 2);
        add(data, "slot", size(slot(2, "MALL", 1, "SINGLE", 320, 0), 1600, 1080));

        // plugin_ref MALL_FLOOR on template 2 is what the tests rely on to get a MallFloorPlugin
        // back from getPageLayout(2L).
        add(data, "template", template(2, "T2", true, true).put("plugin_ref", "MALL_FLOOR"));
        add(data, "page", page(2, 2, "Mall", false, false).put("plugin_id", MALL_PLUGIN));
        // FLOOR_MAIN is a PAGER holding one page per floor; slot 12 is a HIDDEN_ENTITY slot whose
        // content 23 carries the lift's map icon; HERE is 40 by 60, the sizes the marker position
        // checks use.
        add(data, "slot",
                size(slot(SLOT_FLOOR_MAIN, "FLOOR_MAIN", 2, "PAGER", 0, 0), 1600, 900),
                size(slot(SLOT_FACILITIES, "FACILITIES", 2, "SINGLE", 1500, 0), 100, 100),
                size(slot(12, "MAP_POI_ICON", 2, "HIDDEN_ENTITY", 0, 0), 40, 40),
                size(slot(SLOT_YOU_R_HERE, "YOU_R_HERE", 2, "SINGLE", 1500, 800), 100, 100),
                size(slot(SLOT_HERE, "HERE", 2, "SINGLE", 0, 0), 40, 60));
        // plugin_entity_id ties contents 20 and 21 to a floor and contents 22 and 23 to facility
        // 2, the lift; contents 24 to 26 have no entity.
        add(data, "content",
                content(20, 2, SLOT_FLOOR_MAIN, "IMG", "floor_l1.png").put("plugin_entity_id", FLOOR_L1),
                content(21, 2, SLOT_FLOOR_MAIN, "IMG", "floor_g.png").put("plugin_entity_id", FLOOR_G),
                content(22, 2, SLOT_FACILITIES, "IMG", "lift.png").put("plugin_entity_id", 2),
                content(23, 2, 12, "IMG", "lift_poi.png").put("plugin_entity_id", 2),
                content(24, 2, SLOT_YOU_R_HERE, "IMG", "here_button.png"),
                content(25, 2, SLOT_HERE, "IMG", "here.png"),
                content(26, 2, SLOT_SHOP_INFO, "IMG", "shop_info.png")
                        .put("ontouch_action_id", 3).put("ontouch_open_page_id", 5).put("ontouch_load_slot_id", 2));
        // SHOP_INFO is declared after content 26 that refers to it; only its presence in the data
        // set matters.
        add(data, "slot", size(slot(SLOT_SHOP_INFO, "SHOP_INFO", 2, "SINGLE", 1500, 400), 100, 100));
        // SHOP_DETAIL template 3 and page 5 with a single DETAIL slot, which is why exactly one
        // ImageView is expected in it.
        add(data, "template", template(3, "T3", true, true).put("plugin_ref", "SHOP_DETAIL"));
        add(data, "page", page(5, 3, "Shop detail", false, false).put("plugin_id", MALL_PLUGIN));
        add(data, "slot", size(slot(16, "DETAIL", 3, "SINGLE", 0, 0), 1600, 1080));
        add(data, "content", content(27, 5, 16, "IMG", "shop_detail.png"));

        add(data, "mall_level", row("level_id", 1, "level_code", "L", "order_no", "1", "plugin_id", "5"));
        // Floor order_no decides pager order: L1 (1) first, G (2) second.
        add(data, "mall_floor",
                row("floor_id", FLOOR_L1, "level_id", "1", "floor_code", "L1", "floor_name", "Level 1", "order_no", 1, "plugin_id", "5", "status", "1"),
                row("floor_id", FLOOR_G, "level_id", "1", "floor_code", "G", "floor_name", "Ground", "order_no", 2, "plugin_id", "5", "status", "1"));
        // Device 4 has no mall_location row, so the device dialog leaves it out and shows the
        // location error toast.
        add(data, "mall_device",
                row("mall_device_id", 1, "code", "KIOSK-G", "plugin_id", "5"),
                row("mall_device_id", 3, "code", "KIOSK-L1", "plugin_id", "5"),
                row("mall_device_id", 4, "code", "KIOSK-X", "plugin_id", "5"));
        add(data, "mall_facility", row("facility_id", 2, "name", "Lift", "plugin_id", "5"));
        // Category order_no puts Fashion before Food in grouped result lists.
        add(data, "mall_shop_category",
                row("category_id", 1, "category_name", "Fashion", "order_no", "1", "plugin_id", "5"),
                row("category_id", 2, "category_name", "Food", "order_no", "2", "plugin_id", "5"));
        // Each shop's name, lot_no and acronym are the fields the search tests query.
        add(data, "mall_shop",
                row("shop_id", 11, "category_id", 1, "floor_id", FLOOR_G, "plugin_id", 5, "shop_name", "Green Tea House", "lot_no", "G-12", "acronym", "GTH"),
                row("shop_id", 12, "category_id", 2, "floor_id", FLOOR_L1, "plugin_id", 5, "shop_name", "Blue Sky Cafe", "lot_no", "L1-05", "acronym", "BSC"),
                row("shop_id", 13, "category_id", 1, "floor_id", FLOOR_L1, "plugin_id", 5, "shop_name", "Urban Wear", "lot_no", "L1-08", "acronym", "UW"));
        // In these rows location_type_id 1 goes with devices, 2 with shops and 5 with the lift
        // (facility 2); shop 13 has no location.
        add(data, "mall_location",
                location(101, FLOOR_G, 1, 1, "KIOSK-G", 200, 300),
                location(102, FLOOR_L1, 3, 1, "KIOSK-L1", 200, 300),
                location(103, FLOOR_G, 2, 5, "LIFT-A", 800, 300),
                location(104, FLOOR_L1, 2, 5, "LIFT-A", 800, 300),
                location(105, FLOOR_G, 11, 2, "G-12", 500, 600),
                location(106, FLOOR_L1, 12, 2, "L1-05", 1000, 500));
        // Routes in design units: 1 runs from device 1 to shop 11 on G, 2 from device 1 to the
        // lift on G, and 3 from the lift on L1 to shop 12; there is no route to shop 13.
        add(data, "mall_navigation",
                navigation(1, FLOOR_G, 101, "KIOSK-G", 105, "G-12", "[{\"x\":200,\"y\":300},{\"x\":500,\"y\":300},{\"x\":500,\"y\":600}]", 30),
                navigation(2, FLOOR_G, 101, "KIOSK-G", 103, "LIFT-A", "[{\"x\":200,\"y\":300},{\"x\":800,\"y\":300}]", 60),
                navigation(3, FLOOR_L1, 104, "LIFT-A", 106, "L1-05", "[{\"x\":800,\"y\":300},{\"x\":1000,\"y\":500}]", 25));
        return data;
    }

    /**
     * x and y are map positions in design units; the tests scale them by Screen.RESIZE_FACTOR
     * before comparing.
     */
    private static JSONObject location(long id, long floor, long item, long type, String code, int x, int y) throws Exception {
        return row("location_id", id, "floor_id", floor, "item_id", item, "plugin_id", MALL_PLUGIN,
                "location_type_id", type, "location_code", code, "position_x", x, "position_y", y);
    }

    /**
     * routing is a JSON array of x, y points in drawing order, stored as text in sorted_routing.
     */
    private static JSONObject navigation(long id, long floor, long from, String fromCode, long to, String toCode, String routing, int distance) throws Exception {
        return row("navigation_id", id, "floor_id", floor, "plugin_id", MALL_PLUGIN, "from_location_id", from,
                "from_location_code", fromCode, "to_location_id", to, "to_location_code", toCode,
                "sorted_routing", routing, "distance", distance);
    }

    /**
     * Serves the data, copies every image file the contents name into the server before the device
     * installs from it, then installs.
     */
    private void installMall() throws Exception {
        cms = SyncedDevice.serve(mallData());
        copyImage(cms, "floor_l1.png", "floor_g.png", "lift.png", "lift_poi.png", "here_button.png", "here.png", "shop_info.png", "shop_detail.png");
        SyncedDevice.install(cms);
    }

    @Test
    public void deviceChosenAtStartUpIsYouAreHereOnTheMallFloorPage() throws Exception {
        installMall();

        // ScreenSplash asks for the device when mall floors exist and plugin_mall.json doesn't.
        assertTrue(SugarRecord.count(MallFloor.class) > 0);
        // With no plugin_mall.json present, reloadFromFile gives null.
        assertNull(PluginMallSetting.reloadFromFile());
        ScreenSplash splash = Robolectric.buildActivity(ScreenSplash.class).get();
        // The dialog is built on a splash activity that is created but not started, so the test
        // drives it directly.
        final ChooseDeviceDialog dialog = new ChooseDeviceDialog(splash);
        dialog.show();
        final RadioGroup devices = (RadioGroup) dialog.findViewById(R.id.rgDevices);
        // Two buttons are expected: devices 1 and 3; device 4 is left out for lacking a location.
        waitUntil(STEP, () -> devices.getChildCount() == 2);
        assertEquals("There are error in device location", ShadowToast.getTextOfLatestToast());
        // Each radio button's view id is the device id, and its label is the device code followed
        // by the name of its location's floor.
        assertEquals("KIOSK-G at Ground", ((RadioButton) devices.findViewById(1)).getText().toString());
        assertEquals("KIOSK-L1 at Level 1", ((RadioButton) devices.findViewById(3)).getText().toString());

        Button ok = (Button) dialog.findViewById(R.id.button);
        // OK with no selection must leave the dialog open.
        ok.performClick();
        assertTrue("nothing chosen, nothing saved", dialog.isShowing());
        devices.findViewById(1).performClick();
        ok.performClick();
        waitUntil(STEP, () -> !dialog.isShowing());
        // The saved setting holds device 1 together with the floor and location of its
        // mall_location row 101.
        PluginMallSetting saved = PluginMallSetting.reloadFromFile();
        assertEquals(Long.valueOf(1), saved.currentDeviceId);
        assertEquals(Long.valueOf(FLOOR_G), saved.currentFloorId);
        assertEquals(Long.valueOf(101), saved.currentLocationId);
        // Once the choice is saved, the splash activity is started again.
        Intent relaunch = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScreenSplash.class.getName(), relaunch.getComponent().getClassName());

        // The main page's image loads the MALL_FLOOR page into slot MALL.
        final ScreenPage screen = start(new Intent().putExtra("id", 0L));
        final MallFloorPlugin mall = loadMall(screen);
        assertNotNull(mall);
        // The mall page view is placed inside slot 2's layout on the main page.
        assertSame(mall.getParent(), screen.rlPageLayout.findViewById(Slot.getSlotLayoutId(2L)));
        final View here = mall.findViewById(Slot.getSlotLayoutId(SLOT_HERE));
        // The marker is moved into a floor page's NavigationLayer only after the floor pages are
        // built, hence the wait.
        waitUntil(STEP, () -> here.getParent() instanceof NavigationLayer);

        // Floor maps in ORDERNO order, opened at the device's floor, the marker on it at the
        // device's location (anchored at its bottom centre).
        final JazzyViewPager floors = (JazzyViewPager) ((ViewGroup) mall.findViewById(Slot.getSlotLayoutId(SLOT_FLOOR_MAIN))).getChildAt(0);
        // Current item 1 is G, the device's floor, since L1 takes position 0; the marker's layer
        // sits in that page.
        assertEquals(2, floors.getAdapter().getCount());
        assertEquals(1, floors.getCurrentItem());
        assertSame(floors.findViewFromObject(1), ((View) here.getParent()).getParent());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) here.getLayoutParams();
        float f = Screen.RESIZE_FACTOR;
        // Bottom-centre anchor; with f = 1 the left margin is 200 - 40/2 = 180 and the top margin
        // is 300 - 60 = 240, each product truncated to int first.
        assertEquals((int) (200 * f) - (int) (((int) (40 * f)) / 2f), lp.leftMargin);
        assertEquals((int) (300 * f) - (int) (60 * f), lp.topMargin);

        // The lift button puts the lift's icon on each floor at the lift's location; the marker
        // moves to the rebuilt floor page.
        tap(find(mall.findViewById(Slot.getSlotLayoutId(SLOT_FACILITIES)), ImageView.class).get(0));
        waitUntil(STEP, () -> facilityIcon(floors.findViewFromObject(1)) != null);
        // The facility icon is 5% of the scaled 1600 floor width; with f = 1 it is 80, so left =
        // 800 - 40 = 760 and top = 300 - 80 = 220.
        int icon = (int) ((int) (1600 * f) * 0.05);
        lp = (RelativeLayout.LayoutParams) facilityIcon(floors.findViewFromObject(1)).getLayoutParams();
        assertEquals((int) (800 * f) - (int) (icon / 2f), lp.leftMargin);
        assertEquals((int) (300 * f) - icon, lp.topMargin);
        // Location 104 puts the lift on L1 as well, so page 0 also gets an icon.
        assertNotNull(facilityIcon(floors.findViewFromObject(0)));
        // Page 1 is rebuilt for the icons, so the marker must turn up in the new page's layer
        // again.
        waitUntil(STEP, () -> ((View) here.getParent()).getParent() == floors.findViewFromObject(1));

        // "You are here" turns the floors back to the device's floor.
        floors.setCurrentItem(0);
        tap(find(mall.findViewById(Slot.getSlotLayoutId(SLOT_YOU_R_HERE)), ImageView.class).get(0));
        assertEquals(1, floors.getCurrentItem());

        // A mall page content with its own action loads a SHOP_DETAIL page in the mall's place.
        tap(find(mall.findViewById(Slot.getSlotLayoutId(SLOT_SHOP_INFO)), ImageView.class).get(0));
        // Page 5 is opened because content 26's own action names it; it takes the mall's parent
        // while the mall is set to GONE.
        View detail = screen.getPageLayout(5L);
        assertTrue(detail instanceof MallShopPlugin);
        assertSame(mall.getParent(), detail.getParent());
        assertEquals(View.GONE, mall.getVisibility());
        assertEquals(1, find(detail.findViewById(Slot.getSlotLayoutId(16L)), ImageView.class).size());
    }

    @Test
    public void shopSearchFindsByNameLotAcronymAndListsByCategory() throws Exception {
        // openMall waits for the search layout before returning, so the mall is built.
        MallFloorPlugin mall = openMall();
        ShopSearchLayout search = find(mall, ShopSearchLayout.class).get(0);
        EditText box = (EditText) search.findViewById(R.id.etSearchBox);
        final RecyclerView result = find(search, RecyclerView.class).get(0);

        // Each result group is a category row, a "-" row and then shop rows; "g12" is expected to
        // match lot G-12 and "bsc" the acronym of Blue Sky Cafe.
        search(box, result, "green", "Fashion", "-", "Green Tea House|G|G-12");
        search(box, result, "tea", "Fashion", "-", "Green Tea House|G|G-12");
        search(box, result, "g12", "Fashion", "-", "Green Tea House|G|G-12");
        search(box, result, "bsc", "Food", "-", "Blue Sky Cafe|L1|L1-05");
        // Both L1 lots match "l1"; the groups follow category order, so Fashion comes first.
        search(box, result, "l1", "Fashion", "-", "Urban Wear|L1|L1-08", "Food", "-", "Blue Sky Cafe|L1|L1-05");
        // "ea" occurs inside "Tea" and "Wear", yet no result is expected, so a query must match
        // from the start of a word, lot or acronym.
        search(box, result, "ea", "No result");
        // The category button lists every shop grouped by category: 2 category rows, 2 "-" rows
        // and 3 shops make 7 rows.
        search.findViewById(R.id.btnShopCategory).performClick();
        waitUntil(STEP, () -> shown(result).size() == 7);
        assertEquals(Arrays.asList("Fashion", "-", "Green Tea House|G|G-12", "Urban Wear|L1|L1-08", "Food", "-", "Blue Sky Cafe|L1|L1-05"), shown(result));
        assertEquals(View.VISIBLE, ((View) result.getParent()).getVisibility());
    }

    @Test
    public void shopCalloutLeadsTheRouteOnOneFloorAndThroughTheLift() throws Exception {
        MallFloorPlugin mall = openMall();
        final JazzyViewPager floors = (JazzyViewPager) ((ViewGroup) mall.findViewById(Slot.getSlotLayoutId(SLOT_FLOOR_MAIN))).getChildAt(0);
        ShopSearchLayout search = find(mall, ShopSearchLayout.class).get(0);
        EditText box = (EditText) search.findViewById(R.id.etSearchBox);
        RecyclerView result = find(search, RecyclerView.class).get(0);
        float f = Screen.RESIZE_FACTOR;

        // Same floor: the shop's callout on its floor, then the route from the device to it.
        search(box, result, "tea", "Fashion", "-", "Green Tea House|G|G-12");
        // Position 2 is the first shop row, after the category row and the "-" row.
        click(result, 2);
        // Green Tea House is on G, pager position 1.
        final NavigationLayer ground = layer(floors, 1);
        waitUntil(STEP, () -> callout(ground, 0).getVisibility() == View.VISIBLE);
        assertEquals(1, floors.getCurrentItem());
        assertEquals(Arrays.asList("Green Tea House", "Ground", "G-12", "Get Direction"), texts(callout(ground, 0)));
        callout(ground, 0).performClick();
        waitUntil(STEP, () -> route(ground).size() == 3);
        // Navigation row 1's three points, scaled by f and rounded the same way route rounds them.
        assertEquals(Arrays.asList(point(200, 300, f), point(500, 300, f), point(500, 600, f)), route(ground));

        // Another floor: the route to the lift and the lift's callout, which turns to the shop's
        // floor and draws the rest of the route there.
        search(box, result, "cafe", "Food", "-", "Blue Sky Cafe|L1|L1-05");
        // Blue Sky Cafe is on L1, so its callout appears on page 0.
        click(result, 2);
        final NavigationLayer level1 = layer(floors, 0);
        waitUntil(STEP, () -> callout(level1, 0).getVisibility() == View.VISIBLE);
        assertEquals(0, floors.getCurrentItem());
        assertEquals("Blue Sky Cafe", texts(callout(level1, 0)).get(0));
        // The device is on G, so asking for directions turns the pager to G and shows route 2 to
        // the lift along with the lift's callout.
        callout(level1, 0).performClick();
        waitUntil(STEP, () -> callout(ground, 1).getVisibility() == View.VISIBLE);
        assertEquals(1, floors.getCurrentItem());
        assertEquals(Arrays.asList("Go UP to L1"), texts(callout(ground, 1)));
        assertEquals(Arrays.asList(point(200, 300, f), point(800, 300, f)), route(ground));
        // Tapping the lift callout turns to L1 and draws route 3 from the lift to the shop.
        callout(ground, 1).performClick();
        waitUntil(STEP, () -> route(level1).size() == 2);
        assertEquals(0, floors.getCurrentItem());
        assertEquals(Arrays.asList(point(800, 300, f), point(1000, 500, f)), route(level1));
        // The shop's callout is shown again on L1 at the end of the route.
        waitUntil(STEP, () -> callout(level1, 0).getVisibility() == View.VISIBLE);

        // A same-floor route row without its routing text: no route, and the visitor is told.
        MallNavigation toTea = SugarRecord.findById(MallNavigation.class, 1L);
        // Clearing sorted_routing on route 1 makes the same request fail and raise the toast
        // checked below.
        toTea.sorted_routing = null;
        SugarRecord.save(toTea);
        search(box, result, "tea", "Fashion", "-", "Green Tea House|G|G-12");
        click(result, 2);
        waitUntil(STEP, () -> callout(ground, 0).getVisibility() == View.VISIBLE);
        callout(ground, 0).performClick();
        waitUntil(STEP, () -> "Route not exist [8]".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Floor pages laid out before the plugin has read its tables (the database is held over the
     * tap and the first frame) still get their navigation layer; when the device's location is
     * gone, only the marker is left out.
     */
    @Test
    public void floorPagesLaidOutBeforeTheReadAndWithoutTheDeviceLocation() throws Exception {
        installMall();
        // Location 999 has no mall_location row, so the device's location cannot be found.
        PluginMallSetting.saveToFile(setting(999L));
        ScreenPage screen = start(new Intent().putExtra("id", 0L));
        // An open transaction on the app database is held while the page loads and its first frame
        // runs.
        SQLiteDatabase db = SugarRecordExt.getDb();
        db.beginTransaction();
        MallFloorPlugin mall;
        try {
            mall = loadMall(screen);
            // One STEP of main-looper time lets the floor pages lay out while the transaction is
            // still open.
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
        } finally {
            db.endTransaction();
        }
        final JazzyViewPager floors = (JazzyViewPager) ((ViewGroup) mall.findViewById(Slot.getSlotLayoutId(SLOT_FLOOR_MAIN))).getChildAt(0);
        // After the database is released, both floor pages must still get a navigation layer.
        waitUntil(STEP, () -> layer(floors, 0) != null && layer(floors, 1) != null);
        // Two seconds give any delayed marker placement time to run before checking that none
        // happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(mall.findViewById(Slot.getSlotLayoutId(SLOT_HERE)));
    }

    /** Device 1 on floor G, at the given location. */
    private static PluginMallSetting setting(long location) {
        // Fills in only the fields the mall plugin reads from plugin_mall.json; device 1 and floor
        // G match the data set.
        PluginMallSetting setting = new PluginMallSetting();
        setting.currentDeviceId = 1L;
        setting.currentFloorId = FLOOR_G;
        setting.currentLocationId = location;
        return setting;
    }

    /** Installs the mall with device 1 chosen, opens the main page and loads the mall into it. */
    private MallFloorPlugin openMall() throws Exception {
        // Saving the setting before the page starts skips the device dialog.
        installMall();
        PluginMallSetting.saveToFile(setting(101L));
        final ScreenPage screen = start(new Intent().putExtra("id", 0L));
        final MallFloorPlugin mall = loadMall(screen);
        // The search layout's presence is taken as the signal that the mall has been built.
        waitUntil(STEP, () -> find(mall, ShopSearchLayout.class).size() == 1);
        return mall;
    }

    /** Taps the main page's image, whose LOAD_PAGE puts the mall page into slot MALL. */
    private static MallFloorPlugin loadMall(ScreenPage screen) {
        // Slot 1 holds the main page's first content image, the one whose action loads page 2.
        tap(find(screen.rlPageLayout.findViewById(Slot.getSlotLayoutId(1L)), ImageView.class).get(0));
        return (MallFloorPlugin) screen.getPageLayout(2L);
    }

    /** Types text into the search box and waits for the result rows. */
    private static void search(EditText box, final RecyclerView result, String text, String... expected) throws Exception {
        // Setting the text is all it takes to start a search.
        box.setText(text);
        final List<String> want = Arrays.asList(expected);
        try {
            // If the wait times out, assertEquals repeats the check so the failure shows the
            // expected and the actual rows.
            waitUntil(STEP, () -> shown(result).equals(want));
        } catch (AssertionError timedOut) {
            assertEquals(want, shown(result));
        }
    }

    /** The rows the adapter shows: a category's name, "-" for a header, shop name|floor|lot. */
    private static List<String> shown(RecyclerView result) {
        // Binds each position into a fresh holder instead of reading on-screen children, so rows
        // that are off screen or not laid out are still counted.
        RecyclerView.Adapter adapter = result.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = bind(result, i);
            // The holder type decides the string: a shop row joins its TextViews' texts with "|",
            // and a category row gives its own text.
            if (holder instanceof ShopByCategoryAdapter.ShopViewHolder) {
                shown.add(TextUtils.join("|", texts(holder.itemView)));
            } else if (holder instanceof ShopByCategoryAdapter.CategoryViewHolder) {
                shown.add(((TextView) holder.itemView).getText().toString());
            } else {
                shown.add("-");
            }
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(RecyclerView result, int position) {
        RecyclerView.Adapter adapter = result.getAdapter();
        // Calls the adapter's own create and bind, so the holder is detached from the RecyclerView
        // but fully bound.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(result, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Taps the result row at position. */
    private static void click(RecyclerView result, int position) {
        // The click works on a detached holder only because its listener is set while binding.
        bind(result, position).itemView.performClick();
    }

    /**
     * Texts of every TextView that find returns under view, kept in the order find gives them.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView tv : find(view, TextView.class)) {
            texts.add(tv.getText().toString());
        }
        return texts;
    }

    private static NavigationLayer layer(JazzyViewPager floors, int position) {
        // The page is looked up by its boxed position; the layer is the page's rlNavigationLayer
        // child.
        return (NavigationLayer) floors.findViewFromObject(position).findViewById(R.id.rlNavigationLayer);
    }

    /** The layer's callouts: 0 the destination, 1 the lift. */
    private static View callout(NavigationLayer layer, int which) {
        // Only LinearLayout children count as callouts, in child order, so other views in the
        // layer do not shift the indexes.
        List<View> callouts = new ArrayList<>();
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof LinearLayout) {
                callouts.add(layer.getChildAt(i));
            }
        }
        return callouts.get(which);
    }

    /** The points of the route the layer's PathView draws now. */
    private static List<String> route(NavigationLayer layer) {
        // The canvas size does not matter: the shadow canvas records the drawn path instead of
        // pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        find(layer, PathView.class).get(0).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> points = new ArrayList<>();
        // With no path painted the list stays empty, which is what the route size waits test
        // against.
        if (drawn.getPathPaintHistoryCount() > 0) {
            // Only the first drawn path is read; each point is rounded to "x,y".
            ShadowLegacyPath path = Shadow.extract(drawn.getDrawnPath(0));
            for (ShadowPath.Point p : path.getPoints()) {
                points.add(Math.round(p.getX()) + "," + Math.round(p.getY()));
            }
        }
        return points;
    }

    private static String point(int x, int y, float f) {
        // Scales and rounds exactly as route does, so the strings compare equal; with f = 1, (200,
        // 300) becomes "200,300".
        return Math.round(x * f) + "," + Math.round(y * f);
    }

    private static View facilityIcon(View floorPage) {
        ViewGroup page = (ViewGroup) floorPage;
        // A null page, which findViewFromObject can return before the pager builds it, simply
        // yields null.
        for (int i = 0; page != null && i < page.getChildCount(); i++) {
            // Facility icons are recognised by their content-type tag rather than by view id.
            if ("FACILITY_POI".equals(page.getChildAt(i).getTag(R.string.tag_content_type))) {
                return page.getChildAt(i);
            }
        }
        return null;
    }
}

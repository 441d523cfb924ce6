package com.lorrirex.fmt;

import android.app.Application;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.lorrirex.fmt.data.helper.CommonDbHelper;
import com.lorrirex.fmt.data.helper.DatabaseManager;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.stat.ContentDisplay;
import com.lorrirex.fmt.deserializer.BooleanDeserializer;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.PluginMallSetting;
import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orm.SugarContext;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: sets up crash reports, settings, databases and the image loader, and keeps the
 * state shared by all screens (page history, click count, open display records, mall setting).
 */
@ReportsCrashes(mode = ReportingInteractionMode.SILENT)
public class FMTapp extends Application {
    /**
     * One mapper for the whole app. Booleans also accept 0/1 and "0"/"1", and fields the classes
     * do not have are ignored.
     */
    private static final ObjectMapper jsonMapper = createJsonMapper();

    /**
     * Ids of the pages opened forward, the current page last.
     */
    private final ArrayList<Long> history = new ArrayList<>();
    /**
     * Clicks since the process started; never saved, so it is 0 again after every launch.
     */
    private int clickCount = 0;

    /**
     * The display record still open in each slot, keyed by slot id. It is saved when the slot
     * shows other content or when tracking is saved.
     */
    private final HashMap<Long, ContentDisplay> trackingContentDisplay = new HashMap<>();

    /**
     * Null until setMallSetting is called.
     */
    private PluginMallSetting mallSetting;

    @Override
    public void onCreate() {
        super.onCreate();

        // First, so a crash in any of the setup steps below is reported too.
        ACRA.init(this);

        // Loads settings.json into Setting's static fields
        new Setting(this, null);

        // Only the first call sets the helper, so later calls with another helper change nothing.
        DatabaseManager.initializeInstance(new CommonDbHelper(this));
        // Sugar must be set up before any SugarRecord call; SugarRecordExt.getDb reaches the
        // database through this context.
        SugarContext.init(this);

        // Images without their own options are cached in memory and on disc
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(Setting.getDisplayImageOptions())
                .build();
        // Must run before any image is shown through ImageLoader.
        ImageLoader.getInstance().init(config);
    }

    private static ObjectMapper createJsonMapper() {
        SimpleModule module = new SimpleModule();
        // Jackson looks up deserializers by exact type, so the primitive is registered as well;
        // without it, primitive boolean fields would not accept 0/1.
        module.addDeserializer(Boolean.class, new BooleanDeserializer<Boolean>());
        module.addDeserializer(boolean.class, new BooleanDeserializer<Boolean>());

        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    public static ObjectMapper getJsonMapper() {
        return jsonMapper;
    }

    /**
     * Appended last, so getLastPage returns the page added most recently.
     */
    public void addHistory(Long pageId) {
        history.add(pageId);
    }

    /**
     * Drops the last page of the history; does nothing when it is empty.
     */
    public void removeHistory() {
        if (!history.isEmpty()) {
            history.remove(history.size() - 1);
        }
    }

    public void removeAllHistory() {
        history.clear();
    }

    /**
     * The last page in the history, 0 (the main page) when there is none.
     */
    public long getLastPage() {
        return history.isEmpty() ? 0L : history.get(history.size() - 1);
    }

    /**
     * Counts the clicks since start; the quiz is launched at given counts.
     */
    public void recordClick() {
        clickCount++;
    }

    public int getClickCount() {
        return clickCount;
    }

    /**
     * The content is now shown in its slot: the record open for that slot is closed and saved,
     * and a new one starts now.
     */
    public void setTrackingContentDisplay(Content content) {
        // One timestamp both closes the old record and opens the new one, so the records of a slot
        // neither overlap nor leave a gap.
        String now = DateUtil.getIsoFormatted(DateUtil.getTimeInMilis());

        // At most one open record per slot, because the map is keyed by slot_id.
        ContentDisplay open = trackingContentDisplay.get(content.slot_id);
        if (open != null) {
            open.save(now);
        }

        trackingContentDisplay.put(content.slot_id, new ContentDisplay(
                String.valueOf(content.page_id),
                String.valueOf(content.slot_id),
                String.valueOf(content.id),
                now));
    }

    /**
     * Closes and saves every open display record, e.g. when the page is paused.
     */
    public void saveAllTracking() {
        String now = DateUtil.getIsoFormatted(DateUtil.getTimeInMilis());
        for (ContentDisplay open : trackingContentDisplay.values()) {
            open.save(now);
        }
        // Cleared so a later setTrackingContentDisplay does not save these records a second time.
        trackingContentDisplay.clear();
    }

    public PluginMallSetting getMallSetting() {
        return mallSetting;
    }

    public void setMallSetting(PluginMallSetting mallSetting) {
        this.mallSetting = mallSetting;
    }
}

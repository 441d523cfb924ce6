package com.lorrirex.fmt.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.PluginType;
import com.lorrirex.fmt.data.ScrollText;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.SugarRecordExt;
import com.lorrirex.fmt.data.orm.Template;
import com.lorrirex.fmt.data.orm.TextStyle;
import com.lorrirex.fmt.data.orm.plugin.mall.MallDevice;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFacility;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFloor;
import com.lorrirex.fmt.data.orm.plugin.mall.MallLevel;
import com.lorrirex.fmt.data.orm.plugin.mall.MallLocation;
import com.lorrirex.fmt.data.orm.plugin.mall.MallNavigation;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShop;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShopCategory;
import com.lorrirex.fmt.data.orm.plugin.quiz.Quiz;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizAnswer;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizQuestion;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizSet;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizWinnerCode;
import com.lorrirex.fmt.data.source.DataSourceContent;
import com.lorrirex.fmt.data.source.DataSourceFMT;
import com.lorrirex.fmt.data.source.DataSourcePage;
import com.lorrirex.fmt.data.source.DataSourcePlugin;
import com.lorrirex.fmt.data.source.DataSourceScrollText;
import com.lorrirex.fmt.data.source.DataSourceSlot;
import com.lorrirex.fmt.data.source.DataSourceTemplate;
import com.lorrirex.fmt.util.FileIO;
import com.lorrirex.fmt.util.Setting;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.orm.SugarRecord;
import com.orm.util.NamingHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import cz.msebera.android.httpclient.Header;

/**
 * The content sync: fetches data.json for this terminal (the channel is Setting.FMT_CODE), keeps it
 * in SAVE_PATH with a backup, downloads the files it names and fills every table from it.
 *
 * data.json, keys named as the fields of the data / ORM classes:
 * <pre>
 * { "status": "OK",
 *   "data": {
 *     "fmt":         {FMT: id, code, name, address, state, status, client_id, password, orientation,
 *                     idle_time, ads_transition, ads_transition_effect, scrolltext_speed, update_every,
 *                     update_time_from, update_time_until, last_update, home_button, back_button},
 *     "plugin_type": [PluginType: id, name, value, value2, status, remark, pluginRefType],
 *     "scroll_text": [ScrollText: id, title, description, duration, display_start, display_end,
 *                     ordering, status],
 *     "template":    [Template], "page": [Page], "slot": [Slot],
 *     "content":     [Content, with content_type the raw code: IMG, MP4, GIF, WEB, PDF, ...],
 *     "text_style":  [TextStyle, with text_style a name: normal, bold, italic, bold_italic],
 *     "quiz": [Quiz], "quiz_question": [..], "quiz_answer": [..], "quiz_set": [..],
 *     "quiz_winner_code": [..],
 *     "mall_device": [..], "mall_facility": [..], "mall_floor": [..], "mall_level": [..],
 *     "mall_location": [..], "mall_navigation": [..], "mall_shop": [..], "mall_shop_category": [..]
 *   } }
 * </pre>
 * data.json is correct when it holds a data.fmt object; every fmt field is needed (NOT NULL
 * columns). The mall lists are read through ResponsePluginMall (ids as mall_device_id, floor_id,
 * ...). A list left out counts as empty. A content of an unknown code is left out, with a toast.
 * Files (content_file, audio_file, home_button, back_button) are fetched from
 * HOST + CMS_PATH + "uploads/" + FMT_CODE + "/" + file.
 */
public class DataSync {
    private static final String LOG_TAG = "DataSync";

    /** The CMS script answering data.json for a channel. */
    private static final String DATA_SCRIPT = "data.php";
    /** The CMS folder holding each channel's files, one sub folder per FMT code. */
    private static final String FILES_FOLDER = "uploads/";
    /**
     * One name for the saved file, the backup and the report.
     */
    private static final String JSON_FILE = "data.json";
    /** Under SAVE_PATH; a folder, so house keeping leaves it alone. */
    private static final String BACKUP_FOLDER = "backup/";

    /**
     * Set to NOT_LOADED at the start of each load_json; OK only after parse finds data.fmt.
     */
    public enum JsonStatus {
        NOT_LOADED, OK, NETWORK_ERROR, SERVER_ERROR, JSON_ERROR
    }

    /**
     * Set by DownloadClient when a file was downloaded; cleared once the database is updated.
     */
    public static boolean databaseReloadRequired = false;

    /**
     * Downloads running now, over every sync of the process.
     */
    public static AtomicInteger ThreadCount = new AtomicInteger();

    /**
     * Puts the images into the image loader's cache one at a time, away from the sync.
     */
    private static final ExecutorService preloader = Executors.newSingleThreadExecutor();

    /**
     * The app's mapper binding public fields only, as data.json follows the field names; the
     * classes' getters and setters (Page.getPageInfo, Content.setPage) lead to views Jackson
     * cannot bind.
     */
    private static final ObjectMapper mapper = FMTapp.getJsonMapper().copy()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);

    /**
     * When this is an Activity, download messages go to it.
     */
    final Context context;

    /**
     * The parsed data.json; null until one is loaded.
     */
    public JsonNode json;
    /**
     * The raw text is kept, so jsonFileSave writes exactly what was received or read.
     */
    private String jsonText;
    /**
     * Volatile, so another thread polling getJsonStatus sees the latest value.
     */
    private volatile JsonStatus jsonStatus = JsonStatus.NOT_LOADED;

    public DataSync(Context context) {
        this.context = context;
    }

    /**
     * Fetches data.json from the CMS, waiting for the answer.
     */
    public void load_json() {
        String url = Setting.HOST + Setting.API_PATH + DATA_SCRIPT;
        RequestParams params = new RequestParams();
        params.put("channel", Setting.FMT_CODE);
        Log.i(LOG_TAG, "load_json() " + url + "?" + params.toString());

        // Reset first, so a failed request never leaves an earlier OK in place.
        jsonStatus = JsonStatus.NOT_LOADED;
        // SyncHttpClient runs the request and its callbacks on this thread, so this method returns
        // only once the status is set. Android forbids network access on the main thread, so this
        // must run on another thread.
        SyncHttpClient client = new SyncHttpClient();
        client.get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // A success answer whose body is not JSON still ends as JSON_ERROR.
                parse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Log.e(LOG_TAG, "load_json() failed, status code " + statusCode + ": " + throwable);
                // No status code means the server was never reached.
                jsonStatus = statusCode == 0 ? JsonStatus.NETWORK_ERROR : JsonStatus.SERVER_ERROR;
            }
        });
    }

    /**
     * Reads the saved SAVE_PATH/data.json.
     */
    public void load_json_file() {
        // Sets json, jsonText and the status as load_json does, so a following jsonFileSave writes
        // this same text back.
        parse(FileIO.read(new File(Setting.SAVE_PATH, JSON_FILE)));
    }

    /**
     * Correct when the text is JSON holding a data.fmt object.
     */
    private void parse(String text) {
        // Kept even when it does not parse.
        jsonText = text;
        try {
            json = mapper.readTree(text);
        } catch (IOException e) {
            Log.e(LOG_TAG, "data.json unreadable: " + e.getMessage());
            json = null;
        }
        // path() never returns null: a missing data or fmt gives a missing node and JSON_ERROR,
        // not an exception.
        jsonStatus = json != null && json.path("data").path("fmt").isObject() ? JsonStatus.OK : JsonStatus.JSON_ERROR;
    }

    public boolean jsonCorrect() {
        return jsonStatus == JsonStatus.OK;
    }

    public JsonStatus getJsonStatus() {
        return jsonStatus;
    }

    /**
     * Writes the loaded text to SAVE_PATH/data.json and to the backup.
     */
    public void jsonFileSave() {
        FileIO.write(Setting.SAVE_PATH, JSON_FILE, jsonText);
        // SAVE_PATH is joined as text here, so it needs its trailing "/". The backup written here
        // is what restoreJson puts back.
        FileIO.write(Setting.SAVE_PATH + BACKUP_FOLDER, JSON_FILE, jsonText);
    }

    public boolean jsonExist() {
        return new File(Setting.SAVE_PATH, JSON_FILE).isFile();
    }

    /**
     * Puts the backup back as SAVE_PATH/data.json.
     */
    public void restoreJson() {
        try {
            // Afterwards load_json_file reads the backup's content.
            FileIO.copyFileUsingFileStreams(new File(Setting.SAVE_PATH + BACKUP_FOLDER, JSON_FILE), new File(Setting.SAVE_PATH, JSON_FILE));
        } catch (IOException e) {
            // A missing backup is only logged; the status stays as it was.
            Log.e(LOG_TAG, "restoreJson() no backup: " + e.getMessage());
        }
    }

    /**
     * Empties every table that data.json fills.
     */
    public void databaseReset() {
        Log.i(LOG_TAG, "databaseReset()");
        new DataSourceFMT(context).clearData();
        // Called right after the FMT rows are cleared, as updateDatabase does after saving them.
        FMT.resetFMT();
        new DataSourcePlugin(context).clearData();
        new DataSourceScrollText(context).clearData();
        SugarRecord.deleteAll(Template.class);
        new DataSourcePage(context).clearData();
        new DataSourceSlot(context).clearData();
        SugarRecord.deleteAll(Content.class);
        SugarRecord.deleteAll(TextStyle.class);
        SugarRecord.deleteAll(Quiz.class);
        SugarRecord.deleteAll(QuizQuestion.class);
        SugarRecord.deleteAll(QuizAnswer.class);
        SugarRecord.deleteAll(QuizSet.class);
        SugarRecord.deleteAll(QuizWinnerCode.class);
        SugarRecord.deleteAll(MallDevice.class);
        SugarRecord.deleteAll(MallFacility.class);
        SugarRecord.deleteAll(MallFloor.class);
        SugarRecord.deleteAll(MallLevel.class);
        SugarRecord.deleteAll(MallLocation.class);
        SugarRecord.deleteAll(MallNavigation.class);
        SugarRecord.deleteAll(MallShop.class);
        SugarRecord.deleteAll(MallShopCategory.class);
    }

    /**
     * Downloads every file data.json names into SAVE_PATH, one DownloadClient each, keeping the
     * percentage done in FMT_Pref for the service menu.
     */
    public void updateFiles() {
        // json must have been loaded. A list missing from it gives an empty node, so its loop runs
        // zero times.
        JsonNode data = json.path("data");
        // A file named by several rows is fetched once, in the order first seen.
        Set<String> files = new LinkedHashSet<>();
        files.add(data.path("fmt").path("home_button").asText(""));
        files.add(data.path("fmt").path("back_button").asText(""));
        for (JsonNode page : data.path("page")) {
            files.add(page.path("audio_file").asText(""));
        }
        for (JsonNode content : data.path("content")) {
            files.add(content.path("content_file").asText(""));
        }
        // Drops the "" that missing or empty fields add.
        files.remove("");
        Log.i(LOG_TAG, "updateFiles() " + files.size() + " files");

        SharedPreferences pref = context.getSharedPreferences("FMT_Pref", Context.MODE_PRIVATE);
        String percentageKey = "current_download_percentage_" + Setting.FMT_CODE;
        // commit() writes at once, so the menu sees 0 before the first download. With no files the
        // loop never runs, so 100 is written here.
        pref.edit().putFloat(percentageKey, files.isEmpty() ? 100f : 0f).commit();

        // Messages go to the splash screen when the sync runs from it.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        // One synchronous client, shared by every DownloadClient of this sync.
        SyncHttpClient client = new SyncHttpClient();
        int done = 0;
        for (String file : files) {
            // Uri.encode escapes the name as one path segment, so spaces and "/" in it are encoded
            // too.
            String url = Setting.HOST + Setting.CMS_PATH + FILES_FOLDER + Setting.FMT_CODE + "/" + Uri.encode(file);
            ThreadCount.incrementAndGet();
            new DownloadClient(url, Setting.SAVE_PATH, file, activity, client, Setting.FMT_CODE);
            ThreadCount.decrementAndGet();
            done++;
            // After each file, e.g. 25, 50, 75 and 100 for 4 files.
            pref.edit().putFloat(percentageKey, done * 100f / files.size()).commit();
        }
    }

    /**
     * True when the terminal in the database is missing or its last_update differs from data.json's.
     */
    public boolean databaseReloadRequired() {
        FMT fmt = new DataSourceFMT(context).getByCode(Setting.FMT_CODE);
        // A last_update missing from data.json reads as "", which never equals a stored null, so
        // the reload goes ahead.
        return fmt == null || !TextUtils.equals(fmt.last_update, json.path("data").path("fmt").path("last_update").asText());
    }

    /**
     * Fills every table from data.json: each store marks its rows outdated, saves the rows of
     * data.json and removes the rows still outdated.
     */
    public void updateDatabase(JsonNode json) {
        Log.i(LOG_TAG, "updateDatabase()");
        // Reads the tree passed in, not the json field.
        JsonNode data = json.path("data");

        DataSourceFMT dsFMT = new DataSourceFMT(context);
        // Rows must be saved between markOutDated and removeOutDated; otherwise every row is
        // removed.
        dsFMT.markOutDated();
        dsFMT.save(mapper.convertValue(data.path("fmt"), FMT.class));
        dsFMT.removeOutDated();
        FMT.resetFMT();

        DataSourcePlugin dsPlugin = new DataSourcePlugin(context);
        // Each store has its own transaction, so a failure rolls back only that table, and the
        // exception still reaches the caller.
        dsPlugin.beginTransaction();
        try {
            dsPlugin.markOutDated();
            for (JsonNode node : data.path("plugin_type")) {
                dsPlugin.save(mapper.convertValue(node, PluginType.class));
            }
            dsPlugin.removeOutDated();
            dsPlugin.setTransactionSuccessful();
        } finally {
            dsPlugin.endTransaction();
        }

        DataSourceScrollText dsScrollText = new DataSourceScrollText(context);
        dsScrollText.beginTransaction();
        try {
            dsScrollText.markOutDated();
            for (JsonNode node : data.path("scroll_text")) {
                dsScrollText.save(mapper.convertValue(node, ScrollText.class));
            }
            dsScrollText.removeOutDated();
            dsScrollText.setTransactionSuccessful();
        } finally {
            dsScrollText.endTransaction();
        }

        // The layout tables share Sugar's database: one transaction, so a page never shows half of it.
        List<String> preloadFiles = new ArrayList<>();
        // Throws before any layout table is touched when Sugar's database cannot be reached.
        SQLiteDatabase db = SugarRecordExt.getDb();
        db.beginTransaction();
        try {
            DataSourceTemplate dsTemplate = new DataSourceTemplate(context);
            dsTemplate.markOutDated();
            for (JsonNode node : data.path("template")) {
                Template template = mapper.convertValue(node, Template.class);
                // Marks the row as current so removeOutDated keeps it. Template, Slot and Content
                // take "1"; Page and TextStyle take the int 1.
                template.updated = "1";
                SugarRecord.save(template);
            }
            dsTemplate.removeOutDated();

            DataSourcePage dsPage = new DataSourcePage(context);
            dsPage.markOutDated();
            for (JsonNode node : data.path("page")) {
                Page page = mapper.convertValue(node, Page.class);
                page.updated = 1;
                SugarRecord.save(page);
            }
            dsPage.removeOutDated();

            DataSourceSlot dsSlot = new DataSourceSlot(context);
            dsSlot.markOutDated();
            for (JsonNode node : data.path("slot")) {
                Slot slot = mapper.convertValue(node, Slot.class);
                slot.updated = "1";
                SugarRecord.save(slot);
            }
            dsSlot.removeOutDated();

            DataSourceContent dsContent = new DataSourceContent(context);
            dsContent.markOutDated();
            for (JsonNode node : data.path("content")) {
                // content_type comes as the raw code; both type fields are worked out from it.
                String type = node.path("content_type").asText();
                // A copy, so the shared tree keeps content_type. The raw code is removed so the
                // mapper does not bind it into the type field.
                ObjectNode fields = node.deepCopy();
                fields.remove("content_type");
                Content content = mapper.convertValue(fields, Content.class);
                content.content_type = Content.contentTypeValue(type);
                if (content.content_type == null) {
                    Log.w(LOG_TAG, "Unrecognized content_type " + type + " of content " + content.id);
                    // A toast needs the main thread, and this runs on the sync thread. The content
                    // is not saved, so an older row with its id stays outdated and is removed.
                    new Handler(Looper.getMainLooper()).post(new ShowUnrecognizedContentToast(this, content));
                    continue;
                }
                // Enum.valueOf throws IllegalArgumentException for a name the enum lacks, and that
                // would roll back the whole layout transaction.
                content.content_type_original = Content.ContentTypeOriginal.valueOf(type);
                content.updated = "1";
                SugarRecord.save(content);
                // Only images whose file is already on disk are preloaded.
                if (content.content_type == Content.ContentType.IMAGE && content.content_file != null
                        && new File(Setting.SAVE_PATH, content.content_file).isFile()) {
                    preloadFiles.add(content.content_file);
                }
            }
            dsContent.removeOutDated();

            List<TextStyle> textStyles = new ArrayList<>();
            for (JsonNode node : data.path("text_style")) {
                ObjectNode fields = node.deepCopy();
                fields.remove("text_style");
                TextStyle textStyle = mapper.convertValue(fields, TextStyle.class);
                // A missing or null text_style leaves the field at its default.
                if (node.hasNonNull("text_style")) {
                    textStyle.text_style = TextStyle.textStyleValue(node.get("text_style").asText());
                }
                textStyle.updated = 1;
                textStyles.add(textStyle);
            }
            sweep(TextStyle.class, "UPDATED", "0", textStyles);

            // Quiz rows come with NOT_UPDATED_INDICATOR null, mall rows with NOT_UPDATED 0.
            sweep(Quiz.class, "NOT_UPDATED_INDICATOR", "1", rows(data, "quiz", new QuizListType(this)));
            // In SQL, NULL = '1' is never true, so quiz rows saved with a null indicator survive
            // the delete in sweep.
            sweep(QuizQuestion.class, "NOT_UPDATED_INDICATOR", "1", rows(data, "quiz_question", new QuizQuestionListType(this)));
            sweep(QuizAnswer.class, "NOT_UPDATED_INDICATOR", "1", rows(data, "quiz_answer", new QuizAnswerListType(this)));
            sweep(QuizSet.class, "NOT_UPDATED_INDICATOR", "1", rows(data, "quiz_set", new QuizSetListType(this)));
            sweep(QuizWinnerCode.class, "NOT_UPDATED_INDICATOR", "1", rows(data, "quiz_winner_code", new QuizWinnerCodeListType(this)));

            // The whole response is read again through ResponsePluginMall; a list left out arrives
            // as null, and sweep then empties its table.
            ResponsePluginMall.DataPluginMall mall = mapper.convertValue(json, ResponsePluginMall.class).data;
            sweep(MallDevice.class, "NOT_UPDATED", "1", mall.mall_device);
            sweep(MallFacility.class, "NOT_UPDATED", "1", mall.mall_facility);
            sweep(MallFloor.class, "NOT_UPDATED", "1", mall.mall_floor);
            sweep(MallLevel.class, "NOT_UPDATED", "1", mall.mall_level);
            sweep(MallLocation.class, "NOT_UPDATED", "1", mall.mall_location);
            sweep(MallNavigation.class, "NOT_UPDATED", "1", mall.mall_navigation);
            sweep(MallShop.class, "NOT_UPDATED", "1", mall.mall_shop);
            sweep(MallShopCategory.class, "NOT_UPDATED", "1", mall.mall_shop_category);

            // Anything thrown above skips this line, and endTransaction rolls back every layout,
            // quiz and mall change, leaving databaseReloadRequired set.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Preloading starts after the commit, one file at a time, on the single preloader thread.
        for (String file : preloadFiles) {
            preloader.execute(new PreloadImageRunnable(this, file));
        }
        // Reached only when no store threw.
        databaseReloadRequired = false;
        Log.i(LOG_TAG, "updateDatabase() done");
    }

    /**
     * The list under data.key; null when data.json leaves it out.
     */
    private static <T> List<T> rows(JsonNode data, String key, TypeReference<List<T>> type) {
        // data.get returns null for a missing key, and convertValue turns null into null.
        return mapper.convertValue(data.get(key), type);
    }

    /**
     * Mark and sweep for a Sugar table with no data source: every row gets the outdated value in
     * column, the new rows (carrying another value) are saved, the rows still outdated removed.
     * A null list empties the table.
     */
    private static <T> void sweep(Class<T> type, String column, String outdated, List<T> rows) {
        // The table and column names are joined into the SQL as text, so they come only from the
        // constants in this class. Every row is set to outdated before the saves.
        SugarRecord.executeQuery("UPDATE " + NamingHelper.toSQLName(type) + " SET " + column + " = ?", outdated);
        if (rows != null) {
            for (T row : rows) {
                SugarRecord.save(row);
            }
        }
        // Rows not saved this time still hold the outdated value and are removed, so an empty or
        // null list empties the table.
        SugarRecord.deleteAll(type, column + " = ?", outdated);
    }

    /**
     * Tells the CMS which content this terminal now holds: a report on data.json with its
     * last_update, the value check_status compares.
     */
    public void reportLastUpdate() {
        // Reads the json field, so load_json or load_json_file must have run; this is the same
        // value databaseReloadRequired compares.
        String lastUpdate = json.path("data").path("fmt").path("last_update").asText();
        Log.i(LOG_TAG, "reportLastUpdate() " + lastUpdate);
        Report.send(new SyncHttpClient(), Report.DOWNLOAD_FINISH, Setting.SAVE_PATH, JSON_FILE, lastUpdate);
    }
}

/*
 * Holds process-wide configuration in static fields, filled once by the constructor from a
 * settings.json file. The constructor takes the folder of a given file or searches storage roots
 * with GetFolderPath and the inner DirectoryIterator. It then reads the codes, host and paths,
 * normalizes their slashes and creates the save and cache folders under that storage folder. Last
 * it reads device and package details. Font and PluginMallSetting resolve files against
 * STORAGE_PATH, so they rely on a Setting having been constructed first.
 */
package com.lorrirex.fmt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.lorrirex.fmt.sync.PermissionChecker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting {
    private static final String LOG_TAG = "Setting";

    public static final boolean DEBUG_FAST_FORWARD = false;
    public static final boolean USE_WEB_VIEW = true;

    public static final boolean DEVELOPER_MODE = false;
    public static final boolean SKIP_NETWORK_CHECK = true;
    public static final boolean VERIFY_DEVICE = true;

    public static final boolean SPLASH_BACKGROUND = true;
    public static final boolean SPLASH_VIDEO = false;
    public static final boolean DISPLAY_ADS = true;
    public static final boolean NO_BACK_AT_MAIN = false;

    public static Boolean RUN_SERVICE = true;
    public static Integer SERVICE_INTERVAL = 1;
    public static PermissionChecker.Setting PERMISSION_SETTING;

    public static Integer TIMEOUT_TO_ADS = 30;
    public static Integer PICTURE_ADS_DURATION = 30;


    public static String FOLDER_FMT = "FMTv3";
    /**
     * Folder of settings.json. A trailing slash is added only when the folder exists as a
     * directory.
     */
    public static String STORAGE_PATH = null;
    /**
     * Read from the fmt_code key. It stays null when the key is absent, so the next construction
     * runs the loading again.
     */
    public static String FMT_CODE = null;
    /**
     * Per-code data folder inside STORAGE_PATH; CACHE_PATH is its cache subfolder.
     */
    public static String SAVE_PATH = null;
    public static String CACHE_PATH;
    public static String CLIENT_CODE = null;
    public static String HOST = null;
    public static String API_PATH = null;
    public static String API_RESELLER_PATH;
    public static String CMS_PATH = null;

    public static String DB_PATH = "";
    public static String VERSION_NAME = null;
    public static String ANDROID_ID = null;
    public static int VERSION_CODE = 0;
    public static String TEMP_PATH;

    public static final Integer PAGER_DEFAULT_DURATION = 10;
    /**
     * Set to true when settings.json has no api_reseller_path key.
     */
    public static boolean IS_VERSION_5 = false;

    /**
     * Kept per instance, unlike the static settings, and read by SaveSharedPreferences.
     */
    private Context context;

    // THE INITIALIZER
    public Setting(Context c, File settingFile) {
        // Save the context
        this.context = c;
        // A non-null FMT_CODE marks settings as loaded, so later constructions only keep the
        // context.
        if (Setting.FMT_CODE == null) {
            Log.i(Setting.LOG_TAG, "Loading settings");
            // With no file given, the storage roots are searched for a writable FMTv3 folder that
            // holds settings.json.
            if(settingFile == null){
                // Locate the folder holding settings.json
                Setting.STORAGE_PATH = GetFolderPath(FOLDER_FMT, "settings.json");
            }else{
                // Only the parent folder is kept, and settings are then read from settings.json in
                // it. A given /sdcard/FMTv3/x.json therefore leads to reading
                // /sdcard/FMTv3/settings.json.
                Setting.STORAGE_PATH = settingFile.getParentFile().getAbsolutePath();
            }

            File storage = new File(Setting.STORAGE_PATH);
            // An empty path from a failed search is not a directory, so nothing is read and the
            // codes, host and paths stay null.
            if(storage.isDirectory()) {
                Setting.STORAGE_PATH = storage.getAbsolutePath();
                if (!Setting.STORAGE_PATH.endsWith("/"))
                    Setting.STORAGE_PATH = Setting.STORAGE_PATH + "/";

                try {
                    // A null or empty read result skips parsing entirely.
                    String settingData = FileIO.read(new File(Setting.STORAGE_PATH, "settings.json"));
                    if (settingData != null && settingData.length() > 0) {
                        JSONObject JSONsetting = new JSONObject(settingData);
                        if (JSONsetting.has("fmt_code"))
                            Setting.FMT_CODE = JSONsetting.getString("fmt_code");
                        if (JSONsetting.has("client_code"))
                            Setting.CLIENT_CODE = JSONsetting.getString("client_code");
                        if (JSONsetting.has("host")) {
                            Setting.HOST = JSONsetting.getString("host");
                            // Host and paths drop one leading "/" and gain a trailing "/", so
                            // "/api" becomes "api/" and they can be joined without doubled
                            // separators. An empty value stays empty, so ScreenSplash reports it.
                            if (Setting.HOST.startsWith("/")) {
                                Setting.HOST = Setting.HOST.substring(1);
                            }
                            if (Setting.HOST.length() > 0 && !Setting.HOST.endsWith("/")) {
                                Setting.HOST += "/";
                            }
                        }
                        if (JSONsetting.has("api_path")) {
                            Setting.API_PATH = JSONsetting.getString("api_path");
                            if (Setting.API_PATH.startsWith("/")) {
                                Setting.API_PATH = Setting.API_PATH.substring(1);
                            }
                            if (Setting.API_PATH.length() > 0 && !Setting.API_PATH.endsWith("/")) {
                                Setting.API_PATH += "/";
                            }
                        }
                        if (JSONsetting.has("api_reseller_path")) {
                            Setting.API_RESELLER_PATH = JSONsetting.getString("api_reseller_path");
                            if (Setting.API_RESELLER_PATH.startsWith("/")) {
                                Setting.API_RESELLER_PATH = Setting.API_RESELLER_PATH.substring(1);
                            }
                            // Unlike the other paths, the reseller path gets its trailing slash
                            // even when empty, so "" becomes "/".
                            if (!Setting.API_RESELLER_PATH.endsWith("/")) {
                                Setting.API_RESELLER_PATH += "/";
                            }
                        } else{
                            Setting.API_RESELLER_PATH = "";
                            IS_VERSION_5 = true;
                        }
                        if (JSONsetting.has("cms_path")) {
                            Setting.CMS_PATH = JSONsetting.getString("cms_path");
                            if (Setting.CMS_PATH.startsWith("/")) {
                                Setting.CMS_PATH = Setting.CMS_PATH.substring(1);
                            }
                            if (Setting.CMS_PATH.length() > 0 && !Setting.CMS_PATH.endsWith("/")) {
                                Setting.CMS_PATH += "/";
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error is only printed. Anything assigned before it stays, and the
                    // rest of the setup below still runs.
                    e.printStackTrace();
                }

            }

            // For example, STORAGE_PATH /sdcard/FMTv3/ with code abc gives /sdcard/FMTv3/abc/ and
            // CACHE_PATH /sdcard/FMTv3/abc/cache/.
            Setting.SAVE_PATH = Setting.STORAGE_PATH + FMT_CODE + "/";

            Setting.CACHE_PATH = Setting.SAVE_PATH + "cache/";
            File cacheFolder = new File(Setting.CACHE_PATH);
            if(storage.isDirectory() && !cacheFolder.isDirectory()){
                // mkdirs also creates SAVE_PATH when it does not exist yet; with no storage folder
                // found there is none to create it in.
                cacheFolder.mkdirs();
            }

            // Temp path
            Setting.TEMP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

            // Android Id
            Setting.ANDROID_ID = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Android Permission
            Setting.PERMISSION_SETTING = new PermissionChecker(c).getSetting();

            // VERSION Code and Name
            try {
                // versionName and versionCode come from two separate getPackageInfo calls on this
                // app's own package. A lookup failure leaves their defaults, null and 0.
                Setting.VERSION_NAME = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
                Setting.VERSION_CODE = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.i(Setting.LOG_TAG, "FMT CODE: " + Setting.FMT_CODE);
            Log.i(Setting.LOG_TAG, "CLIENT: " + Setting.CLIENT_CODE);
            Log.i(Setting.LOG_TAG, "HOST: " + Setting.HOST);
            Log.i(Setting.LOG_TAG, "API_PATH: " + Setting.API_PATH);
            Log.i(Setting.LOG_TAG, "CMS_PATH: " + Setting.CMS_PATH);
        }
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        // Caches decoded images both in memory and on disc, scales them with
        // ImageScaleType.EXACTLY and decodes them as ARGB_8888.
        return new DisplayImageOptions.Builder().resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true).cacheOnDisc(true).build();
    }

    public static DisplayImageOptions getImageCacheOptions() {
        // Same as getDisplayImageOptions but without memory caching, so images go only to the disc
        // cache.
        return new DisplayImageOptions.Builder().resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc(true).build();
    }

    /**
     * Replaces FMT_CODE with the TERMINAL_ID value of the given JSON file. Bad JSON or a missing
     * key throws JSONException and leaves FMT_CODE unchanged.
     */
    private void reload(String FILE_PATH) {
        try {
            JSONObject JSONsetting = new JSONObject(FileIO.read(FILE_PATH));
            FMT_CODE = JSONsetting.getString("TERMINAL_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getFmtID() {
        return FMT_CODE;
    }

    public void SaveSharedPreferences() {
        // Mode 0 is Context.MODE_PRIVATE, and the preferences file is named after the package.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
        prefs.edit();
    }

    /**
     * Tries fixed roots in order: /mnt/usb_storage, /mnt/external_sd, /mnt/internal_sd, /sdcard,
     * /storage, the external storage directory, then /mnt. It returns the first folder found, or
     * "" when none matches. Earlier roots win, so a match under /mnt/usb_storage is used even when
     * /sdcard also has one.
     */
    public String GetFolderPath(String folder, String file) {

        // Check USB
        String result;
        DirectoryIterator di = new DirectoryIterator("/mnt/usb_storage");
        result = di.locate(folder, file);
        if (result == null) {
            di = new DirectoryIterator("/mnt/external_sd");
            result = di.locate(folder, file);
        }
        if (result == null) {
            di = new DirectoryIterator("/mnt/internal_sd");
            result = di.locate(folder, file);
        }
        if (result == null) {
            di = new DirectoryIterator("/sdcard");
            result = di.locate(folder, file);
        }
        if (result == null) {
            di = new DirectoryIterator("/storage");
            result = di.locate(folder, file);
        }
        if (result == null) {
            di = new DirectoryIterator(Environment.getExternalStorageDirectory().getAbsolutePath());
            result = di.locate(folder, file);
        }

        if (result == null) {
            di = new DirectoryIterator("/mnt");
            result = di.locate(folder, file);
        }

        if (result == null)
            result = "";

        return result;
    }

    /**
     * Depth-first search, starting at basePath, for a writable, non-hidden folder with a given
     * name that holds a given file.
     */
    private class DirectoryIterator {
        private File baseFolder;
        private File currentFolder;

        public DirectoryIterator(String basePath) {
            baseFolder = new File(basePath);
            currentFolder = new File(basePath);
        }

        /**
         * Checks the current folder's direct children first, then descends into each non-hidden
         * subfolder in listing order. A match directly under a folder therefore beats any deeper
         * one below it. For example, with /sdcard/a/FMTv3/settings.json and no FMTv3 directly
         * under /sdcard, the search moves into a and returns /sdcard/a/FMTv3.
         */
        public String locate(final String findFolder, final String findFile) {
            String result = null;

            if (currentFolder.isDirectory()) {

                // Get list of directories that matches the searchFolder
                File[] fmtFolders = currentFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // The name must match exactly and the folder must be writable, so a
                        // read-only copy is skipped.
                        return pathname.isDirectory() &&
                                !pathname.getName().startsWith(".") &&
                                pathname.getName().equals(findFolder) &&
                                pathname.canWrite();
                    }
                });

                // listFiles returns null when the folder cannot be listed, so that case is treated
                // like a folder with no matches.
                if(fmtFolders != null) {
                    for (File folder : fmtFolders) {
                        File check = new File(folder, findFile);
                        Log.d(LOG_TAG, "Checking: " + folder.getAbsolutePath());
                        if (check.isFile()) {
                            Log.d(LOG_TAG, "Found: " + check.getAbsolutePath());
                            return folder.getAbsolutePath();
                        }
                    }
                }

                File[] folders = currentFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() && !pathname.getName().startsWith(".");
                    }
                });

                if(folders != null)
                for (File folder : folders) {
                    // currentFolder is reassigned rather than passed along, so after a recursive
                    // call it points at the last folder visited. GetFolderPath uses a fresh
                    // iterator for each root.
                    currentFolder = folder;
                    Log.d(LOG_TAG, "Current folder: " + currentFolder.getAbsolutePath());
                    result = locate(findFolder, findFile);
                    if(result != null)
                        return result;
                }

            }

            // null means nothing was found below this folder, which makes GetFolderPath try its
            // next root.
            return result;
        }

    }
}

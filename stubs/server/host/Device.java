package host;

import android.os.Environment;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.helper.DatabaseManager;
import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Stand-in for the device the player runs on: its storage (FMTv3/settings.json under the external
 * storage) and a restart of the app process. Robolectric creates FMTapp before the host lays out
 * the storage, so {@link #restartApp()} clears what a new process wouldn't have and runs
 * FMTapp.onCreate again, which loads the settings.
 */
public final class Device {

    private Device() {
    }

    /** The FMTv3 folder of the device's storage. */
    public static File storage() {
        return new File(Environment.getExternalStorageDirectory(), Setting.FOLDER_FMT);
    }

    /**
     * Writes FMTv3/settings.json pointing at the given CMS host, with "api/" and "cms/" paths, and
     * returns it. A null resellerPath leaves api_reseller_path out.
     */
    public static File writeSettings(String host, String fmtCode, String resellerPath) throws IOException, JSONException {
        JSONObject json = new JSONObject()
                .put("fmt_code", fmtCode)
                .put("client_code", "DEMO")
                .put("host", host)
                .put("api_path", "api/")
                .put("cms_path", "cms/");
        if (resellerPath != null) {
            json.put("api_reseller_path", resellerPath);
        }
        return writeSettings(json.toString());
    }

    /** Writes the given text as FMTv3/settings.json. */
    public static File writeSettings(String text) throws IOException {
        File folder = storage();
        folder.mkdirs();
        File file = new File(folder, "settings.json");
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** Starts the app's process state again, as the device does at boot, and returns the app. */
    public static FMTapp restartApp() {
        Setting.FMT_CODE = null;
        Setting.CLIENT_CODE = null;
        Setting.HOST = null;
        Setting.API_PATH = null;
        Setting.API_RESELLER_PATH = null;
        Setting.CMS_PATH = null;
        Setting.IS_VERSION_5 = false;
        Setting.PERMISSION_SETTING = null;
        FMT.resetFMT();
        ImageLoader.getInstance().destroy();
        try {
            Field instance = DatabaseManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FMTapp app = (FMTapp) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }
}

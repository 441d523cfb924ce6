/*
 * Loads a settings text file into memory and rewrites it on disk after swapping one host string
 * for another.
 */
package com.lorrirex.fmt.util;

import android.util.Log;

import java.io.File;

public class SettingUtil {

    private String settings;
    private File file;

    public SettingUtil(String settingPath) {
        file = new File(settingPath);
        settings = FileIO.read(settingPath);
        Log.d("", "Host change: " + settings);
    }

    public void changeHost(String oldHost, String newHost) {
        // String.replace swaps every literal occurrence; if oldHost is absent, the text is
        // rewritten unchanged.
        settings = settings.replace(oldHost, newHost);
        Log.d("", "Host change: new " + settings);
        file.delete();
        FileIO.write(file.getParentFile().getAbsolutePath(), file.getName(), settings);
    }
}

/*
 * Loads typefaces from font files in the settings storage folder and caches them by file name. A
 * typeface that loaded is reused on later calls.
 */
package com.lorrirex.fmt.util;

import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

public class Font {

    private static HashMap<String, Typeface> cache = null;

    public static Typeface getFromFile(String fileName) {
        if(cache == null){
            cache = new HashMap<>();
        }

        Typeface typeFace = cache.get(fileName);

        if(typeFace == null) {
            File file = new File(Setting.STORAGE_PATH, fileName);
            if(file.isFile()) {
                try {
                    typeFace = Typeface.createFromFile(file);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                // A load that threw stores null, which reads back as a miss, so that file is tried
                // again on the next call.
                cache.put(fileName, typeFace);
            }
        }

        return typeFace;
    }
}

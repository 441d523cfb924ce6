/*
 * A Runnable that loads one content file from the save folder through Universal Image Loader,
 * synchronously and with the app's cache options. Running it ahead of time means a later display
 * of that image can come from the cache. It blocks its own thread while decoding, so it is meant
 * to be run off the UI thread.
 */
package com.lorrirex.fmt.sync;

import android.util.Log;

import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;

class PreloadImageRunnable implements Runnable {

    final DataSync dataSync;
    final String contentFile;

    PreloadImageRunnable(DataSync dataSync, String contentFile) {
        this.dataSync = dataSync;
        this.contentFile = contentFile;
    }

    @Override
    public void run() {
        Log.i("DataSync","Preload image: file://" + Setting.SAVE_PATH + contentFile);
        ImageLoader.getInstance().loadImageSync("file://" + Setting.SAVE_PATH + contentFile, Setting.getImageCacheOptions());
    }
}

/*
 * A Runnable that shows a long toast naming a Content item's unrecognised content_type, using the
 * DataSync context. A Toast needs a thread with a Looper, so this is meant to be posted to the UI
 * thread.
 */
package com.lorrirex.fmt.sync;

import android.widget.Toast;

import com.lorrirex.fmt.data.orm.Content;

class ShowUnrecognizedContentToast implements Runnable {
    final DataSync dataSync;
    final Content content;

    ShowUnrecognizedContentToast(DataSync dataSync, Content content) {
        this.dataSync = dataSync;
        this.content = content;
    }

    @Override
    public void run() {
        Toast.makeText(dataSync.context, "Unrecognized content_type:" + content.content_type, Toast.LENGTH_LONG).show();
    }
};

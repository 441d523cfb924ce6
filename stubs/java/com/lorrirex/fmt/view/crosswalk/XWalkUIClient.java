/*
 * Stand-in for the Crosswalk web runtime's XWalkUIClient: receives the end of each page load of
 * an XWalkView.
 */
package com.lorrirex.fmt.view.crosswalk;

public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
        // The view is also handed to every callback.
    }

    /**
     * Called when loading of url stopped, with how it ended.
     */
    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}

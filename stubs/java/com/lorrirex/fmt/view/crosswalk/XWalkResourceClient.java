/*
 * Stand-in for the Crosswalk web runtime's XWalkResourceClient: receives the start and finish of
 * each load of an XWalkView.
 */
package com.lorrirex.fmt.view.crosswalk;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
        // The view is also handed to every callback.
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}

/*
 * Stand-in for the Crosswalk web runtime's XWalkResourceClient; the project's one overrides no
 * callback.
 */
package com.lorrirex.fmt.view.crosswalk;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
        // Crosswalk hands the view to its callbacks; none is used here.
    }
}

/*
 * Stand-in for the Crosswalk web runtime's XWalkUIClient.LoadStatus: how a page load ended.
 */
package com.lorrirex.fmt.view.crosswalk;

public enum LoadStatus {
    FINISHED, FAILED, CANCELLED
}

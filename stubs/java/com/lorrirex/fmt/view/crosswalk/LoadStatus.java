/*
 * Stand-in for the Crosswalk web runtime's XWalkUIClient.LoadStatus: how a page load ended;
 * this stand-in reports only finished loads.
 */
package com.lorrirex.fmt.view.crosswalk;

public enum LoadStatus {
    FINISHED
}

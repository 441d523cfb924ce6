/*
 * Stand-in for the Crosswalk web runtime's XWalkNavigationHistory: moves an XWalkView through
 * its own history.
 */
package com.lorrirex.fmt.view.crosswalk;

public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD, FORWARD
    }

    private final XWalkView view;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    /**
     * Goes steps entries back or forward; nothing happens if the history is not that long.
     */
    public void navigate(Direction direction, int steps) {
        view.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
    }
}

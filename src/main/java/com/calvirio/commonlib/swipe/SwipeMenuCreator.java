package com.calvirio.commonlib.swipe;

/**
 * Fills the menu of a list row; called once for every row view the list builds.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}

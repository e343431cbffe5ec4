/*
 * Callback interface whose only method, onDismissed, takes no arguments and returns nothing.
 */
package com.calvirio.commonlib.listener;

public interface GuideViewListner {
    void onDismissed();
}

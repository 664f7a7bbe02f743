/*
 * Stand-in for Spotlight's listener (com.wooplr.spotlight is not served): told when the user closes
 * the spotlight, through its target (true) or otherwise (false).
 */
package com.wooplr.spotlight.utils;

public interface SpotlightListener {
    void onUserClicked(String usageId, boolean isTargetListener);
}

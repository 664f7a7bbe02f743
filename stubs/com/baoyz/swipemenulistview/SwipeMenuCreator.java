/*
 * Stand-in for SwipeMenuListView's SwipeMenuCreator (the library is not served): fills the menu
 * that a swipe on a row shows.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

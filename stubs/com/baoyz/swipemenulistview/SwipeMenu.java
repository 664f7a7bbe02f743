/*
 * Stand-in for SwipeMenuListView's SwipeMenu (the library is not served): the items a
 * SwipeMenuCreator adds for one row.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}

/*
 * Stand-in for SwipeMenuListView (the library is not served): a ListView that, when a row is
 * swiped in the set direction, shows the creator's menu for that row in a popup at the row's
 * trailing side (the right for DIRECTION_LEFT, the left for DIRECTION_RIGHT). Tapping a menu item
 * calls the listener; the menu closes unless the listener returns true.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int direction = DIRECTION_LEFT;
    private float downX, downY;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
    }

    /**
     * The library's SwipeMenuListView slides the row aside as the finger moves to reveal the menu
     * beneath it. This stub reacts only when the finger lifts. If the swipe went far enough in the
     * set direction and was more sideways than vertical, it cancels the list's own handling and
     * shows the menu as a separate popup over the row.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && menuCreator != null) {
            float dx = ev.getX() - downX;
            int position = pointToPosition((int) downX, (int) downY);
            if (position != INVALID_POSITION && dx * -direction > 3 * ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(ev);
                showMenu(position);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void showMenu(final int position) {
        final SwipeMenu menu = new SwipeMenu();
        menuCreator.create(menu);
        View row = getChildAt(position - getFirstVisiblePosition());
        LinearLayout layout = new LinearLayout(getContext());
        final PopupWindow popup = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, row.getHeight(), true);
        int menuWidth = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            final int index = i;
            View item = menu.items.get(i).createView();
            menuWidth += item.getLayoutParams().width;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMenuItemClickListener == null || !onMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                        popup.dismiss();
                    }
                }
            });
            layout.addView(item);
        }
        popup.showAsDropDown(row, direction == DIRECTION_LEFT ? row.getWidth() - menuWidth : 0, -row.getHeight());
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }
}

/*
 * Stand-in for the Spotlight overlay (com.wooplr.spotlight is not served), with the Builder members
 * that Tutorial calls. show() lays an overlay over the activity: the background colour with a hole
 * over the target (a circle or a rectangle) and over each of the other views, a line from the target
 * to the heading and sub-heading, and a close button. Tapping the target closes it and tells the
 * listener true (clicking the target too if performClick); the close button, or a tap elsewhere if
 * dismissOnTouch, closes it and tells the listener false. It draws no arc and does not close on
 * back; it fades in over the intro duration and draws the line and texts at once.
 */
package com.wooplr.spotlight;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

import java.util.ArrayList;

public class SpotlightView extends FrameLayout {
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout texts;
    private final TextView heading, subHeading;
    private final ImageView closeButton;
    private View target;
    private ArrayList<View> views = new ArrayList<>();
    private boolean targetCircle = true, circleViews = true, performClick, dismissOnTouch = true;
    private long introDuration = 400;
    private int backgroundColor = 0x99000000, arrowMarginStart;
    private String usageId;
    private SpotlightListener listener;

    SpotlightView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        linePaint.setColor(Color.WHITE);
        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        heading = new TextView(activity);
        subHeading = new TextView(activity);
        texts.addView(heading);
        texts.addView(subHeading);
        addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        closeButton = new ImageView(activity);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
            }
        });
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private RectF boundsOf(View view) {
        int[] at = new int[2], me = new int[2];
        view.getLocationInWindow(at);
        getLocationInWindow(me);
        float pad = dp(8);
        return new RectF(at[0] - me[0] - pad, at[1] - me[1] - pad, at[0] - me[0] + view.getWidth() + pad, at[1] - me[1] + view.getHeight() + pad);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        RectF bounds = boundsOf(target);
        boolean below = bounds.centerY() < getHeight() / 2f;
        texts.setX(dp(arrowMarginStart));
        texts.setY(below ? bounds.bottom + dp(48) : bounds.top - dp(48) - texts.getHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        for (View view : views) {
            drawHole(canvas, boundsOf(view), view == target ? targetCircle : circleViews);
        }
        RectF bounds = boundsOf(target);
        boolean below = bounds.centerY() < getHeight() / 2f;
        canvas.drawLine(bounds.centerX(), below ? bounds.bottom : bounds.top, bounds.centerX(),
                below ? texts.getY() : texts.getY() + texts.getHeight(), linePaint);
        super.dispatchDraw(canvas);
    }

    private void drawHole(Canvas canvas, RectF bounds, boolean circle) {
        if (circle) {
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.max(bounds.width(), bounds.height()) / 2f, clearPaint);
        } else {
            canvas.drawRect(bounds, clearPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect hit = new Rect();
            boundsOf(target).round(hit);
            if (hit.contains((int) event.getX(), (int) event.getY())) {
                if (performClick) target.performClick();
                dismiss(true);
            } else if (dismissOnTouch) {
                dismiss(false);
            }
        }
        return true;
    }

    private void dismiss(boolean isTarget) {
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onUserClicked(usageId, isTarget);
    }

    public static class Builder {
        private final Activity activity;
        private final SpotlightView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new SpotlightView(activity);
        }

        public Builder introAnimationDuration(long millis) {
            view.introDuration = millis;
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder fadeinTextDuration(long millis) {
            return this;
        }

        public Builder headingTvColor(int color) {
            view.heading.setTextColor(color);
            return this;
        }

        public Builder headingTvSize(int sizeSp) {
            view.heading.setTextSize(sizeSp);
            return this;
        }

        public Builder headingTvText(String text) {
            view.heading.setText(text);
            return this;
        }

        public Builder subHeadingTvColor(int color) {
            view.subHeading.setTextColor(color);
            return this;
        }

        public Builder subHeadingTvSize(int sizeSp) {
            view.subHeading.setTextSize(sizeSp);
            return this;
        }

        public Builder subHeadingTvText(String text) {
            view.subHeading.setText(text);
            return this;
        }

        public Builder setBackgroundColor(String color) {
            view.backgroundColor = Color.parseColor(color);
            return this;
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder target(View target) {
            view.target = target;
            if (!view.views.contains(target)) view.views.add(target);
            return this;
        }

        public Builder setViews(ArrayList<View> views) {
            view.views = new ArrayList<>(views);
            if (view.target != null && !view.views.contains(view.target)) view.views.add(view.target);
            return this;
        }

        public Builder setIsTargetCircleView(boolean circle) {
            view.targetCircle = circle;
            return this;
        }

        public Builder setCircleView(boolean circle) {
            view.circleViews = circle;
            return this;
        }

        public Builder lineAnimDuration(long millis) {
            return this;
        }

        public Builder showTargetArc(boolean show) {
            return this;
        }

        public Builder lineAndArcColor(int color) {
            view.linePaint.setColor(color);
            return this;
        }

        public Builder enableDismissAfterShown(boolean enable) {
            return this;
        }

        public Builder dismissOnBackPress(boolean dismiss) {
            return this;
        }

        public Builder setArrowMarginStart(int marginDp) {
            view.arrowMarginStart = marginDp;
            return this;
        }

        public Builder lineStroke(int widthDp) {
            view.linePaint.setStrokeWidth(view.dp(widthDp));
            return this;
        }

        /** Size, top margin and end margin (dp) of the close button, its fade-in time (ms), its image. */
        public Builder setCloseButtonSettings(int sizeDp, int topMarginDp, int endMarginDp, int fadeInMillis, Drawable drawable) {
            LayoutParams params = new LayoutParams(view.dp(sizeDp), view.dp(sizeDp), Gravity.TOP | Gravity.END);
            params.topMargin = view.dp(topMarginDp);
            params.setMarginEnd(view.dp(endMarginDp));
            view.closeButton.setImageDrawable(drawable);
            view.closeButton.setAlpha(0f);
            view.closeButton.animate().alpha(1f).setStartDelay(view.introDuration).setDuration(fadeInMillis);
            view.addView(view.closeButton, params);
            return this;
        }

        public Builder usageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public Builder setListener(SpotlightListener listener) {
            view.listener = listener;
            return this;
        }

        /**
         * Unlike the library, which records each usageId and does not show a spotlight again once
         * one with that id has been shown, this shows it on every call and uses usageId only when
         * telling the listener.
         */
        public SpotlightView show() {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(view.introDuration);
            return view;
        }
    }
}

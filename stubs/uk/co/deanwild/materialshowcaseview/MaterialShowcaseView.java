/*
 * Stand-in for MaterialShowcaseView (the library is not served): an overlay over the activity in
 * the mask colour with a hole cut by its shape (a circle around the target unless another shape is
 * given), the content text beside the target and a dismiss button when it has a text. A tap
 * anywhere (if dismiss on touch) or on the dismiss button removes it and tells the listener.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.Shape;
import uk.co.deanwild.materialshowcaseview.target.Target;

public class MaterialShowcaseView extends FrameLayout {
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView contentText, dismissButton;
    private View target;
    private Shape shape;
    private int maskColour = 0xDD000000;
    private boolean dismissOnTouch;
    private IShowcaseListener listener;
    Runnable next;

    private MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        contentText = new TextView(context);
        contentText.setTextColor(Color.WHITE);
        contentText.setPadding(dp(24), 0, dp(24), 0);
        addView(contentText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dismissButton = new TextView(context);
        dismissButton.setTextColor(Color.WHITE);
        dismissButton.setPadding(dp(24), dp(8), dp(24), dp(8));
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(dismissButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private final Target viewTarget = new Target() {
        @Override
        public Rect getBounds() {
            int[] at = new int[2], me = new int[2];
            target.getLocationInWindow(at);
            getLocationInWindow(me);
            return new Rect(at[0] - me[0], at[1] - me[1], at[0] - me[0] + target.getWidth(), at[1] - me[1] + target.getHeight());
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        shape.updateTarget(viewTarget);
        Rect bounds = viewTarget.getBounds();
        boolean below = bounds.centerY() < getHeight() / 2;
        int gap = shape.getHeight() / 2 + dp(16);
        contentText.setY(below ? bounds.centerY() + gap : bounds.centerY() - gap - contentText.getHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(maskColour);
        Rect bounds = viewTarget.getBounds();
        shape.draw(canvas, clearPaint, bounds.centerX(), bounds.centerY());
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) dismiss();
        return true;
    }

    /**
     * Adds the overlay to the window at once, with no wait and no fade-in, unlike the library's
     * showcase, which can wait a set delay and then fades in.
     */
    void show(Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onShowcaseDisplayed(this);
    }

    /**
     * Removes the overlay at once, with no fade-out, unlike the library's showcase, which fades
     * out before it leaves the window.
     */
    private void dismiss() {
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
        if (next != null) next.run();
    }

    private static class CircleShape implements Shape {
        private int radius, padding;

        @Override
        public void updateTarget(Target target) {
            Rect bounds = target.getBounds();
            radius = Math.max(bounds.width(), bounds.height()) / 2;
        }

        @Override
        public void draw(Canvas canvas, Paint paint, int x, int y) {
            canvas.drawCircle(x, y, getTotalRadius(), paint);
        }

        @Override
        public int getWidth() {
            return getTotalRadius() * 2;
        }

        @Override
        public int getHeight() {
            return getTotalRadius() * 2;
        }

        @Override
        public int getTotalRadius() {
            return radius + padding;
        }

        @Override
        public void setPadding(int padding) {
            this.padding = padding;
        }
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            view.dismissButton.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText.setText(text);
            return this;
        }

        public Builder setShape(Shape shape) {
            view.shape = shape;
            return this;
        }

        public Builder withCircleShape() {
            return setShape(new CircleShape());
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            if (view.shape == null) withCircleShape();
            view.shape.setPadding(view.dp(10));
            return view;
        }
    }
}

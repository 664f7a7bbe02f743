/*
 * Stand-in for the maker's TapLoadingView (its kit is not available): a plain spinner, an arc that
 * turns from start() until setForceStop(true), in `color` when useCustomColor is set, else grey.
 */
package gotap.com.tapglkitandroid.gl.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TapLoadingView extends View {
    public boolean useCustomColor;
    public int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private float angle;

    public TapLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void start() {
        running = true;
        invalidate();
    }

    public void setForceStop(boolean stop) {
        running = !stop;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running) return;
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        paint.setColor(useCustomColor ? color : Color.GRAY);
        canvas.drawArc(stroke, stroke, getWidth() - stroke, getHeight() - stroke, angle, 270, false, paint);
        angle = (angle + 6) % 360;
        postInvalidateOnAnimation();
    }
}

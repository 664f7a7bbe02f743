/*
 * Stand-in for FrameView (com.rensavo.frameview is not served): a View that shades itself in black
 * at frame_alpha (0-255) and draws a frame of corner lines (line_color, line_length, line_width),
 * inset by frame_size from its edges. Its attributes are read through the given
 * com.rensavo.frameview.R (declared in res/values/frameview_attrs.xml).
 */
package com.rensavo.frameview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FrameView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int frameAlpha;
    private final float frameSize, lineLength;

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameView);
        float density = getResources().getDisplayMetrics().density;
        frameAlpha = a.getInt(R.styleable.FrameView_frame_alpha, 0);
        frameSize = a.getDimension(R.styleable.FrameView_frame_size, 0);
        lineLength = a.getDimension(R.styleable.FrameView_line_length, 24 * density);
        linePaint.setColor(a.getColor(R.styleable.FrameView_line_color, Color.WHITE));
        linePaint.setStrokeWidth(a.getDimension(R.styleable.FrameView_line_width, 3 * density));
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(frameAlpha, 0, 0, 0));
        float l = frameSize, t = frameSize, r = getWidth() - frameSize, b = getHeight() - frameSize;
        float[] corners = {l, t, 1, 1, r, t, -1, 1, l, b, 1, -1, r, b, -1, -1};
        for (int i = 0; i < corners.length; i += 4) {
            float x = corners[i], y = corners[i + 1];
            canvas.drawLine(x, y, x + corners[i + 2] * lineLength, y, linePaint);
            canvas.drawLine(x, y, x, y + corners[i + 3] * lineLength, linePaint);
        }
    }
}

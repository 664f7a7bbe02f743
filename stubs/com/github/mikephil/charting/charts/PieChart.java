/*
 * Stand-in for MPAndroidChart's PieChart (the library is not served): a plain View that draws the
 * data set's slices as a ring (the hole in the hole colour), each slice's label and, if enabled,
 * its value, and the centre text. animateY grows the slices in. It draws no legend or description
 * and does not rotate by touch.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends View {
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private boolean usePercentValues;
    private boolean drawCenterText = true;
    private CharSequence centerText = "";
    private float phase = 1f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        setEntryLabelTextSize(13f);
        setCenterTextSize(12f);
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    public void setEntryLabelTextSize(float sizeDp) {
        labelPaint.setTextSize(dp(sizeDp));
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        labelPaint.setColor(color);
        invalidate();
    }

    /**
     * The argument is ignored and the chart never turns. In MPAndroidChart this switches rotation
     * by touch, which is on by default there.
     */
    public void setRotationEnabled(boolean enabled) {
        // This chart never rotates.
    }

    /**
     * The argument is ignored and nothing is drawn, whereas MPAndroidChart draws a set
     * description's text on the chart.
     */
    public void setDescription(Description description) {
        // This chart draws no description.
    }

    /**
     * The returned legend only stores its enabled flag and is never drawn, whereas MPAndroidChart
     * draws an enabled legend beside the chart.
     */
    public Legend getLegend() {
        return legend;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerPaint.setColor(color);
        invalidate();
    }

    public void setCenterTextSize(float sizeDp) {
        centerPaint.setTextSize(dp(sizeDp));
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
        invalidate();
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerPaint.setTypeface(typeface);
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float ring = radius * (1f - holeRadius / 100f);
        RectF box = new RectF(cx - radius + ring / 2f, cy - radius + ring / 2f, cx + radius - ring / 2f, cy + radius - ring / 2f);
        PieDataSet set = data == null ? null : data.getDataSet();
        if (set != null) {
            float total = 0;
            for (PieEntry entry : set.getEntries()) total += entry.getValue();
            float angle = 270f;
            float labelRadius = radius * (1f + holeRadius / 100f) / 2f;
            for (int i = 0; total > 0 && i < set.getEntries().size(); i++) {
                PieEntry entry = set.getEntries().get(i);
                float sweep = 360f * entry.getValue() / total * phase;
                paint.setColor(set.getColor(i));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(ring);
                canvas.drawArc(box, angle, sweep, false, paint);
                double mid = Math.toRadians(angle + sweep / 2f);
                float lx = cx + (float) (labelRadius * Math.cos(mid)), ly = cy + (float) (labelRadius * Math.sin(mid));
                String value = usePercentValues ? String.format("%.1f %%", 100f * entry.getValue() / total) : String.valueOf(entry.getValue());
                if (entry.getLabel() != null) canvas.drawText(entry.getLabel(), lx, ly, labelPaint);
                if (set.isDrawValuesEnabled()) canvas.drawText(value, lx, ly + labelPaint.getTextSize(), labelPaint);
                angle += sweep;
            }
        }
        // Only the solid hole is drawn here. MPAndroidChart by default also draws a translucent
        // circle just outside the hole, which this stub leaves out.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(holeColor);
        canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        if (drawCenterText) canvas.drawText(centerText.toString(), cx, cy - (centerPaint.ascent() + centerPaint.descent()) / 2f, centerPaint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}

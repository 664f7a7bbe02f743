/*
 * Stand-in for MaterialShowcaseView's Shape (the library is not served): the hole a showcase cuts
 * around its target. draw() is given the target's centre; getHeight() places the content text.
 */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import uk.co.deanwild.materialshowcaseview.target.Target;

public interface Shape {
    void updateTarget(Target target);

    void draw(Canvas canvas, Paint paint, int x, int y);

    int getWidth();

    int getHeight();

    int getTotalRadius();

    void setPadding(int padding);
}

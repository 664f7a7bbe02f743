/*
 * Stand-in for MaterialShowcaseView's Target (the library is not served): what a showcase points
 * at, as bounds in the showcase's own coordinates.
 */
package uk.co.deanwild.materialshowcaseview.target;

import android.graphics.Rect;

public interface Target {
    Rect getBounds();
}

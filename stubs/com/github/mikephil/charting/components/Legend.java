/*
 * Stand-in for MPAndroidChart's Legend (the library is not served). The stand-in chart draws no
 * legend; this only keeps whether one is enabled.
 */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

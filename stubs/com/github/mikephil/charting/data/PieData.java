/*
 * Stand-in for MPAndroidChart's PieData (the library is not served): holds the one data set a pie
 * chart draws.
 */
package com.github.mikephil.charting.data;

public class PieData {
    private PieDataSet dataSet;

    public void setDataSet(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}

/*
 * Stand-in for MaterialShowcaseView's ShowcaseConfig (the library is not served): settings shared
 * by a sequence's items; only the delay between items is set by the app.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}

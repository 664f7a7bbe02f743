/*
 * Stand-in for MaterialShowcaseView's sequence (the library is not served): shows its showcases one
 * after another, each when the one before is dismissed.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.LinkedList;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final LinkedList<MaterialShowcaseView> queue = new LinkedList<>();

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
    }

    public void addSequenceItem(MaterialShowcaseView view) {
        queue.add(view);
    }

    public void start() {
        if (queue.isEmpty()) return;
        MaterialShowcaseView view = queue.removeFirst();
        view.next = new Runnable() {
            @Override
            public void run() {
                start();
            }
        };
        view.show(activity);
    }
}

/*
 * Wraps the Spotlight library's overlay to show a one-step walkthrough: a white title and message
 * pointing at one or more views, plus a close button. A constructor records the activity, target
 * views, texts, shape flags and listener. create then builds and shows the SpotlightView from
 * them, and the static create methods do both in one call. The user's tap comes back through
 * TutorialListener as done or cancel.
 */
package tap.gocollect;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.util.ArrayList;
import java.util.Random;

public class Tutorial {

    Activity activity;
    ArrayList<View> views = new ArrayList<>();
    String title;
    String message;
    TutorialListener listener;
    /**
     * Both shape flags default to true. The first and third constructors leave isCircleTargetView
     * at that default.
     */
    boolean isCircleViewType = true ;
    boolean isCircleTargetView = true ;

    /**
     * The single-view constructors always add exactly one entry, even a null view, so create never
     * returns null for them.
     */
    Tutorial(Activity a , View v, String t , String m , boolean isCircleView ,TutorialListener listener) {
        activity = a;
        views.clear();
        views.add(v) ;
        title = t;
        message = m;
        this.listener=listener;
        isCircleViewType = isCircleView ;
    }  Tutorial(Activity a , View v, String t , String m , boolean isCircleView , boolean isCircleTarget ,TutorialListener listener) {
        activity = a;
        views.clear();
        views.add(v) ;
        title = t;
        message = m;
        this.listener=listener;
        isCircleViewType = isCircleView ;
        isCircleTargetView = isCircleTarget ;
    }
    /**
     * Copies the given list into views. An empty list makes create return null without showing
     * anything.
     */
    Tutorial(Activity a , ArrayList<View> v, String t , String m , boolean isCircleView, TutorialListener listener) {
        activity = a;
        views.clear();
        views.addAll(v) ;
        title = t;
        message = m;
        this.listener=listener;
        isCircleViewType = isCircleView;
    }

    public Tutorial create() {
        if (views.size() == 0)
            return null ;

        // Drawable used for the overlay's close button, passed with fixed size and margin
        // settings.
        Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.x_circle_stroke, null);
        // Touch and back-press dismissal are turned off. The first view becomes the spotlight
        // target, while setViews receives the whole list. The usage id is built from two random
        // floats, so each call passes a different id.
        new SpotlightView.Builder(activity)
                .introAnimationDuration(1000)
                .performClick(false)
                .fadeinTextDuration(200)
                .headingTvColor(Color.parseColor("#ffffff"))
                .headingTvSize(22)
                .headingTvText(title)
                .subHeadingTvColor(Color.parseColor("#ffffff"))
                .subHeadingTvSize(16)
                .subHeadingTvText(message)
                .setBackgroundColor("#99000000")
                .dismissOnTouch(false)
                .target(views.get(0))
                .setViews(views)
                .setIsTargetCircleView(isCircleTargetView)
                .setCircleView(isCircleViewType)
                .lineAnimDuration(200)
                .showTargetArc(false)
                .lineAndArcColor(Color.parseColor("#ffffff"))
                .enableDismissAfterShown(false)
                .dismissOnBackPress(false)
                .setArrowMarginStart(20)
                .lineStroke(3)
                .setCloseButtonSettings(48,33,15,300,drawable)
                .usageId(new Random().nextFloat() +   "FFFF" + new Random().nextFloat()).setListener(new SpotlightListener() {
            @Override
            public void onUserClicked(String usageId, boolean isTargetListener) {
                // With a null listener the tap is ignored. isTargetListener true reports done;
                // false reports cancel.
                if (listener != null) {
                    if (isTargetListener) {
                        listener.done();
                    } else {
                        listener.cancel();
                    }
                }
            }
        }).show();
        return this ;
    }

    /**
     * The static overloads build and show in one step. The result is null only when an empty view
     * list reaches create.
     */
    public static Tutorial create(Activity a , View v, String t , String m, boolean isCircleView ,TutorialListener listener) {
        return new Tutorial(a, v, t, m, isCircleView, listener).create();
    } public static Tutorial create(Activity a , View v, String t , String m, boolean isCircleView , boolean isCircleTargetView , TutorialListener listener) {
        return new Tutorial(a, v, t, m, isCircleView,isCircleTargetView, listener).create();
    }
    public static Tutorial create(Activity a , ArrayList<View> v, String t , String m, boolean isCircleView , TutorialListener listener) {
        return new Tutorial(a, v, t, m, isCircleView, listener).create();
    }



    /**
     * Receives the outcome of the user's tap on the shown overlay.
     */
    public interface TutorialListener {
        void done();

        void cancel();
    }
}

/*
 * Connects WelcomeActivity's view fields and handlers to the views under a given root; the
 * one-argument constructor uses the activity window's decor view. Each required lookup throws when
 * its id is missing or has the wrong type. Every view that receives a listener is also kept in a
 * field, so unbind can detach it later. unbind clears the target's view fields and may run only
 * once.
 */
package tap.gocollect.AuthFlow;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tap.gocollect.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; that null value is what marks the bindings as cleared.
   */
  private WelcomeActivity target;

  /**
   * These fields hold each view given a listener, one per clickable id, so unbind can remove the
   * listeners.
   */
  private View view7f0801e4;

  private View view7f0801d9;

  private View view7f0801da;

  private View view7f0801db;

  private View view7f0801dc;

  private View view7f0801dd;

  private View view7f0801de;

  private View view7f080069;

  public WelcomeActivity_ViewBinding(WelcomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    View view;
    target.frontImage = Utils.findRequiredViewAsType(source, R.id.frontImage, "field 'frontImage'", ImageView.class);
    target.welcomeScreensView = Utils.findRequiredViewAsType(source, R.id.vpWelcomeScreens, "field 'welcomeScreensView'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.languagePanel, "field 'languagePanel' and method 'onLanguageClicked'");
    target.languagePanel = view;
    view7f0801e4 = view;
    // DebouncingOnClickListener drops rapid repeat clicks before they reach onLanguageClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLanguageClicked();
      }
    });
    target.tvLanguage = Utils.findRequiredViewAsType(source, R.id.tvLanguage, "field 'tvLanguage'", TextView.class);
    target.tvStart = Utils.findRequiredViewAsType(source, R.id.tvStart, "field 'tvStart'", TextView.class);
    target.countryFlag = Utils.findRequiredViewAsType(source, R.id.ivCountryFlag, "field 'countryFlag'", ImageView.class);
    target.versionRevision = Utils.findRequiredViewAsType(source, R.id.tvVersion, "field 'versionRevision'", TextView.class);
    target.startArrow = Utils.findRequiredViewAsType(source, R.id.startArrow, "field 'startArrow'", ImageView.class);
    // All six dots share one handler that receives the clicked view, so onNavigationDotClick can
    // switch on its id.
    view = Utils.findRequiredView(source, R.id.iv_page1, "method 'onNavigationDotClick'");
    view7f0801d9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationDotClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_page2, "method 'onNavigationDotClick'");
    view7f0801da = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationDotClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_page3, "method 'onNavigationDotClick'");
    view7f0801db = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationDotClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_page4, "method 'onNavigationDotClick'");
    view7f0801dc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationDotClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_page5, "method 'onNavigationDotClick'");
    view7f0801dd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationDotClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_page6, "method 'onNavigationDotClick'");
    view7f0801de = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationDotClick(p0);
      }
    });
    // bStart gets both a click listener and a touch listener. Because buttonsTouched consumes
    // every touch, taps reach startClicked through the touch path.
    view = Utils.findRequiredView(source, R.id.bStart, "method 'startClicked' and method 'buttonsTouched'");
    view7f080069 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startClicked();
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // castParam checks that the touched view is a LinearLayout, as buttonsTouched expects, and
        // throws if it is not.
        return target.buttonsTouched(Utils.castParam(p0, "onTouch", 0, "buttonsTouched", 0, LinearLayout.class), p1);
      }
    });
    // The list holds iv_page1 to iv_page6 in that order, matching pager positions 0 to 5.
    target.dots = Utils.listFilteringNull(Utils.<ImageView>findRequiredViewAsType(source, R.id.iv_page1, "field 'dots'", ImageView.class), Utils.<ImageView>findRequiredViewAsType(source, R.id.iv_page2, "field 'dots'", ImageView.class), Utils.<ImageView>findRequiredViewAsType(source, R.id.iv_page3, "field 'dots'", ImageView.class), Utils.<ImageView>findRequiredViewAsType(source, R.id.iv_page4, "field 'dots'", ImageView.class), Utils.<ImageView>findRequiredViewAsType(source, R.id.iv_page5, "field 'dots'", ImageView.class), Utils.<ImageView>findRequiredViewAsType(source, R.id.iv_page6, "field 'dots'", ImageView.class));
    // The dot drawable is loaded from the root view's context.
    target.dot = ContextCompat.getDrawable(source.getContext(), R.drawable.dot);
  }

  @Override
  public void unbind() {
    WelcomeActivity target = this.target;
    // A second unbind throws here rather than clearing the bindings again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frontImage = null;
    target.welcomeScreensView = null;
    target.languagePanel = null;
    target.tvLanguage = null;
    target.tvStart = null;
    target.countryFlag = null;
    target.versionRevision = null;
    target.startArrow = null;
    target.dots = null;

    // Removes the listeners set in the constructor; bStart also loses its touch listener.
    view7f0801e4.setOnClickListener(null);
    view7f0801e4 = null;
    view7f0801d9.setOnClickListener(null);
    view7f0801d9 = null;
    view7f0801da.setOnClickListener(null);
    view7f0801da = null;
    view7f0801db.setOnClickListener(null);
    view7f0801db = null;
    view7f0801dc.setOnClickListener(null);
    view7f0801dc = null;
    view7f0801dd.setOnClickListener(null);
    view7f0801dd = null;
    view7f0801de.setOnClickListener(null);
    view7f0801de = null;
    view7f080069.setOnClickListener(null);
    view7f080069.setOnTouchListener(null);
    view7f080069 = null;
  }
}

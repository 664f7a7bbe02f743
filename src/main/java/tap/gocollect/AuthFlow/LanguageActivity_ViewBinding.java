/*
 * Wires a LanguageActivity to its layout. The constructor looks up the required language ListView
 * and stores it in the activity's lvLanguages field. It also installs an item-click listener that
 * forwards the clicked row position to countrySelected. unbind undoes both steps, and it can run
 * only once per binding.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.gocollect.R;

public class LanguageActivity_ViewBinding implements Unbinder {
  private LanguageActivity target;

  /**
   * Holds the list view so that unbind can still remove the click listener after the activity's
   * own field has been nulled.
   */
  private View view7f08020a;

  public LanguageActivity_ViewBinding(LanguageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LanguageActivity_ViewBinding(final LanguageActivity target, View source) {
    this.target = target;

    View view;
    target.lvLanguages = Utils.castView(view = Utils.findRequiredView(source, R.id.lvLanguages, "field 'lvLanguages' and method 'countrySelected'"), R.id.lvLanguages, "field 'lvLanguages'", ListView.class);
    view7f08020a = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.countrySelected(p2);
      }
    });
  }

  @Override
  public void unbind() {
    LanguageActivity target = this.target;
    // A null target means unbind already ran, so a second call throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvLanguages = null;

    ((AdapterView<?>) view7f08020a).setOnItemClickListener(null);
    view7f08020a = null;
  }
}

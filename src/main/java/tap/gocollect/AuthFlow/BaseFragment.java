/*
 * Base for the app's fragments. onCreateView inflates the layout from resource() and binds it, or
 * returns no view for DUMMY_FRAGMENT_RESOURCE, then calls onInit with the new view. Each resume
 * registers the fragment when it has a view, then calls onSetup and setupLocalization. Destroying
 * the view marks it dead, unbinds and calls onTerminate, and hide and show changes go to onHide
 * and onShow. Starting an activity for a result adds a slide-from-top transition to the host
 * activity.
 */
package tap.gocollect.AuthFlow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import tap.gocollect.Helpers.D;
import tap.gocollect.R;

public abstract class BaseFragment extends Fragment implements ViewAvailabilityCallback {

    private Unbinder unbinder;
    public static final int DUMMY_FRAGMENT_RESOURCE = -1;
    private boolean isViewAlive;

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dummy fragment gets no view, keeps a null unbinder and isViewAlive stays false.
        if (this.resource() == DUMMY_FRAGMENT_RESOURCE)
            return null;

        View view = inflater.inflate(this.resource(), container, false);
        unbinder = ButterKnife.bind(this, view);
        isViewAlive = true;

        onInit(view);
        return view;
    }

    protected abstract int resource();

    /**
     *
     * @param view instance of the returned inflater view.
     */
    protected void onInit(View view) {
    }

    @Override
    final public void onResume() {
        super.onResume();
        // A dummy fragment has no view, so it never becomes the current fragment.
        if (getView() != null)
            // ignore dummy fragments.
            D.setCurrentFragment(this);
        onSetup();
        setupLocalization();
    }

    protected void onSetup() {
    }

    protected abstract void setupLocalization();

    @Override
    final public void onDestroyView() {
        super.onDestroyView();
        isViewAlive = false;
        // The unbinder is null when no view was inflated.
        if (unbinder != null) {
            unbinder.unbind();
        }
        onTerminate();
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            onShow();
        else
            onHide();
    }

    protected void onTerminate() {
    }

    protected void onHide() {
    }

    protected void onShow() {
    }

    @Override
    final public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // The transition is applied through the host activity.
        getActivity().overridePendingTransition(R.anim.slide_in_top, android.R.anim.fade_out);
    }

    final public void startActivityForResult(Class cls, int requestCode) {
        // Goes through the Intent overload so the same transition is applied.
        startActivityForResult(new Intent(getActivity(), cls), requestCode);
    }

    final public BaseActivity getParentActivity() {
        // The cast throws ClassCastException if the host does not extend BaseActivity.
        return ((BaseActivity) getActivity());
    }

    @Override
    final public boolean isViewAlive(){
        return isViewAlive;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    @Override
    public <T> void saveDataIfViewIsDead(T data){
    }
}

/*
 * Shows a full-screen loading overlay with an optional status line. Intent extras supply the
 * status text and choose a white or fully transparent background. Each instance is kept in the
 * public static selfs list from init until stop, which lets outside code find shown instances and
 * call setStatus, which switches to the UI thread. Back presses are ignored until needHide is set,
 * which happens in the timed closure.
 */
package tap.gocollect.AuthFlow;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;

import gotap.com.tapglkitandroid.gl.Views.TapLoadingView;

import java.util.ArrayList;

import tap.gocollect.Helpers.ScreenUtils;
import tap.gocollect.Helpers.lo;
import tap.gocollect.R;

public class LoadingActivity extends BaseActivity
{
    /**
     * Entries are added in init and removed in stop. The delayed closure checks membership, so it
     * does nothing for an instance that has already stopped.
     */
    public static ArrayList<LoadingActivity> selfs = new ArrayList<>();
    public static String STATUS_FIELD = "loading_status";
    public static String WHITE_FIELD = "white_field";
    public static String TRANSPARENT_BACKGROUND = "transparent_background";
    @BindView(R.id.loading)
    TapLoadingView loadingView;
    @BindView(R.id.tvStatus)
    TextView tvStatus;
    @BindView(R.id.background)
    ImageView background;
    /**
     * Gates onBackPressed: while this is false, the back key does nothing and the overlay stays
     * up.
     */
    public boolean needHide = false;
    @Override
    protected int resource() {
        return R.layout.activity_loading;
    }

    @Override
    void init() {
        lo.g("Started loading activity, this: " + this + ", hash: " + hashCode());
        ScreenUtils.setTranslucentStatusBar(this);
        getSupportActionBar().hide();
        selfs.add(this);

        String status = getIntent().getStringExtra(STATUS_FIELD);
        boolean whiteBackground = getIntent().getBooleanExtra(WHITE_FIELD, false);
        boolean transparentBackground = getIntent().getBooleanExtra(TRANSPARENT_BACKGROUND, false);
        if (status != null) {
            tvStatus.setText(status);
        }
        // A transparent background takes precedence over the white flag. Only the opaque path
        // tints the spinner with loadingindicatorcolor and paints either white or trans_dark
        // behind it.
        if (transparentBackground) {
            loadingView.useCustomColor = false;
            background.setBackgroundColor(Color.TRANSPARENT);
        } else {
            loadingView.useCustomColor = true;
            loadingView.color = ResourcesCompat.getColor(getResources(), R.color.loadingindicatorcolor, null);
            background.setBackgroundColor(ResourcesCompat.getColor(getResources(), whiteBackground ? android.R.color.white : R.color.trans_dark, null));
        }

        loadingView.start();
        scheduleClosure();
    }

    // Closes the loading screen automatically after 90 seconds if it is still shown
    private void scheduleClosure() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selfs.contains(LoadingActivity.this)) {
                    needHide = true;
                    onBackPressed();
                }
            }
        }, 90000);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Whatever animations callers pass, this activity always swaps in its own loading enter
        // and exit animations.
        super.overridePendingTransition(R.anim.modal_loading_appearence, R.anim.modal_loading_disappearence);
    }

    @Override
    public void onBackPressed() {
        if (needHide) {
            super.onBackPressed();
        }
    }

    @Override
    public void setupLocalization() {

    }

    @Override
    void stop() {
        loadingView.setForceStop(true);
        selfs.remove(this);
    }

    public void setStatus(final String status){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(status);
            }
        });
    }
}

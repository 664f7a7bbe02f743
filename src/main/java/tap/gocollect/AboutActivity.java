/*
 * Shows an About screen with a header sized from the display height, localized about text, a
 * version label and a play button that starts video streaming. The annotated fields are filled by
 * the binding class, so they are usable only between binding and unbinding.
 */
package tap.gocollect;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import tap.gocollect.AuthFlow.BaseActivity;
import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.L;
import tap.gocollect.Helpers.YoutubeVideoHelper;

public class AboutActivity extends BaseActivity {

    @BindView(R.id.navigationHeader)
    FrameLayout aboutHeader;

    @BindView(R.id.aboutText)
    TextView aboutTextLabel;

    @BindView(R.id.tvVersion)
    TextView versionLabel;


    @Override
    public void setupLocalization() {
        Localization localization = Localization.getInstance();

        // The about text is the localized L.about_text entry, wrapped in a span that applies the
        // light Helvetica font.
        aboutTextLabel.setText(FontHelper.getInstance().getSpannableString(L.about_text.toString(), FontHelper.Fonts.helvetica_light));

        // The prefix follows the layout direction, the right-to-left prefix when localization is
        // RTL and "Version " otherwise, always followed by the same fixed number.
        String value = (localization.isRTL() ? "إصدار ": "Version ") + "1.6.6";
        versionLabel.setText(value);

        FontHelper.getInstance().bind(aboutTextLabel);
        FontHelper.getInstance().bind(versionLabel);
    }

    @Override
    protected int resource() {
        return R.layout.fragment_aboutus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // aboutHeader must already be bound when super.onCreate returns, because
        // refreshHeaderImage reads its layout params.
        super.onCreate(savedInstanceState);
        // Hides the action bar only when one exists, so a theme without it does not fail here.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        refreshHeaderImage();
    }

    private void refreshHeaderImage() {
        Display dd = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        dd.getSize(size);
        int screenHeight = size.y;

        ViewGroup.LayoutParams params = aboutHeader.getLayoutParams();
        // Integer division on the display height: a 1920 px tall display gives 640 + 35 = 675 px.
        params.height = (screenHeight / 3) + 35;
        aboutHeader.setLayoutParams(params);
    }


    @OnClick(R.id.playBut)
    void play()
    {
        YoutubeVideoHelper.startVideoStreaming(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

package tap.gocollect;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when the bills page can't load for want of a connection. "Try again" closes it once the
 * device is back online, so the screen underneath loads its page again.
 */
public class NoInternetActivity extends AppCompatActivity {

    protected String currentLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.no_internet_activity);
        currentLanguage = getIntent().getStringExtra("lang");
        ((TextView) findViewById(R.id.noInternetTextView)).setText(NetworkUtil.getLocalisedString(currentLanguage, "Internet_connection_is_required_while_using_this_app__Please_check_the_internet_connection_on_your_device", this));
        ((Button) findViewById(R.id.noInternetRetryButton)).setText(NetworkUtil.getLocalisedString(currentLanguage, "retry", this));
    }

    public void retryClicked(View v) {
        if (NetworkUtil.getConnectivityStatus(this)) {
            finish();
            overridePendingTransition(0, R.anim.slide_down_info);
        } else {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", this), this);
        }
    }
}

/*
 * Shows which part of the profile is missing and offers to complete it now or later. The message
 * is chosen from boolean extras in the order bank, then civil, with business as the default.
 * Complete opens MainSettingsActivity with the language and the section key and then finishes.
 * Later only finishes with a slide-down.
 */
package tap.gocollect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells the merchant which part of the profile (bank, civil/contact or business info) is still
 * missing, and leads to that settings section (missingSectionKey) or lets it wait till later.
 */
public class MissingInfoActivity extends AppCompatActivity {

    protected String currentLanguage;
    private String missingSectionKey;
    private boolean fromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.missing_info_activity);
        // The language is read directly from the collectPreferences store and defaults to en.
        currentLanguage = getSharedPreferences("collectPreferences", MODE_PRIVATE).getString("lang", "en");
        Intent intent = getIntent();
        missingSectionKey = intent.getStringExtra("missingSectionKey");
        fromSettings = intent.getBooleanExtra("fromSettings", false);
        // Business info is the fallback, and when both the bank and civil flags are set, bank
        // wins.
        String messageKey = "missingBusinessInfo";
        if (intent.getBooleanExtra("missingBankInfo", false)) {
            messageKey = "missingBankInfo";
        } else if (intent.getBooleanExtra("missingCivilInfo", false)) {
            messageKey = "missingCivilInfo";
        }
        ((TextView) findViewById(R.id.missingInfoTextView)).setText(NetworkUtil.getLocalisedString(currentLanguage, messageKey, this));
        ((Button) findViewById(R.id.missingInfoCompleteButton)).setText(NetworkUtil.getLocalisedString(currentLanguage, "missingInfoComplete", this));
        ((Button) findViewById(R.id.missingInfoLaterButton)).setText(NetworkUtil.getLocalisedString(currentLanguage, "missingInfoLater", this));
    }

    public void completeClicked(View v) {
        Intent intent = new Intent(this, MainSettingsActivity.class);
        intent.putExtra("lang", currentLanguage);
        // Never passes null, since an absent key becomes an empty string.
        intent.putExtra("missingSectionKey", missingSectionKey == null ? "" : missingSectionKey);
        // Without fromSettings, a fresh settings screen is stacked on top of whatever opened this
        // one.
        if (fromSettings) {
            // The settings screen underneath is reopened with the section to show.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        // Finishing right away takes this prompt off the back stack, so Back from settings does
        // not return to it.
        finish();
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }

    public void laterClicked(View v) {
        finish();
        overridePendingTransition(0, R.anim.slide_down_info);
    }
}

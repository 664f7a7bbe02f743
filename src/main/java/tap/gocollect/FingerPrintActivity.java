/*
 * Shows a lock screen that returns to its caller only after a fingerprint match or a logout tap.
 * onCreate applies the language stored in "collectPreferences" and sets the localized texts. It
 * shows a stored profile image if one can be read, and picks an Arabic or Latin typeface. onStart
 * checks for sensor hardware and enrolled fingerprints before starting the helper's
 * authentication. A match finishes with RESULT_OK and extra "res"="done", the logout button
 * finishes with RESULT_CANCELED and "res"="logout", and the back key is ignored.
 */
package tap.gocollect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

public class FingerPrintActivity extends AppCompatActivity implements FingerPrintAuthCallback {
    private FingerPrintAuthHelper mFingerPrintAuthHelper;
    protected String currentLanguage;
    private FingerprintManagerCompat mFingerprintManager;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requestWindowFeature is rejected once content
        // has been added to the window.
        makeTheAppFullScreen();
        SharedPreferences prefs = this.getSharedPreferences("collectPreferences",Context.MODE_PRIVATE);
        // With no stored language the value is "nill", which becomes an unknown Locale and, not
        // being "ar", takes the Latin branch below.
        currentLanguage = prefs.getString("lang","nill");
        setContentView(R.layout.finger_print_activity);
        // Changing the default locale and resource configuration affects resources looked up after
        // this point; the two texts below are instead fetched explicitly for currentLanguage
        // through NetworkUtil.
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        TextView mTextView =  findViewById(R.id.fingerPrintTextView);
        mTextView.setText(NetworkUtil.getLocalisedString(currentLanguage,"fingerPrintDescriptionTextView",this));

        Button mButton =  findViewById(R.id.fingerPrintLogOutButton);
        mButton.setText(NetworkUtil.getLocalisedString(currentLanguage,"billOptionLogoutConfirmationTitle",this));

        profileImageView =   findViewById(R.id.profileImageView);
        // Hidden by default and made visible only after the stored image has been opened and
        // decoded.
        profileImageView.setVisibility(View.GONE);

        // Requires both that the key exists and that its value is non-null before building a path
        // from it.
        if (prefs.contains("profileImageDir") && (prefs.getString("profileImageDir",null)!=null)) {
            try {
                // The image is always "profile.jpg" inside the stored directory; a missing file
                // throws FileNotFoundException, an IOException, so the view simply stays hidden.
                File f = new File(prefs.getString("profileImageDir",""), "profile.jpg");
                FileInputStream in = new FileInputStream(f);
                Bitmap b = BitmapFactory.decodeStream(in);
                in.close();
                profileImageView.setImageBitmap(b);
                profileImageView.setVisibility(View.VISIBLE);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        Typeface myTypeface;
        // "ar" selects the Arabic font and hides the English logout image; every other value,
        // including "nill", hides the Arabic one instead.
        if(currentLanguage.equals("ar")) {
            myTypeface = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
            findViewById(R.id.logoutImageEn).setVisibility(View.GONE);
        }else{
            myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
            findViewById(R.id.logoutImageAr).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.fingerPrintTextView)).setTypeface(myTypeface);
        ((Button) findViewById(R.id.fingerPrintLogOutButton)).setTypeface(myTypeface);
    }

    /**
     * Assigned in onCreate and used only there.
     */
    private ImageView profileImageView;

    @Override
    protected void onStart() {
        super.onStart();
        // Re-created on every onStart, so authentication is started again each time the screen
        // becomes visible.
        mFingerprintManager = FingerprintManagerCompat.from(this);

        // Without a sensor nothing is shown, and the logout button is the only way off this
        // screen.
        if (mFingerprintManager.isHardwareDetected()) {
            if (mFingerprintManager.hasEnrolledFingerprints()) {
                // The activity is passed both as the Context and as the callback that receives the
                // results below.
                mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this, this);
                mFingerPrintAuthHelper.startAuth();
            } else {
                // No fingerprints are enrolled.
                Toast.makeText(this,
                        "Please register at least one fingerprints in Settings first.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public void logOutClicked(View view){
        // Reuses the launching intent with "res"="logout", so the caller can tell a logout from a
        // successful unlock by result code and extra.
        setResult(Activity.RESULT_CANCELED,getIntent().putExtra("res","logout"));
        finish();
        // Called after finish: no enter animation (0) for the screen revealed underneath, and this
        // one slides down.
        overridePendingTransition( 0, R.anim.slide_down_info);
    }

    /**
     * Left empty because onStart already checks for the sensor and for enrolled fingerprints
     * before starting the helper.
     */
    @Override
    public void onNoFingerPrintHardwareFound() {
    }

    @Override
    public void onNoFingerPrintRegistered() {
    }

    @Override
    public void onBelowMarshmallow() {
    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        setResult(Activity.RESULT_OK, getIntent().putExtra("res","done"));
        finish();
        overridePendingTransition( 0, R.anim.slide_down_info);
    }

    @Override
    public void onAuthFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onBackPressed() {

    }
    private void makeTheAppFullScreen() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
    }
}

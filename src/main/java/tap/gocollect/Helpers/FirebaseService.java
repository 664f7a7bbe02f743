package tap.gocollect.Helpers;

import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {

        // Stores the token fetched from FirebaseInstanceId under "PUSHTOKEN", not the parameter s.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("PUSHTOKEN", FirebaseInstanceId.getInstance().getToken()).apply();
        lo.g("PUSHTOKENPUSHTOKENPUSHTOKEN:   updated");
        super.onNewToken(s);
    }
}

package tap.gocollect.Helpers;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {

        // Stores the token fetched from FirebaseInstanceId under "FCMToken", where registerDevice reads it.
        getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).edit().putString("FCMToken", FirebaseInstanceId.getInstance().getToken()).apply();
        lo.g("PUSHTOKENPUSHTOKENPUSHTOKEN:   updated");
        super.onNewToken(s);
    }
}

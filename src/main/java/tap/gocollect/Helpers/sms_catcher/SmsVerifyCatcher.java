package tap.gocollect.Helpers.sms_catcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * While started, hands the text of every incoming SMS to the listener, which reads the code from it.
 */
public class SmsVerifyCatcher {

    private final Activity activity;
    private final OnSmsCatchListener<String> listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder text = new StringBuilder();
            for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                text.append(message.getMessageBody());
            }
            listener.onSmsCatch(text.toString());
        }
    };

    public SmsVerifyCatcher(Activity activity, OnSmsCatchListener<String> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void onStart() {
        activity.registerReceiver(receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    public void onStop() {
        activity.unregisterReceiver(receiver);
    }

    /** The receiver is already registered; a newly granted SMS permission lets it receive. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

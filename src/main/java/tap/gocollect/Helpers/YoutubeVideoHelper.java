package tap.gocollect.Helpers;

import android.app.Activity;
import android.content.Intent;

import tap.gocollect.AuthFlow.VideoActivity;

/**
 * Plays the intro video (D.video_url_en) in the app's own VideoActivity.
 */
public class YoutubeVideoHelper {

    public static void startVideoStreaming(Activity activity) {
        activity.startActivity(new Intent(activity, VideoActivity.class));
    }
}

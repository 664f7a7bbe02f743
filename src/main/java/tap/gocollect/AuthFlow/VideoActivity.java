/*
 * Plays the video at D.video_url_en in a VideoView with a standard MediaController. The action bar
 * is hidden, and playback starts as soon as init runs.
 */
package tap.gocollect.AuthFlow;

import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;

import tap.gocollect.Helpers.D;
import tap.gocollect.R;

public class VideoActivity extends BaseActivity {

    @BindView(R.id.videoView)
    VideoView video;

    @Override
    protected int resource() {
        return R.layout.activity_video;
    }

    @Override
    public void setupLocalization() {
    }

    @Override
    void init() {
        super.init();

        ActionBar action = getSupportActionBar();
        if (action != null) {
            action.hide();
        }
        MediaController mediaController = new MediaController(this);
        video.setMediaController(mediaController);
        // The path comes from the static field D.video_url_en, so it must be set before init runs.
        video.setVideoPath(D.video_url_en);
        video.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}

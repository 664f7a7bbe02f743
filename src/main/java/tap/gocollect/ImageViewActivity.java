/*
 * Shows one remote image full screen. The URL comes from the "imageURL" intent extra. A loading
 * overlay stays opaque while AltexImageDownloader fetches the bitmap, and it is made transparent
 * when the download completes or fails.
 */
package tap.gocollect;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.artjimlop.altex.AltexImageDownloader;

public class ImageViewActivity extends AppCompatActivity {

    private String imageURL;
    protected RelativeLayout loadingView;
    private ImageView imageView;
    protected ProgressBar loadingBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        makeTheAppFullScreen();
        imageURL = getIntent().getStringExtra("imageURL");
        setContentView(R.layout.view_image_activity);
        loadingBar = findViewById(R.id.loadingBar);
        // Tints the spinner by multiplying its drawable with a fixed red.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        loadingView = findViewById(R.id.loadingView);
        // The overlay is shown and hidden through alpha rather than visibility; it starts fully
        // opaque.
        loadingView.setAlpha(1.0f);
        imageView = findViewById(R.id.imageView);
        AltexImageDownloader mAltexImageDownloader = new AltexImageDownloader(new AltexImageDownloader.OnImageLoaderListener() {
            @Override public void onError(AltexImageDownloader.ImageError error) {
                // On failure the overlay is cleared and the image view stays empty.
                loadingView.setAlpha(0.0f);
            }

            @Override public void onProgressChange(int percent) {

            }

            @Override public void onComplete(Bitmap result) {
                loadingView.setAlpha(0.0f);
                imageView.setImageBitmap(result);
            }
        });
        try {
            // Any exception raised while starting the download is only logged, so the overlay
            // stays opaque.
            mAltexImageDownloader.download(imageURL,false);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void makeTheAppFullScreen() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
    }
}

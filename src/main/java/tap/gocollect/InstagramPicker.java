/*
 * Lets the user pick one image from their Instagram media through the Graph API. onCreate reads
 * the access token from the "tokenaccess" extra, sets up an empty grid and calls loadImages.
 * loadImages fetches a page of /me/media, keeps only IMAGE items in itemsArray and hands the whole
 * accumulated list to the adapter. Paging uses the maxID cursor and the loadMore flag; the adapter
 * calls lastImageIsVisible near the end of the grid. A tap downloads the full image, stores it as
 * JPEG bytes in the static bitmapdata, and finishes with RESULT_OK. OkHttp callbacks arrive off
 * the main thread, so UI work is posted with runOnUiThread.
 */
package tap.gocollect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.artjimlop.altex.AltexImageDownloader;

import io.intercom.okhttp3.Call;
import io.intercom.okhttp3.Callback;
import io.intercom.okhttp3.OkHttpClient;
import io.intercom.okhttp3.Request;
import io.intercom.okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramPicker extends AppCompatActivity {

    private String currentLanguage;
    private GridView myGrid;
    private InstagramCustomAdapter itemsAdapter;
    /**
     * Accumulates IMAGE items from every page loaded so far and is never cleared, so each page is
     * appended to the earlier ones.
     */
    private JSONArray itemsArray =  new JSONArray();
    /**
     * "0" marks the first page, for which no "after" parameter is sent; afterwards it holds the
     * last page's "after" cursor.
     */
    private String maxID = "0";
    protected RelativeLayout loadingView;
    protected ProgressBar loadingBar;
    private String token;

    /**
     * Static so the caller can read the chosen image's bytes after this activity finishes; the
     * result intent itself carries no data.
     */
    public static byte[] bitmapdata;
    /**
     * True only while the last response advertised a next page and no further request has been
     * started for it.
     */
    private boolean loadMore;
    /**
     * Filled from the top-level "code" of a failed media response; onCreate reads it only in the
     * branch where token is null.
     */
    public int errorCode;
    String refreshaccessToken=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        makeTheAppFullScreen();
        setContentView(R.layout.instagram_picker);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        SharedPreferences prefs = this.getSharedPreferences("collectPreferences",Context.MODE_PRIVATE);
        currentLanguage = prefs.getString("lang","en");
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // Bundle.getString returns the given default "" when the extra is absent.
        token = getIntent().getExtras().getString("tokenaccess", "");
        initUI();
        if (token != null) {
            loadImages();
        }
        else {
            if (errorCode != 0) {
                // Only error code 190 leads to a token refresh; other codes do nothing here.
                if (errorCode == 190)
                    refreshToken();
            }
        }
    }

    private void refreshToken() {
        // The host can be overridden with the "instagramGraphHost" system property. The current
        // token is appended to the query string as is.
        String url = System.getProperty("instagramGraphHost", "https://graph.instagram.com") + "/refresh_access_token?grant_type=ig_refresh_token&access_token="+token;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .header("Content-Type", "application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("response on failure" + e.getLocalizedMessage());
                hideLoader();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls back on a background thread: the body is buffered here, off the main
                // thread, and then read from memory and the UI touched on the main thread.
                response.body().source().request(Long.MAX_VALUE);
                InstagramPicker.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts empty so that, if parsing fails, the lookups below throw
                        // JSONException and are logged instead of working on stale data.
                        JSONObject responseData = new JSONObject();
                        try {
                            responseData = new JSONObject(response.body().string());
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                        // On an error status, the text at "error"."message" is shown in a toast
                        // and InnerSettingsActivity is opened, and the return skips the token
                        // update. If those fields are missing, execution falls through to the
                        // success path.
                        if (!response.isSuccessful()) {
                            try {
                                JSONObject errormessage = responseData.getJSONObject("error");
                                System.out.println("errormessage is" + errormessage);
                                String mMessage = errormessage.getString("message");
                                Toast.makeText(InstagramPicker.this, mMessage, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(InstagramPicker.this, InnerSettingsActivity.class);
                                InstagramPicker.this.startActivity(intent);
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        hideLoader();
                        try {
                            // The refreshed token replaces token for later requests; no new media
                            // load is started here.
                            refreshaccessToken = responseData.getString("access_token");
                            token = refreshaccessToken;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
    private void initUI() {
        myGrid = findViewById(R.id.gridview);
        loadingBar = findViewById(R.id.loadingBar);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        loadingView = findViewById(R.id.loadingView);
        // The overlay starts transparent; showLoader fades it in when the first request begins.
        loadingView.setAlpha(0.0f);
        // An empty array keeps the grid blank until the first page arrives.
        itemsAdapter = new InstagramCustomAdapter(this,new JSONObject[0],currentLanguage);
        myGrid.setAdapter(itemsAdapter);
    }
    private void hideLoader(){
        // The Handler is bound to the calling thread's looper, so a zero delay just queues the
        // fade as that thread's next message.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation mAnimation = new AlphaAnimation(1.0f, 0.0f);
                // Forced opaque first so the fade always starts from fully visible, whatever alpha
                // the overlay had.
                loadingView.setAlpha(1.0f);
                mAnimation.setDuration(250);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // AlphaAnimation does not change the view's own alpha, so it is set to 0
                        // here or the overlay would reappear when the animation ends.
                        loadingView.setAlpha(0.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                loadingView.startAnimation(mAnimation);
            }
        }, 0);
    }

    private void showLoader(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation mAnimation = new AlphaAnimation(0.0f, 1.0f);
                // Mirrors hideLoader: starts from transparent, and onAnimationEnd fixes the alpha
                // at 1 so the overlay stays visible after the fade-in.
                loadingView.setAlpha(0.0f);
                mAnimation.setDuration(250);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation){
                        loadingView.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                loadingView.startAnimation(mAnimation);
            }
        }, 0);
    }

    private void loadImages() {
        showLoader();
        // Requests only id, caption, media_type and media_url for each item, after the first page
        // from the paging cursor maxID.
        String url = System.getProperty("instagramGraphHost", "https://graph.instagram.com") + "/me/media?fields=id,caption,media_type,media_url&access_token="+token + (maxID.equals("0") ? "" : "&after=" + maxID);
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .header("Content-Type", "application/json")
                .build();
        // Asynchronous: loadImages returns at once, and the grid is updated later from the
        // callback.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("response on failure" + e.getLocalizedMessage());
                hideLoader();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is buffered here, off the main thread, so the UI thread reads it
                // from memory.
                response.body().source().request(Long.MAX_VALUE);
                InstagramPicker.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoader();
                        JSONObject responseData = new JSONObject();
                        // Defaults to "" so the "error" check below still works when the body
                        // could not be read.
                        String responsefromserver = "";
                        try {
                            responsefromserver = response.body().string();
                            System.out.println("Instagram picker response : "+responsefromserver);
                            responseData = new JSONObject(responsefromserver);
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                        System.out.println("response on load image" + responseData);
                        if (!response.isSuccessful()) {
                            hideLoader();
                            // The code is read from the top level of the body; if it is absent
                            // there, the JSONException is logged and errorCode keeps its earlier
                            // value.
                            if (responsefromserver.contains("error")) {
                                try {
                                    errorCode = responseData.getInt("code");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        JSONArray  mediaArray = null;
                        try {
                            // A body without "data", such as an error response, throws here,
                            // skipping the paging check and leaving mediaArray null, which turns
                            // paging off below.
                            mediaArray = responseData.getJSONArray("data");
                            if(mediaArray!=null) {
                                for (int aIndex = 0; aIndex < mediaArray.length(); aIndex++) {
                                    JSONObject postval = mediaArray.getJSONObject(aIndex);
                                    System.out.println("media val"+ mediaArray+" post val"+postval);
                                    // Only IMAGE items are kept; for example, a page of 25 entries
                                    // with 3 videos adds 22. An entry without "media_type" throws,
                                    // which also skips the paging check for this page.
                                    if (postval.getString("media_type").equals("IMAGE")) {
                                        itemsArray.put(postval);
                                    }
                                }
                            }
                            // A "next" link means more media after the "after" cursor.
                            if (responseData.has("paging") && responseData.getJSONObject("paging").has("next")) {
                                // Stores the "after" cursor that the next loadImages call appends
                                // to its URL.
                                maxID = responseData.getJSONObject("paging").getJSONObject("cursors").getString("after");
                                loadMore = true;
                            }
                            System.out.println("image array size"+ itemsArray.length());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty or missing page ends paging even if a "next" link was present.
                        if(mediaArray == null || mediaArray.length()==0)
                        {
                            loadMore = false;
                        }
                        // Copies the whole accumulated list, so each changeData shows every page
                        // loaded so far; an entry that fails to convert leaves a null slot.
                        JSONObject[] jsonVal = new JSONObject[itemsArray.length()];
                        for (int i = 0; i < itemsArray.length(); i++) {
                            try {
                                jsonVal[i] = itemsArray.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Locale locale = new Locale(currentLanguage);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        itemsAdapter.changeData(jsonVal);
                    }
                });
            }
        });
    }

    private void makeTheAppFullScreen() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
    }

    public void lastImageIsVisible() {
        // Cleared before the request so that further getView calls for the last cells cannot start
        // parallel fetches; only a response with a next page sets it back to true.
        if(loadMore) {
            loadMore = false;
            loadImages();
        }
    }

    public void itemClicked(String val){
        // The overlay is hidden only when this activity finishes; a failed download leaves it
        // showing.
        showLoader();
        final Context context = this;
        AltexImageDownloader mAltexImageDownloader = new AltexImageDownloader(new AltexImageDownloader.OnImageLoaderListener() {
            @Override public void onError(AltexImageDownloader.ImageError error) {
                // A failed download is only logged, and the activity stays open.
                System.out.println("error code " + error.getLocalizedMessage());
            }

            @Override public void onProgressChange(int percent) {
                System.out.println("percent " + percent);
            }

            @Override public void onComplete(Bitmap result) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Encodes as JPEG at quality 100 and fills bitmapdata before finish, so the
                    // bytes are ready when the caller handles the result.
                    result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bitmapdata = bos.toByteArray();
                    ((InstagramPicker)context).setResult(Activity.RESULT_OK);
                    ((InstagramPicker)context).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Downloads the full media URL the adapter passed in, not the bitmap Glide already shows
        // in the grid cell.
        mAltexImageDownloader.download(val,false);
    }
}

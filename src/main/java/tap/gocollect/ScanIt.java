/*
 * Runs an ID-card capture screen: it shows a camera preview, grabs one preview frame per button
 * press, crops it to the on-screen frame view and checks it locally before uploading it. The
 * "back" extra picks the check: back sides need machine-readable text read by the Tesseract engine
 * set up in initOcrEngine, and front sides need a face in the left half. A frame that passes is
 * JPEG-encoded, wrapped in a JSON body and posted from the main thread to one of two service
 * paths. A valid reply makes the activity finish with the image bytes and the reply JSON as its
 * result. A failed local check, a failed request or an unreadable reply shows a localized toast
 * and puts the overlay, button and thumbnail back to idle.
 */
package tap.gocollect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rensavo.frameview.FrameView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.Helpers.SharedPreferences;
import tap.gocollect.Helpers.lo;

public class ScanIt extends AppCompatActivity {


    /**
     * Camera preview view; it stays null until both permissions are granted, which is why the back
     * and capture handlers check it.
     */
    private CapturePreview cameraView;
    /**
     * True when capturing the back side: it selects the MRZ check, the lower-half upload crop, the
     * expiry check and the first service path, while false selects face detection and the second
     * path.
     */
    private boolean back;
    private ImageView captureImageView;
    protected RelativeLayout loadingView;
    protected ProgressBar loadingBar;
    /**
     * Language code read from preferences in onCreate, default "en"; it drives localized strings
     * and the font choice.
     */
    private String currentLanguage;

    /**
     * Tesseract data root in the app's files dir; the engine expects a tessdata subfolder under it
     * holding eng.traineddata.
     */
    private String datapath;
    private TessBaseAPI mTess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_layout);
        // getExtras() must be non-null, so the activity has to be started with a "back" boolean
        // extra.
        back = getIntent().getExtras().getBoolean("back");
        loadingBar = findViewById(R.id.loadingBar);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        loadingView = findViewById(R.id.loadingView);
        // Overlay and thumbnail are hidden with alpha 0 rather than visibility; the capture and
        // reply handlers switch alpha between 0 and 1.
        loadingView.setAlpha(0);
        captureImageView = findViewById(R.id.captureImageView);
        captureImageView.setAlpha(0);

        String [] PERMISSIONS = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // With both permissions already held the preview is built at once; otherwise it is built
        // in onRequestPermissionsResult under the same request code 1.
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1 );
        }else {
            cameraView = new CapturePreview(this);
            LinearLayout preview = findViewById(R.id.camera_view);
            preview.addView(cameraView, new ActionBar.LayoutParams
                    (ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        }

        // The OCR engine is set up whether or not permissions are held, because detectMRZ needs it
        // on a later capture.
        initOcrEngine();
        android.content.SharedPreferences preferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        currentLanguage = preferences.getString("lang", "en");
        // The saved language becomes the default locale and the resource configuration before the
        // localized button title and font are chosen below.
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        Button captureButtonTitle = findViewById(R.id.captureButtonTitle);
        captureButtonTitle.setText(NetworkUtil.getLocalisedString(currentLanguage, "captureButtonTitle", this));
        Typeface typeface;

        // Arabic gets an Arabic-capable font from assets; every other language code uses the light
        // Helvetica font.
        if (currentLanguage.equals("ar")) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        } else {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
        }
        ((Button) findViewById(R.id.captureButtonTitle)).setTypeface(typeface);

    }

    @Override
    public void onBackPressed() {
        // There is no camera view until the camera permission is granted.
        if (cameraView != null) cameraView.camera.stopPreview();
        finish();
    }

    /**
     * Returns false at the first permission not granted. Below Android M, where permissions come
     * with the install, and also for a null context or array, it returns true without checking.
     */
    public static boolean hasPermissions(Context context, String ... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Returns true when the face detector finds at least one face in the left half of the bitmap,
     * and false when none is found or the detector is not operational. Called from the worker
     * thread in captureClicked.
     */
    public boolean detectFaces(Bitmap myBitmap) {
        // Only the left half of the card is searched for a face
        myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth() /2, myBitmap.getHeight(), null, true);

        // Tracking is off and fast mode is used because each call judges one still frame; the
        // detector is built anew on every call.
        FaceDetector detector = new FaceDetector.Builder(this)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setMode(FaceDetector.FAST_MODE)
                .build();
        SparseArray<Face> faces = new SparseArray<>();
        if(!detector.isOperational()){
            return false;
        }
        else {
            Frame frame = new Frame.Builder().setBitmap(myBitmap).build();
            faces = detector.detect(frame);
            detector.release();
            if(faces.size() > 0){
                return true;
            }else return false;
        }
    }

    /**
     * Makes sure eng.traineddata sits in the files dir, copying it from assets when absent, then
     * starts an English Tesseract instance that treats the image as one block of text. Must run
     * before detectMRZ, which uses mTess.
     */
    public void initOcrEngine() {
        datapath = getFilesDir() + "/tesseract/";
        File dir = new File(datapath + "tessdata/");
        checkFile(dir);
        mTess = new TessBaseAPI();
        // init takes the parent of the tessdata folder, not the folder itself, hence datapath
        // rather than dir.
        mTess.init(datapath, "eng");
        mTess.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);

    }

    /**
     * Runs OCR on the lower half and returns true when the text, with spaces removed, contains
     * "<<" or, ignoring case, "seri". For a 600x401 crop the read starts at y=200 with height
     * 401-200=201, so an odd height keeps the bottom row.
     */
    public boolean detectMRZ(Bitmap myBitmap) {
        // The machine readable zone is searched in the lower half of the card
        Matrix matrix = new Matrix();
        myBitmap = Bitmap.createBitmap(myBitmap, 0,myBitmap.getHeight()/2, myBitmap.getWidth(), myBitmap.getHeight() - myBitmap.getHeight()/2, matrix, true);
        mTess.setImage(myBitmap);
        String text = mTess.getUTF8Text();
        return text.replace(" ", "").contains("<<") || text.replace(" ", "").toLowerCase().contains("seri");
    }


    /**
     * Copies the data when the tessdata dir had to be created, and again when the dir exists but
     * the data file is missing; if mkdirs fails, neither branch copies.
     */
    private void checkFile(File dir) {
        if (!dir.exists() && dir.mkdirs()) {
            copyFiles();
        }
        if (dir.exists()) {
            String datafilepath = datapath + "/tessdata/" + "eng" + ".traineddata";
            File datafile = new File(datafilepath);
            if (!datafile.exists()) {
                copyFiles();
            }
        }
    }

    /**
     * Streams the asset into the files dir in 1 KB chunks until read returns -1; errors are
     * printed and not rethrown.
     */
    private void copyFiles() {
        try {
            String filepath = datapath + "/tessdata/" + "eng" + ".traineddata";
            AssetManager assetManager = getAssets();

            InputStream instream = assetManager.open("tessdata/" + "eng" + ".traineddata");
            OutputStream outstream = new FileOutputStream(filepath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = instream.read(buffer)) != -1) {

                outstream.write(buffer, 0, read);
            }

            outstream.flush();
            outstream.close();
            instream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the bitmap as a JPEG at quality 90 under saved_images, named Image-0.jpg to
     * Image-9999.jpg from nextInt(10000), replacing a file of the same name, then asks the media
     * scanner to index it and logs the outcome.
     */
    private void saveImage(Bitmap finalBitmap, String image_name) {
        // Kept in the app's own storage: other apps can't read the card.
        String root = getFilesDir().toString();
        File myDir = new File(root + "/saved_images");
        myDir.mkdirs();
        int n = 10000;
        Random generator = new Random();
        n = generator.nextInt(n);
        String fname = "Image-"+ n +".jpg";
        File file = new File(myDir, fname);
        if (file.exists ()) file.delete ();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

    }
    /**
     * Handles only request code 1 from onCreate and builds the preview the same way onCreate does
     * once both permissions are held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1){

            String [] PERMISSIONS = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if(hasPermissions(this, PERMISSIONS)) {
                cameraView = new CapturePreview(this);
                LinearLayout preview = findViewById(R.id.camera_view);
                preview.addView(cameraView, new ActionBar.LayoutParams
                        (ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));



            }else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Asked again only while the camera may still be granted; a refusal for good ends the asking.
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1 );
            }
        }
    }
    /**
     * Capture button handler: it returns at once while there is no preview, otherwise it shows the
     * overlay, disables the button, registers a one-shot callback for the next preview frame and
     * schedules takePicture one second later.
     */
    public void captureClicked(final View view) {
        if (cameraView == null) return;
        // takePicture stops the preview, and the frame is taken from the next preview.
        cameraView.camera.startPreview();

        loadingView.setAlpha(1);
        // The button stays disabled until a failure path enables it again or the activity finishes
        // with a result.
        view.setEnabled(false);
        Toast.makeText(this,"Capture it", Toast.LENGTH_SHORT).show();
        // The one-shot callback converts the raw preview frame to a Bitmap by way of a JPEG at
        // quality 50, since YuvImage offers compression but no direct Bitmap.
        cameraView.camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                lo.g("preview");

                Camera.Parameters params = camera.getParameters();
                int w = params.getPreviewSize().width;
                int h = params.getPreviewSize().height;
                int format = params.getPreviewFormat();
                YuvImage image = new YuvImage(data, format, w, h, null);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Rect area = new Rect(0, 0, w, h);
                image.compressToJpeg(area, 50, out);
                byte[] b = out.toByteArray();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                int width=bitmap.getWidth();
                int height=bitmap.getHeight();
                Matrix matrix=new Matrix();
                // Width and height swap under the 90-degree turn, so a 640x480 frame becomes
                // 480x640 before the frame view's screen coordinates are applied.
                matrix.postRotate(90);

                Bitmap rotatedBitmap= Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);


                Matrix resultMatrix=new Matrix();
                // Crop the rotated frame to the area of the on-screen frame view
                FrameView frameView = findViewById(R.id.transLayout);
                // The crop width is clamped to end one pixel inside the bitmap: a frame view at
                // x=40 with width 460 on a 480-wide bitmap gives 40+460 >= 480, so the width
                // becomes 480-40-1 = 439.
                int newWidth = frameView.getWidth();
                if (((int)frameView.getX()) + frameView.getWidth() >= rotatedBitmap.getWidth()) {
                    newWidth =  rotatedBitmap.getWidth() - (int)frameView.getX() - 1;
                }
                // The height takes 100 extra pixels below the frame view and is clamped the same
                // way: y=100 with view height 450 gives 550, and 100+550 >= 640 rows makes it
                // 640-100-1 = 539.
                int newHeight = frameView.getHeight() + 100;
                if (((int)frameView.getY()) + newHeight >= rotatedBitmap.getHeight()) {
                    newHeight =  rotatedBitmap.getHeight() - (int)frameView.getY() - 1;
                }
                // The view's X and Y are used directly as bitmap pixels, and resultMatrix is the
                // identity, so this is a plain crop.
                final Bitmap innerBitmap=Bitmap.createBitmap(rotatedBitmap, (int)frameView.getX(), (int)frameView.getY(), newWidth, newHeight, resultMatrix, true);

                // Shows the crop as a thumbnail while the check below runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        captureImageView.setImageBitmap(innerBitmap);
                        captureImageView.setAlpha(1);
                    }
                });

                // Face detection and OCR run on a new thread off the UI thread; the upload is then
                // handed back to the main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        lo.g("photo");
                        Bitmap myBitmap = innerBitmap;


                        // Back sides need MRZ text and front sides need a face; a failed check
                        // goes to the error toast in the else branch.
                        if ((back && detectMRZ(innerBitmap)) || (!back && detectFaces(innerBitmap))) {
                            byte[] byteArray;
                            // Back sides upload only the lower half, the same half detectMRZ read,
                            // while front sides send the whole crop; both use JPEG quality 60.
                            if (back) {
                                Matrix matrix1=new Matrix();

                                myBitmap = Bitmap.createBitmap(myBitmap, 0,myBitmap.getHeight()/2, myBitmap.getWidth(), myBitmap.getHeight() - myBitmap.getHeight()/2, matrix1, true);
                                ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
                                myBitmap.compress(Bitmap.CompressFormat.JPEG, 60, jpegOut);
                                byteArray = jpegOut.toByteArray();
                            } else {
                                ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
                                myBitmap.compress(Bitmap.CompressFormat.JPEG, 60, jpegOut);
                                byteArray = jpegOut.toByteArray();
                            }

                            // Base64.DEFAULT wraps lines every 76 characters; the result goes into
                            // the JSON body under "photo".
                            String base64Image = Base64.encodeToString(byteArray, Base64.DEFAULT);
                            try {
                                JSONObject jsonParams = new JSONObject();
                                jsonParams.put("photo", base64Image);
                                final StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                                entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));

                                // The client and its response handler are made on the main looper,
                                // so the handler's callbacks arrive there and onFailure can touch
                                // views directly.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AsyncHttpClient client = new AsyncHttpClient();
                                        // The host comes from the scanServiceHost system property
                                        // with a built-in fallback; back captures use
                                        // sampleCall.php and front captures sampleCall2.php.
                                        String url = System.getProperty("scanServiceHost", "https://203.0.113.10") + "/GoogleCloud/sampleCall.php";
                                        if (!back) {

                                            url = System.getProperty("scanServiceHost", "https://203.0.113.10") + "/GoogleCloud/sampleCall2.php";
                                        }
                                        // Each request carries the license code from the app's
                                        // preferences helper in an AppLicenseCode header.
                                        client.addHeader("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
                                        client.post(null, url, entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        saveImage(innerBitmap, "SSSS");
                                                        JSONObject response = null;

                                                        String errorCode = "";
                                                        try {
                                                            // The result image is the full crop at quality 60,
                                                            // even for back sides, whose upload held only the
                                                            // lower half.
                                                            ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
                                                            innerBitmap.compress(Bitmap.CompressFormat.JPEG, 60, jpegOut);
                                                            byte[] myBitmap = jpegOut.toByteArray();
                                                            String responseObj = new String(responseBody, StandardCharsets.UTF_8); // Pass a Charset

                                                            JSONObject jBack = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                                                            response = jBack;
                                                            errorCode = "";
                                                            if (back) {
                                                                // Back replies must carry idexpirydate as
                                                                // dd/MM/yyyy; a missing key throws into the
                                                                // JSONException catch, while an unparsable date is
                                                                // printed and the scan is still accepted.
                                                                String treeDate = jBack.getString("idexpirydate");
                                                                SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
                                                                try {
                                                                    Date firstDate = dtf.parse(treeDate);
                                                                    Date currentDate = new Date();
                                                                    // The parsed date is midnight at the start of the
                                                                    // expiry day, so a card whose expiry day is today is
                                                                    // already rejected.
                                                                    if (currentDate.after(firstDate)) {
                                                                        errorCode = NetworkUtil.getLocalisedString(currentLanguage, "IDExpiryErrorMessage", ScanIt.this);
                                                                        NetworkUtil.showToastMessage(errorCode, ScanIt.this);
                                                                        loadingView.setAlpha(0);
                                                                        view.setEnabled(true);
                                                                        captureImageView.setAlpha(0);
                                                                        return;
                                                                    }
                                                                } catch (ParseException e) {
                                                                    errorCode = "";
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            // Result extras: "bitmap" holds the JPEG bytes and
                                                            // "info" holds the reply JSON as text.
                                                            Intent intent = new Intent();
                                                            intent.putExtra("bitmap", myBitmap);
                                                            intent.putExtra("info", jBack.toString());
                                                            setResult(Activity.RESULT_OK, intent);
                                                            camera.stopPreview();
                                                            cameraView.camera.stopPreview();
                                                            finish();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            // errorCode is still empty here because the expiry
                                                            // branch returns before any exception, so the
                                                            // generic scan error is shown.
                                                            if (errorCode.equals("")) {
                                                                errorCode = NetworkUtil.getLocalisedString(ScanIt.this.currentLanguage, "ScanErrorMessage", ScanIt.this);
                                                            }

                                                            Log.d("dd", String.valueOf(response));
                                                            NetworkUtil.showToastMessage(errorCode, ScanIt.this);
                                                            loadingView.setAlpha(0);
                                                            view.setEnabled(true);
                                                            captureImageView.setAlpha(0);
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {


                                                String responseObj = bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
                                                final String errorCode = NetworkUtil.getLocalisedString(ScanIt.this.currentLanguage, "ScanErrorMessage", ScanIt.this);
                                                NetworkUtil.showToastMessage(errorCode, ScanIt.this);
                                                loadingView.setAlpha(0);
                                                view.setEnabled(true);
                                                captureImageView.setAlpha(0);

                                            }
                                        });
                                    }
                                });



                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else {
                            // A failed local check resets the screen on the UI thread, since this
                            // code runs on the worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final String   errorCode = NetworkUtil.getLocalisedString(ScanIt.this.currentLanguage, "ScanErrorMessage", ScanIt.this);
                                    NetworkUtil.showToastMessage(errorCode, ScanIt.this);
                                    loadingView.setAlpha(0);
                                    view.setEnabled(true);
                                    captureImageView.setAlpha(0);
                                }
                            });
                        }
                    }
                }).start();


            }
        });

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Runs one second after the preview restarts; takePicture gets three null callbacks, so no
        // picture data reaches this class and only the one-shot preview frame is used.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraView.camera.takePicture(null, null, null);
            }
        }, 1000);



    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the native Tesseract instance that initOcrEngine created in onCreate.
        mTess.end();
    }

    private void hideLoading(final View view, final String message) {
        NetworkUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, message, ScanIt.this), ScanIt.this);
                loadingView.setAlpha(0);
                view.setEnabled(true);
                captureImageView.setAlpha(0);
            }
        });
    }


}

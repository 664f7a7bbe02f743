package tap.gocollect;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview for ScanIt. It opens the back camera when created, shows its preview in portrait
 * (frames arrive in the sensor's landscape orientation, so ScanIt rotates them by 90 degrees) and
 * releases the camera when the surface goes away. The preview format stays the camera's default,
 * NV21, which YuvImage reads.
 */
public class CapturePreview extends SurfaceView implements SurfaceHolder.Callback {

    public Camera camera;

    public CapturePreview(Context context) {
        super(context);
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.stopPreview();
        camera.release();
    }
}

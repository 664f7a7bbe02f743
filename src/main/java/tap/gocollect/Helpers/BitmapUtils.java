package tap.gocollect.Helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapUtils {

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A blurred snapshot of the view: drawn at an eighth of its size, then scaled back up.
     */
    public static Bitmap blur(View view) {
        Bitmap snapshot = Bitmap.createBitmap(Math.max(1, view.getWidth() / 8), Math.max(1, view.getHeight() / 8), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        canvas.scale(1f / 8, 1f / 8);
        view.draw(canvas);
        return getResizedBitmap(snapshot, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
    }
}

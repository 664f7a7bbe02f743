/*
 * Stand-in for ImagePicker (com.mvc.imagepicker is not served): opens a chooser of apps that pick an
 * image (request code 234, the one the app's screens wait for) and decodes the picked image from
 * the result.
 */
package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class ImagePicker {
    public static final int PICK_IMAGE_REQUEST_CODE = 234;

    public static void pickImage(Activity activity, String chooserTitle) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, chooserTitle), PICK_IMAGE_REQUEST_CODE);
    }

    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}

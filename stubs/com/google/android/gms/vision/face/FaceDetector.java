/*
 * Stand-in for Google Vision's FaceDetector (play-services-vision is not served). It hands on to
 * OpenCV (org.bytedeco:opencv): the frontal-face Haar cascade that OpenCV's native jar ships runs on
 * the frame's bitmap in grey. It is operational when the cascade loaded.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.RectVector;
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier;

public class FaceDetector {
    public static final int ALL_LANDMARKS = 1;
    public static final int FAST_MODE = 0;

    private CascadeClassifier cascade;

    FaceDetector() {
        try {
            cascade = new CascadeClassifier(Loader.cacheResource(FaceDetector.class, "/org/bytedeco/opencv/"
                    + Loader.getPlatform() + "/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml").getPath());
        } catch (Exception | LinkageError e) {
            cascade = null;
        }
    }

    public boolean isOperational() {
        return cascade != null && !cascade.empty();
    }

    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        Mat image = new Mat(height, width, opencv_core.CV_8UC1);
        image.data().put(grey);
        opencv_imgproc.equalizeHist(image, image);
        RectVector found = new RectVector();
        cascade.detectMultiScale(image, found);
        SparseArray<Face> faces = new SparseArray<>();
        for (int i = 0; i < found.size(); i++) {
            // Faces are keyed by their index in the cascade's result. Google Vision keys each face
            // by its id instead, and its Face carries position and landmarks, which this stub
            // leaves empty.
            faces.put(i, new Face());
        }
        return faces;
    }

    public void release() {
        cascade.close();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * The tracking, landmark and mode settings are all ignored here, whereas Google Vision
         * applies them to the detector it builds.
         */
        public Builder setTrackingEnabled(boolean tracking) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}

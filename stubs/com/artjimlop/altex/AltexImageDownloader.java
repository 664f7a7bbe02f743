/*
 * Stand-in for altex-image-downloader (com.artjimlop.altex is not served): downloads an image over
 * HTTP on a background thread, decodes it and hands the Bitmap, the progress (if asked) or the
 * error to the listener on the main thread.
 */
package com.artjimlop.altex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AltexImageDownloader {
    private final OnImageLoaderListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public AltexImageDownloader(OnImageLoaderListener listener) {
        this.listener = listener;
    }

    public void download(final String imageUrl, final boolean displayProgress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    int length = connection.getContentLength();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, read);
                            if (displayProgress && length > 0) progress(100 * bytes.size() / length);
                        }
                    }
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                    if (bitmap == null) throw new ImageError("Not an image: " + imageUrl);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(bitmap);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e instanceof ImageError ? (ImageError) e : new ImageError(String.valueOf(e)));
                        }
                    });
                }
            }
        }).start();
    }

    private void progress(final int percent) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgressChange(percent);
            }
        });
    }

    public interface OnImageLoaderListener {
        void onError(ImageError error);

        void onProgressChange(int percent);

        void onComplete(Bitmap result);
    }

    public static class ImageError extends Exception {
        public ImageError(String message) {
            super(message);
        }
    }
}

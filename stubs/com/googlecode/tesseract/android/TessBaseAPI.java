/*
 * Stand-in for tess-two's TessBaseAPI (its engine is native for Android only): hands on to Tess4J,
 * which runs the system's Tesseract library (Debian's libtesseract5 and tesseract-ocr-eng). init
 * reads the language data from datapath's tessdata/ when it holds it, else from the system's.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import net.sourceforge.tess4j.Tesseract;

import java.awt.image.BufferedImage;
import java.io.File;

public class TessBaseAPI {
    private final Tesseract tesseract = new Tesseract();
    private BufferedImage image;

    public static class PageSegMode {
        public static final int PSM_SINGLE_BLOCK = 6;
    }

    public boolean init(String datapath, String language) {
        File tessdata = new File(datapath, "tessdata");
        tesseract.setDatapath(new File(tessdata, language + ".traineddata").isFile() ? tessdata.getPath() : null);
        tesseract.setLanguage(language);
        return true;
    }

    public void setPageSegMode(int mode) {
        tesseract.setPageSegMode(mode);
    }

    public void setImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
    }

    public String getUTF8Text() {
        try {
            return tesseract.doOCR(image);
        } catch (Exception e) {
            return "";
        }
    }

    public void end() {
        image = null;
    }
}

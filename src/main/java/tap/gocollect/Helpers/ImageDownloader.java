/*
 * Downloads a list of image URLs with AltexImageDownloader and returns the bitmaps in URL order
 * once all have arrived, or reports failure once on the first error. Results are keyed by index,
 * so completions that arrive out of order still line up with the URL list. startDownload resets
 * all state, so the same instance can be started again.
 */
package tap.gocollect.Helpers;

import android.graphics.Bitmap;

import com.artjimlop.altex.AltexImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageDownloader {

    public interface Callback {
        void imagesLoaded(ArrayList<Bitmap> bitmaps);

        void downloadFailed();
    }

    private ArrayList<String> urls;
    private ArrayList<AltexImageDownloader> downloaders;
    private HashMap<Integer, Bitmap> imagesResult;
    private boolean failed;

    private Callback callback;

    public ImageDownloader(ArrayList<String> urls, Callback callback) {
        this.urls = urls;
        this.callback = callback;
    }

    public void startDownload() {
        failed = false;
        imagesResult = new HashMap<>();
        downloaders = new ArrayList<>();
        // With an empty list no download starts and neither callback is ever called.
        for (int i = 0; i < urls.size() ; i++) {
            downloadImage(i);
        }
    }

    private void downloadImage(final Integer index) {
        if((downloaders != null) && !failed) {
            AltexImageDownloader downloader = new AltexImageDownloader(new AltexImageDownloader.OnImageLoaderListener() {
                @Override
                public void onError(AltexImageDownloader.ImageError imageError) {
                    // Setting failed makes later completions and errors be ignored. Clearing
                    // downloaders stops further downloads from starting.
                    if (failed)
                        return;
                    failed = true;
                    downloaders = null;
                    callback.downloadFailed();
                }

                @Override
                public void onProgressChange(int i) {

                }

                @Override
                public void onComplete(Bitmap bitmap) {

                    didDownloadImage(bitmap,index);
                }

            });
            downloaders.add(downloader);
            downloader.download(urls.get(index),false);
        }
    }

    private void didDownloadImage(Bitmap bitmap,int index) {
        if (failed)
            return;
        imagesResult.put(index,bitmap);
        // Results go into a map by index, so a repeated completion for the same index does not
        // raise the count.
        if (imagesResult.size() == urls.size())
            allImagesDownloaded();
    }

    /**
     * Three URLs whose images finish in the order 2, 0, 1 still come back as bitmaps 0, 1, 2.
     */
    private void allImagesDownloaded() {
        ArrayList<Bitmap> array = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            array.add(imagesResult.get(i));
        }
        callback.imagesLoaded(array);
    }
}

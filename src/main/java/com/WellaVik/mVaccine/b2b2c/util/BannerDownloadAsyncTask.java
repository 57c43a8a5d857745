/*
 * Downloads a set of image paths on a background thread, saves each decoded bitmap as a PNG in the
 * app's cache directory, and hands the whole list to a BannerCallback on the main thread.
 * doInBackground runs the work: for each path it calls downloadBitmap, then saveBitmap with that
 * same path as the file name, and logs whether the save worked. The connection, stream, bitmap and
 * response-code fields are reused for every path, so after a run they describe only the last one.
 * The callback also gets the key given to the constructor, which lets one callback tell several
 * banner slots apart.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.solrelia.smartmedic.VLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class BannerDownloadAsyncTask extends AsyncTask<String, Integer, List<Bitmap>> {
    private static String TAG;
    private Context context;
    private HttpURLConnection connection;
    private BannerCallback callback;
    /**
     * Holds -1 until the first request gets an answer; each download then overwrites it.
     */
    private int responseCode;
    private String bannerKey;
    private String baseUrl;
    private Bitmap downloadedBitmap;
    private InputStream inputStream;
    
    static {
        BannerDownloadAsyncTask.TAG = "";
    }
    
    public BannerDownloadAsyncTask(final Context context, final String bannerKey, final BannerCallback callback) {
        this.baseUrl = "";
        this.inputStream = null;
        this.downloadedBitmap = null;
        this.connection = null;
        this.responseCode = -1;
        this.callback = callback;
        this.bannerKey = bannerKey;
        this.context = context;
    }
    
    private Bitmap downloadBitmap(final String path) {
        // The request URL is baseUrl with the path appended; setDoInput lets the response body be
        // read.
        try {
            (this.connection = (HttpURLConnection)new URL(this.baseUrl + path).openConnection()).setDoInput(true);
            this.connection.connect();
            this.responseCode = this.connection.getResponseCode();
            // Only HTTP 200 is decoded; any other status logs the path and returns null, and an
            // IOException also returns null.
            if (this.responseCode == 200) {
                this.inputStream = this.connection.getInputStream();
                // decodeStream returns null when the bytes are not an image it can read, and
                // saveBitmap then reports a failed save.
                this.downloadedBitmap = BitmapFactory.decodeStream(this.inputStream);
                this.inputStream.close();
                VLog.log(BannerDownloadAsyncTask.TAG, BannerItem.get("") + path);
                return this.downloadedBitmap;
            }
            VLog.log(BannerDownloadAsyncTask.TAG, ScanStrings.get("") + path);
            return null;
        }
        catch (IOException ex) {
            VLog.log(BannerDownloadAsyncTask.TAG, BannerItem.get(""));
            if (this.connection != null) {
                this.connection.disconnect();
            }
            return null;
        }
    }
    
    private boolean saveBitmap(final Bitmap bitmap, final String name) {
        if (bitmap == null) {
            return false;
        }
        // The cache file name is the cache directory path, a fixed string and the raw download
        // path, joined in that order.
        final File file = new File(new StringBuilder().insert(0, this.context.getCacheDir().getAbsolutePath()).append("").append(name).toString());
        try {
            file.createNewFile();
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            fileOutputStream.close();
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    @Override
    protected List<Bitmap> doInBackground(final String... paths) {
        final List<Bitmap> list = new ArrayList<>();
        // Bitmaps are added in input order and null results are kept, so list index i always
        // matches paths[i].
        for (int length = paths.length, i = 0; i < length; ++i) {
            final Bitmap downloadBitmap = this.downloadBitmap(paths[i]);
            list.add(downloadBitmap);
            VLog.log(BannerDownloadAsyncTask.TAG, this.saveBitmap(downloadBitmap, paths[i]) ? (BannerItem.get("") + paths[i]) : (ScanStrings.get("") + paths[i]));
        }
        return list;
    }
    
    protected void onPostExecute(final List<Bitmap> list) {
        super.onPostExecute(list);
        // Failed downloads stay in the list as nulls, so this holds whenever at least one path was
        // passed: execute("a", "b") with both failing delivers [null, null]. Only a call with no
        // paths skips the callback.
        if (list.size() > 0) {
            this.callback.onSetBannerImage(this.bannerKey, list);
        }
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    protected void onProgressUpdate(final Integer... values) {
    }
}

/*
 * Downloads a properties file in the background and then, on the UI thread, applies a config
 * version, rebuilds the shared bottom-banner list and supplies slide banner images. onPreExecute
 * must run first, because it creates the Properties object and the URL that fetchProperties uses
 * from doInBackground. onPostExecute stores a parsed config version through ConfigStore and fills
 * Global.mainBtmBanners. It then hands the slide banner file names to loadBanners, which either
 * decodes them from the cache directory or asks BannerCallback to download them.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.solrelia.smartmedic.VLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class MainBannerAsyncTask extends AsyncTask<Integer, Integer, Properties> {
    private static String logTag = "";
    private BannerCallback callback;
    private String configVersion;
    private Context context;
    /**
     * HTTP status of the last request; -1 until a response is received.
     */
    private int responseCode;
    private Properties properties;
    private URL url;
    private InputStream inputStream;
    private HttpURLConnection connection;
    private BufferedInputStream bufferedInput;
    private String urlString;
    private String bannerList;
    private String slideBanners;

    /**
     * Only callback and context come from the caller; urlString starts empty and is turned into
     * url in onPreExecute.
     */
    public MainBannerAsyncTask(BannerCallback callback, Context context) {
        this.connection = null;
        this.responseCode = -1;
        this.inputStream = null;
        this.bufferedInput = null;
        this.urlString = "";
        this.bannerList = null;
        this.slideBanners = null;
        this.configVersion = null;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Returns null when the file is missing, and BitmapFactory.decodeFile also gives null for a
     * file it cannot decode.
     */
    private Bitmap decodeBitmap(String path) {
        File file = new File(path);
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }

    /**
     * Runs on the worker thread and returns the loaded properties only for status 200. Any other
     * status is logged and gives null, and an IOException disconnects the connection and gives
     * null.
     */
    private Properties fetchProperties() {
        Properties properties;
        try {
            this.connection = (HttpURLConnection) this.url.openConnection();
            this.connection.setDoInput(true);
            this.connection.connect();
            this.responseCode = this.connection.getResponseCode();
            if (this.responseCode == 200) {
                this.inputStream = this.connection.getInputStream();
                this.bufferedInput = new BufferedInputStream(this.inputStream);
                // Parses the response body as key=value lines into the Properties object created
                // in onPreExecute.
                this.properties.load(new BufferedReader(new InputStreamReader(this.bufferedInput)));
                this.bufferedInput.close();
                this.inputStream.close();
                properties = this.properties;
            } else {
                VLog.print(logTag, new StringBuilder().insert(0, Strings.text("")).append(this.responseCode).toString());
                properties = null;
            }
            return properties;
        } catch (IOException e) {
            e.printStackTrace();
            VLog.print(logTag, BannerItem.text(""));
            if (this.connection != null) {
                this.connection.disconnect();
            }
            return null;
        }
    }

    /**
     * Does nothing for null input. Otherwise it clears Global.mainBtmBanners and adds one
     * BannerItem for each entry that splits into at least three attributes, using the first three.
     * For example, an entry that splits into four parts keeps its first three, and one that splits
     * into two parts is skipped.
     */
    private void parseBanners(String bannerList) {
        if (bannerList != null) {
            String[] list = bannerList.split(Strings.text(""));
            if (Global.mainBtmBanners != null) {
                Global.mainBtmBanners.clear();
            }
            String[] split;
            String[] attrs;
            BannerItem item;
            int length = (split = list).length;
            for (int i = 0; i < length; i++) {
                attrs = split[i].split(BannerItem.text(""));
                if (attrs.length > 2) {
                    item = new BannerItem(attrs[0], attrs[1], attrs[2]);
                    Global.mainBtmBanners.add(item);
                }
            }
        }
    }

    // Uses the cached images when all are present, otherwise asks the callback to download them.
    private void loadBanners(String bannerType, String[] files) {
        if (this.callback != null && files != null && files.length >= 1) {
            boolean exist = CommonUtil.isAllExsitInCache(this.context, files);
            VLog.print(logTag, new StringBuilder().insert(0, BannerItem.text("")).append(bannerType).append(Strings.text("")).append(exist).toString());
            if (!exist) {
                this.callback.onExeBannerDownloadAsyncTask(bannerType, files);
                return;
            }
            List bitmaps = new ArrayList();
            String[] split;
            int length = (split = files).length;
            for (int i = 0; i < length; i++) {
                // Each path is the cache directory path followed directly by the file name. The
                // bitmaps list keeps the order of files, and a file that fails to decode adds
                // null.
                bitmaps.add(decodeBitmap(new StringBuilder().insert(0, this.context.getCacheDir().getAbsolutePath()).append("").append(split[i]).toString()));
            }
            this.callback.onSetBannerImage(bannerType, bitmaps);
        }
    }

    /**
     * Returns null for null or empty text, otherwise the parts after splitting.
     */
    private String[] splitItems(String text) {
        if (text != null && !text.equalsIgnoreCase("")) {
            return text.split(BannerItem.text(""));
        }
        return null;
    }

    @Override
    protected Properties doInBackground(Integer... params) {
        return fetchProperties();
    }

    @Override
    protected void onPostExecute(Properties result) {
        super.onPostExecute(result);
        if (result != null) {
            this.configVersion = result.getProperty("");
            this.slideBanners = result.getProperty(Strings.text(""));
            this.bannerList = result.getProperty(BannerItem.text(""));
            VLog.print(logTag, new StringBuilder().insert(0, Strings.text("")).append(this.configVersion).toString());
            VLog.print(logTag, new StringBuilder().insert(0, BannerItem.text("")).append(this.slideBanners).toString());
            VLog.print(logTag, new StringBuilder().insert(0, Strings.text("")).append(this.bannerList).toString());
            // A missing or empty version is ignored, and a non-numeric one is only logged by the
            // catch, leaving the stored version unchanged.
            if (!(this.configVersion == null || this.configVersion.equalsIgnoreCase(""))) {
                try {
                    ConfigStore.setConfigVersion(this.context, Integer.parseInt(this.configVersion));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            parseBanners(this.bannerList);
            // CommonUtil.getSlideBannerArray turns the slide banner property into file names.
            // loadBanners does nothing when that array is null or empty or when there is no
            // callback.
            loadBanners(BannerItem.text(""), CommonUtil.getSlideBannerArray(this.slideBanners));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.properties = new Properties();
        try {
            this.url = new URL(this.urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }
}

/*
 * Fetches one URL over HttpURLConnection on a worker thread, decodes the body with BitmapFactory,
 * then posts the result to the main-thread executor, so the listener runs there with null for any
 * failure. download() opens and releases the connection itself, and run() only passes on what it
 * returns.
 */
package com.galvano.platform.common.internal.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes one image in the background and hands the bitmap to the listener on the
 * main thread; a failed load hands null.
 */
public class ImageWorker implements Runnable {
    private static final String TAG = JoypleUtil.GetClassTagName(ImageWorker.class);

    public interface ImageLoadingListener {
        void onLoadingComplete(Bitmap loadedImage);
    }

    private final String mUrl;
    private final ImageLoadingListener mListener;

    ImageWorker(String url, ImageLoadingListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    public void run() {
        // The download finishes before anything is posted, so network and decode work stay off the
        // main thread.
        final Bitmap bitmap = download();
        JoypleThreadManager.GetInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                mListener.onLoadingComplete(bitmap);
            }
        });
    }

    private Bitmap download() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only status 200 is accepted; any other code, including other 2xx codes, is logged
            // and yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                JoypleLogger.e(TAG + "image load failed: %d", connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream itself returns null for data it cannot decode, so the listener sees
                // null in that case too.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            JoypleLogger.e(TAG + "image load failed: %s", e.toString());
            return null;
        } finally {
            // The connection is still null here only if building the URL or opening the connection
            // threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

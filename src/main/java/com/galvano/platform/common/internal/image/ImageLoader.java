/*
 * Hands each image URL to a new ImageWorker on the shared thread manager's executor, so loadBitmap
 * returns at once and the listener is called later.
 */
package com.galvano.platform.common.internal.image;

import android.content.Context;

import com.galvano.platform.common.core.JoypleThreadManager;

/**
 * Loads images from URLs off the main thread (see ImageWorker).
 */
public class ImageLoader {

    private static final class ImageLoaderHolder {
        static final ImageLoader INSTANCE = new ImageLoader();
    }

    /**
     * The context is ignored, and every call returns the same instance.
     */
    public static ImageLoader getInstance(Context context) {
        return ImageLoaderHolder.INSTANCE;
    }

    public void loadBitmap(String url, ImageWorker.ImageLoadingListener listener) {
        JoypleThreadManager.GetInstance().execute(new ImageWorker(url, listener));
    }
}

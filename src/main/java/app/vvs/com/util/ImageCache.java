/*
 * Keeps one app-wide Volley request queue and an ImageLoader whose bitmaps sit in a small
 * in-memory cache keyed by URL; callers reach the loader only through getInstance, which creates
 * both on first use.
 */
package app.vvs.com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class ImageCache {

    private static ImageCache instance = null;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private ImageCache(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // Without a sizeOf override, LruCache counts entries, so this holds 15 bitmaps
            // whatever their size; adding a 16th evicts the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(15);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                Log.i("added",url);
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Only the first call's context is used; later ones are ignored.
     */
    public static ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}

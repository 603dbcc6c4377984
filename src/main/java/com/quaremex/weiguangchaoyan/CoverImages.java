/*
 * Shows post cover images in ImageViews, fetching bytes through ArticleImages on a two-thread pool
 * and decoding them downscaled to at most about 1024 pixels per side. Decoded bitmaps are kept in
 * a 12 MiB in-memory LRU sized by byte count. The view's tag holds the requested URL, so a result
 * that arrives after the view was reused for another URL is dropped.
 */
package com.quaremex.weiguangchaoyan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CoverImages {
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    static void load(ImageView view, String url) {
        // Clearing the drawable first keeps a recycled view from showing its previous cover while
        // loading.
        view.setTag(url); view.setVisibility(View.VISIBLE); view.setImageDrawable(null);
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // The weak reference lets a view that leaves the screen be collected while its load is
        // pending.
        WeakReference<ImageView> reference = new WeakReference<>(view);
        Context context = view.getContext().getApplicationContext();
        IO.execute(() -> {
            Bitmap bitmap = null;
            try {
                ArticleImages.Image image = ArticleImages.get(context, url, false);
                byte[] bytes = image.bytes;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until both sides fit: a 3000 by 2000 image tries 2 (1500
                // wide, still too big) and stops at 4, decoding about 750 by 500.
                while (bounds.outWidth / options.inSampleSize > 1024
                        || bounds.outHeight / options.inSampleSize > 1024) {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Only reusable images enter the memory cache, as ArticleImages keeps only those
                // on disk.
                if (bitmap != null && image.reusable) CACHE.put(url, bitmap);
            } catch (Exception ignored) { }
            Bitmap result = bitmap;
            ContentApi.MAIN.post(() -> {
                ImageView target = reference.get();
                if (target == null || !url.equals(target.getTag())) return;
                if (result != null) target.setImageBitmap(result);
                else target.setVisibility(View.GONE);
            });
        });
    }
}

/*
 * Robolectric tests of the image cache. Covers in the post list must load, and a reading tab's
 * WebViewClient must answer image requests on the blog's www host from ArticleImages' disk cache.
 * An entry older than MAX_AGE must be refetched by get; get with false still returns it when no
 * fresh copy comes, and get with true throws.
 */
package com.quaremex.weiguangchaoyan;

import static com.quaremex.weiguangchaoyan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Covers and article images against the site stand-in (bash stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * Its expected bytes are the file stubs/uploads/cover-notes.png, read relative to the working
     * directory.
     */
    static final String IMAGE = "https://www.blog.example/wp-content/uploads/cover-notes.png";

    @Test public void coversAndArticleImagesComeThroughTheDiskCache() throws Exception {
        MainActivity activity = launch();
        click(activity, "组会");
        waitFor(() -> !all(activity.getWindow().getDecorView(), "文章题图：量子测量的误差分析").isEmpty());
        ImageView cover = (ImageView) find(activity, "文章题图：量子测量的误差分析");
        // Polls because the drawable is not expected to be set at once.
        waitFor(() -> cover.getDrawable() != null);

        activity.reader.open("https://www.blog.example/archives/102/", "B");
        WebView web = activity.reader.active().web;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A subresource request without a gesture, as an img tag would make.
        WebResourceResponse response = client.shouldInterceptRequest(web, request(IMAGE, false, false));
        assertEquals("image/png", response.getMimeType());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/uploads/cover-notes.png")), response.getData().readAllBytes());
        assertTrue(ArticleImages.file(activity, IMAGE).isFile());
        // Null tells the WebView to load the request itself: a non-image file under uploads is not
        // served from the cache, and neither is the same path on another host.
        assertNull(client.shouldInterceptRequest(web, request("https://www.blog.example/wp-content/uploads/quick-text-tool.html", false, false)));
        assertNull(client.shouldInterceptRequest(web, request("https://cdn.blog.example/wp-content/uploads/cover-notes.png", false, false)));
    }

    @Test public void cachedImagesServeSevenDaysThenRefetchOrOutliveAFailure() throws Exception {
        MainActivity activity = launch();
        String gone = "https://www.blog.example/wp-content/uploads/removed.png";
        File file = ArticleImages.file(activity, gone);
        ArticleImages.write(file, new ArticleImages.Image(new byte[] {1, 2, 3}, "image/png", true));
        assertArrayEquals(new byte[] {1, 2, 3}, ArticleImages.get(activity, gone, false).bytes);
        // Backdating by MAX_AGE plus one minute makes the entry stale.
        assertTrue(file.setLastModified(System.currentTimeMillis() - ArticleImages.MAX_AGE - 60_000));
        assertArrayEquals(new byte[] {1, 2, 3}, ArticleImages.get(activity, gone, false).bytes);
        // With true, the stale copy is not accepted and the failure reaches the caller.
        assertThrows(IOException.class, () -> ArticleImages.get(activity, gone, true));

        file = ArticleImages.file(activity, IMAGE);
        ArticleImages.write(file, new ArticleImages.Image(new byte[] {1, 2, 3}, "image/png", true));
        assertTrue(file.setLastModified(System.currentTimeMillis() - ArticleImages.MAX_AGE - 60_000));
        // For a URL the server still serves, the stale three bytes are replaced by the real file,
        // and the cache file is rewritten at that size.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/uploads/cover-notes.png")), ArticleImages.get(activity, IMAGE, false).bytes);
        assertEquals(Files.size(Path.of("stubs/uploads/cover-notes.png")), ArticleImages.read(file).bytes.length);
    }
}

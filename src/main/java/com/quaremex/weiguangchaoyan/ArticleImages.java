/*
 * Keeps a disk cache of the site's uploaded images and downloads them when they are absent, older
 * than a week, or when a refresh is asked for. get checks the URL, locks a stripe picked from its
 * hash, and reads the file named by the URL's SHA-256. If it cannot use that copy it calls fetch,
 * which follows checked redirects and decides from the headers whether the bytes may be stored.
 * All cache-file reads, writes and deletes share the DISK lock, and each stored image triggers a
 * trim of the folder to 64 MiB.
 */
package com.quaremex.weiguangchaoyan;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class ArticleImages {
    /**
     * Entries are refetched after seven days, measured from the file's last-modified time.
     */
    static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;
    static final long MAX_BYTES = 64L * 1024 * 1024;
    /**
     * Cap for one image, 8 MiB, applied both while downloading and when reading a cached file.
     */
    static final int MAX_IMAGE = 8 * 1024 * 1024;
    private static final Object DISK = new Object();
    /**
     * Stripes for get, so two calls for the same URL never fetch it in parallel; different URLs
     * may share a stripe.
     */
    private static final Object[] LOCKS = new Object[32];
    static { for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object(); }

    static final class Image {
        final byte[] bytes;
        final String mime;
        /**
         * False when the response headers forbid storing the image; such an image is not written,
         * and any older file for its URL is deleted.
         */
        final boolean reusable;
        Image(byte[] bytes, String mime, boolean reusable) {
            this.bytes = bytes; this.mime = mime; this.reusable = reusable;
        }
        WebResourceResponse response() {
            return new WebResourceResponse(mime, null, new ByteArrayInputStream(bytes));
        }
    }

    /**
     * Requires ContentApi.own and a lower-cased path under /wp-content/uploads/ ending in an image
     * extension, so /wp-content/uploads/x/A.JPG passes and a .svg does not; a URL with no path
     * throws inside and gives false.
     */
    static boolean accepts(String url) {
        if (!ContentApi.own(url)) return false;
        try {
            String path = new URI(url).getPath().toLowerCase(Locale.ROOT);
            return path.startsWith("/wp-content/uploads/")
                    && path.matches(".*\\.(png|jpe?g|webp|gif|avif)$");
        } catch (Exception error) { return false; }
    }

    /**
     * Maps each URL to the 64 lowercase hex characters of its SHA-256 plus .image, inside an
     * article-images folder of the cache directory.
     */
    static File file(Context context, String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte item : digest) {
            name.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return new File(new File(context.getCacheDir(), "article-images"),
                name + ".image");
    }

    /**
     * Reads the layout write produces: a writeUTF MIME string, a four-byte size, then the bytes. A
     * missing file gives null; an oversized, non-image, badly sized or truncated file is deleted
     * and also gives null.
     */
    static Image read(File file) {
        synchronized (DISK) {
            // The extra 256 bytes allow for the MIME string and size header around a maximum-size
            // image.
            if (!file.isFile() || file.length() > MAX_IMAGE + 256L) return null;
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                String mime = input.readUTF();
                int size = input.readInt();
                if (!mime.startsWith("image/") || size <= 0 || size > MAX_IMAGE) {
                    throw new IOException("Invalid image cache");
                }
                byte[] bytes = new byte[size];
                input.readFully(bytes);
                return new Image(bytes, mime, true);
            } catch (Exception error) {
                file.delete();
                return null;
            }
        }
    }

    /**
     * Writing to a .part file and renaming it means an interrupted write leaves no half-written
     * entry under the final name; errors are swallowed, and the finally block removes the .part
     * file unless the rename succeeded.
     */
    static void write(File file, Image image) {
        synchronized (DISK) {
            File part = new File(file.getPath() + ".part");
            boolean ready = false;
            try {
                if (file.getParentFile().isDirectory() || file.getParentFile().mkdirs()) {
                    try (DataOutputStream output = new DataOutputStream(
                            new FileOutputStream(part))) {
                        output.writeUTF(image.mime); output.writeInt(image.bytes.length);
                        output.write(image.bytes);
                    }
                    boolean renamed = part.renameTo(file);
                    // When renaming over an existing file fails, the old file is deleted and the
                    // rename tried once more.
                    if (!renamed) {
                        file.delete();
                        renamed = part.renameTo(file);
                    }
                    if (renamed) {
                        trim(file.getParentFile()); ready = true;
                    }
                }
            } catch (Exception ignored) {
                // Cache write failures are ignored.
            } finally {
                if (!ready) part.delete();
            }
        }
    }

    /**
     * Deletes files oldest first until the total is at most MAX_BYTES: with 70 MiB stored and
     * oldest files of 4 MiB and 3 MiB, both go and 63 MiB remain. A failed delete leaves the total
     * as it was, so the next file is tried.
     */
    private static void trim(File directory) {
        File[] files = directory.listFiles((folder, name) -> name.endsWith(".image"));
        if (files == null) return;
        Arrays.sort(files,
                Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= MAX_BYTES) break;
            long size = file.length();
            if (file.delete()) total -= size;
        }
    }

    /**
     * Without refresh, a cached copy younger than MAX_AGE is returned, and a network IOException
     * falls back to any readable cached copy, even a stale one; with refresh, or with nothing
     * cached, the IOException is rethrown.
     */
    static Image get(Context context, String url, boolean refresh) throws Exception {
        if (!accepts(url)) throw new IOException("Unsupported image origin");
        // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
        // which is slot 27.
        synchronized (LOCKS[(url.hashCode() & 0x7fffffff) % LOCKS.length]) {
            File file = file(context, url);
            Image cached = read(file);
            // age >= 0 rejects a file stamped in the future, such as after the clock moved back.
            long age = System.currentTimeMillis() - file.lastModified();
            if (!refresh && cached != null && age >= 0 && age < MAX_AGE) return cached;
            try {
                Image fresh = fetch(url);
                if (fresh.reusable) write(file, fresh);
                else synchronized (DISK) {
                    file.delete(); // A private response must not survive on disk.
                }
                return fresh;
            } catch (IOException network) {
                if (cached == null || refresh) throw network; return cached;
            }
        }
    }

    private static Image fetch(String url) throws Exception {
        // At most four requests are made, each URL rechecked with accepts; a redirect answer on
        // the fourth ends the loop with Too many redirects.
        for (int redirects = 0; redirects < 4; redirects++) {
            if (!accepts(url)) throw new IOException("Unsupported redirect");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "Glimmer-Android/" + AppServices.VERSION_NAME);
            connection.setRequestProperty("Accept", "image/*");
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307
                        || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing redirect");
                    url = new URL(new URL(url), location).toString(); continue;
                }
                if (status != 200) throw new IOException("HTTP " + status);
                String mime = connection.getContentType();
                if (mime == null || !mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                    throw new IOException("Not an image");
                }
                // A missing header becomes the text null, which holds no blocking directive, so an
                // absent Cache-Control counts as storable.
                String cache = String.valueOf(connection.getHeaderField("Cache-Control"))
                        .toLowerCase(Locale.ROOT);
                String vary = connection.getHeaderField("Vary");
                // Vary is acceptable only if every listed field is Accept-Encoding or Accept; a
                // Cookie entry, for instance, makes the image non-reusable.
                boolean safeVary = vary == null;
                if (vary != null) {
                    safeVary = true;
                    for (String item : vary.split(",")) {
                        safeVary &= item.trim().equalsIgnoreCase("Accept-Encoding")
                                || item.trim().equalsIgnoreCase("Accept");
                    }
                }
                boolean reusable = !(cache.contains("no-store") || cache.contains("private")
                        || cache.contains("no-cache"))
                        && connection.getHeaderField("Set-Cookie") == null
                        && safeVary;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked before each chunk is appended, so at most MAX_IMAGE bytes are
                        // buffered.
                        if (output.size() + read > MAX_IMAGE) {
                            throw new IOException("Image too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    if (output.size() == 0) throw new IOException("Empty image");
                    // Parameters are cut from the type, so image/jpeg; charset=x is kept as
                    // image/jpeg.
                    return new Image(output.toByteArray(), mime.split(";")[0].trim(), reusable);
                }
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many redirects");
    }
}

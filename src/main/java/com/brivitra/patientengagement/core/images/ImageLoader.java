/*
 * Shares static state across the whole process: an LRU memory cache keyed by URL, a pool of three
 * daemon threads, and one disk file per URL, named by the URL's hash, under the cache directory.
 * loadImage checks memory on the caller's thread, then hands the disk read and the download to the
 * pool. The pool fills the memory cache before posting the result through onMainThread. download
 * writes the disk file through a temporary copy; preload shares the pool and memory cache but
 * never touches disk.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URL sources ({@link ICacheableImageDataSource}). A request is answered from
 * the memory cache, then from the disk cache in the app's cache directory, and otherwise
 * downloaded over HTTP(S) on a background thread and stored in both caches. The listener is always
 * called on the main thread; a memory-cache hit requested on the main thread is answered at once.
 * Sources that are not URL sources, blank URLs and failed downloads are reported through
 * {@link IImageLoaderListener#onImageLoadFailed}.
 */
public final class ImageLoader {

    private static final String TAG = "ImageLoader";
    private static final String DISK_CACHE_DIR = "images";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /** Bitmaps by URL, bounded to an eighth of the heap (sizes in KiB). */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.max(1, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                // Sizes are counted in KiB to match the capacity; a 256 MiB heap gives 32,768 KiB.
                // A 400×300 ARGB_8888 bitmap is 480,000 bytes, so it counts 468; anything under 1
                // KiB counts 1, so no entry is free.
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(1, value.getByteCount() / 1024);
                }
            };

    /**
     * At most three disk reads or downloads run at once and further requests queue; daemon threads
     * never hold up the JVM's exit.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "ImageLoader");
        thread.setDaemon(true);
        return thread;
    });

    private ImageLoader() {
    }

    public static void loadImage(Context context, IImageDataSource source, IImageLoaderListener listener) {
        // Any other source kind, including null, leaves url null and so fails below.
        String url = source instanceof ICacheableImageDataSource ? ((ICacheableImageDataSource) source).getImageUrl() : null;
        if (context == null || StringUtils.isNullOrWhiteSpace(url)) {
            // On the main thread the failure callback runs before loadImage returns.
            onMainThread(() -> listener.onImageLoadFailed(source));
            return;
        }

        // Resources and the cache directory are read here, on the caller's thread, so the pool
        // thread never touches the context itself.
        Resources resources = context.getResources();
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            // Each callback gets a new drawable around the same cached Bitmap object.
            onMainThread(() -> listener.onImageLoaded(new BitmapDrawable(resources, cached), source));
            return;
        }

        File cacheDir = new File(context.getCacheDir(), DISK_CACHE_DIR);
        executor.execute(() -> {
            // The disk is tried first; the network is used only when no readable cache file
            // exists.
            Bitmap bitmap = readFromDisk(cacheDir, url);
            if (bitmap == null) {
                bitmap = download(cacheDir, url);
            }
            if (bitmap == null) {
                onMainThread(() -> listener.onImageLoadFailed(source));
                return;
            }
            // Cached before posting, so a load requested from inside the callback is a memory hit.
            memoryCache.put(url, bitmap);
            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned bitmap.
            Bitmap loaded = bitmap;
            onMainThread(() -> listener.onImageLoaded(new BitmapDrawable(resources, loaded), source));
        });
    }

    /**
     * Starts downloading the image of a URL source into the memory cache, so a later
     * {@link #loadImage} for it is answered at once. Without a context there is no disk cache, so
     * the disk is neither read nor written. Sources that are not URL sources, blank URLs, images
     * already in memory and failed downloads are skipped.
     */
    public static void preload(IImageDataSource source) {
        String url = source instanceof ICacheableImageDataSource ? ((ICacheableImageDataSource) source).getImageUrl() : null;
        if (StringUtils.isNullOrWhiteSpace(url) || memoryCache.get(url) != null) {
            return;
        }
        executor.execute(() -> {
            // A null cache directory makes download skip writeToDisk.
            Bitmap bitmap = download(null, url);
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            }
        });
    }

    private static void onMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            // A Handler on the main looper queues the action, so it runs after the current
            // main-thread work.
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    private static Bitmap readFromDisk(File cacheDir, String url) {
        File file = new File(cacheDir, cacheFileName(url));
        // A missing file returns null, which sends loadImage on to download.
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            // An unreadable cache file is dropped so the image is downloaded again.
            file.delete();
        }
        return bitmap;
    }

    private static Bitmap download(File cacheDir, String url) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it is logged and
            // returns null below.
            URL location = new URL(url);
            String protocol = location.getProtocol();
            // Only http and https pass; a file: URL, for example, is rejected before any
            // connection opens.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                Log.w(TAG, "Not an http(s) image URL: " + url);
                return null;
            }
            connection = (HttpURLConnection) location.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // getResponseCode connects and sends the request; network failures here are
            // IOExceptions caught below.
            int status = connection.getResponseCode();
            // Only 2xx is accepted: a 404 or a 304 returns null, and loadImage then reports the
            // failure.
            if (status < 200 || status >= 300) {
                Log.w(TAG, "Image download failed with HTTP " + status + ": " + url);
                return null;
            }
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                bytes = readAll(in);
            }
            // The raw bytes are kept beside the decoded bitmap so the exact downloaded file goes
            // to disk, not a re-encoding.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                Log.w(TAG, "Downloaded data is not an image: " + url);
                return null;
            }
            // Written only after a successful decode, so the disk cache holds only data that
            // decoded as an image.
            if (cacheDir != null) {
                writeToDisk(cacheDir, url, bytes);
            }
            return bitmap;
        } catch (IOException e) {
            Log.w(TAG, "Image download failed: " + url, e);
            return null;
        } finally {
            // Runs on every path, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads 8 KiB at a time until end of stream, holding the whole body in memory.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void writeToDisk(File cacheDir, String url, byte[] bytes) {
        // The directory is created only when missing; if that fails, the image is still returned,
        // just not cached on disk.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            Log.w(TAG, "Cannot create image cache directory " + cacheDir);
            return;
        }
        // Written to a temporary file first, so a reader never sees a half-written image.
        File target = new File(cacheDir, cacheFileName(url));
        // The temporary file sits in the same directory, so the rename stays on one file system.
        File temp = new File(cacheDir, target.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write image cache file for " + url, e);
            temp.delete();
            return;
        }
        // If the rename fails, the temporary file is removed and the next load downloads again.
        if (!temp.renameTo(target)) {
            temp.delete();
        }
    }

    /** The URL's SHA-256 in hex: a file name that is safe and unique per URL. */
    private static String cacheFileName(String url) {
        try {
            // SHA-256 gives 32 bytes, so every name is 64 hex characters whatever the URL's length
            // or characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x pads each byte to two lowercase digits, e.g. 10 gives "0a"; negative bytes
                // print unsigned.
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this is an unchecked exception.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}

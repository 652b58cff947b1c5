/*
 * Fetches pictures over HTTP for ImageViews, running the loads on a pool of three daemon threads
 * shared by every loader. DisplayImage records which URL each view wants and shows a memory-cache
 * hit at once; on a miss it shows the placeholder and queues a Loader. The Loader checks the
 * shared LruCache, otherwise calls load(), which fills the disk cache and decodes a down-sampled
 * bitmap. The result is posted back to the main thread and applied only if the view still wants
 * that URL and still shows the placeholder it was given.
 */
package hu.valrerex.lusteriahu.endlesspull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import hu.valrerex.lusteriahu2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures for ImageViews off the UI thread. Pictures are kept in a memory cache shared by
 * every loader and as files in the context's cache dir. The view shows R.drawable.placeholder
 * until its picture arrives, and keeps it when loading fails. DisplayImage must be called on the
 * UI thread.
 */
public class ImageLoader {

	private static final int MAX_SIDE = 512; // larger pictures are decoded scaled down

	/**
	 * The budget is one eighth of the heap limit in bytes, capped to fit an int; sizeOf counts
	 * each bitmap's pixel bytes, so the budget and the entries share one unit.
	 */
	private static final LruCache<String, Bitmap> memoryCache =
			new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/**
	 * Static, so every ImageLoader shares the same three workers; because they are daemon threads,
	 * they never keep the process alive on their own.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;
	// The URL each view wants and the placeholder it was given. Only the UI thread touches these.
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private final Map<ImageView, Drawable> waiting = new WeakHashMap<ImageView, Drawable>();

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	public void DisplayImage(String url, ImageView imageView) {
		if (url == null || url.length() == 0) {
			// Forgetting the wanted URL means a pending load for this view fails its URL check and
			// cannot replace the placeholder.
			wanted.remove(imageView);
			imageView.setImageResource(R.drawable.placeholder);
			return;
		}
		wanted.put(imageView, url);
		// A hit needs no placeholder and no task; any older load still pending for this view then
		// fails its URL check, because wanted now holds the new URL.
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.placeholder);
		// The placeholder Drawable is remembered by identity; the posted result is applied only
		// while the view still shows this exact object.
		waiting.put(imageView, imageView.getDrawable());
		executor.execute(new Loader(url, imageView));
	}

	private class Loader implements Runnable {
		final String url;
		final ImageView imageView;

		Loader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			// Checked again on the worker, because another task for the same URL may have filled
			// the cache after DisplayImage looked.
			Bitmap b = memoryCache.get(url);
			if (b == null) {
				b = load(url);
				if (b != null) memoryCache.put(url, b);
			}
			if (b == null) return; // the placeholder stays
			final Bitmap bitmap = b;
			// The views and the two maps are touched only on the main thread, so the result
			// reaches them through the main-looper handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A recycled view may want another URL by now, or may have been given another
					// picture by its adapter.
					if (url.equals(wanted.get(imageView)) && imageView.getDrawable() == waiting.get(imageView)) {
						waiting.remove(imageView);
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	private Bitmap load(String url) {
		// The cache file name is the URL's hash in hex, so the same URL always maps to the same
		// file.
		File file = (cacheDir != null) ? new File(cacheDir, "img_" + Integer.toHexString(url.hashCode())) : null;
		try {
			if (file == null || !file.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				try {
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
					InputStream in = conn.getInputStream();
					if (file == null) return BitmapFactory.decodeStream(in);
					// The download is written to a .tmp file and then renamed, so exists() never
					// sees a half-written picture left by a failed download.
					File tmp = new File(cacheDir, file.getName() + ".tmp");
					OutputStream out = new FileOutputStream(tmp);
					try {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
					} finally {
						out.close();
						in.close();
					}
					if (!tmp.renameTo(file)) return null;
				} finally {
					conn.disconnect();
				}
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), opts);
			// The sample size doubles until the next halving would bring the longer side below
			// MAX_SIDE. For a 2000x1500 picture, 2000/2 = 1000 >= 512 gives sample 2, then 2000/4
			// = 500 stops the loop, so the picture decodes at 1000x750. If the bounds decode
			// fails, outWidth is -1 and sample stays 1.
			int sample = 1;
			while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap b = BitmapFactory.decodeFile(file.getPath(), opts);
			if (b == null) file.delete(); // not a picture; try the network again next time
			return b;
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			// Running out of memory while decoding drops every cached bitmap to free heap; the
			// caller just gets no picture.
			memoryCache.evictAll();
			return null;
		}
	}
}

/*
 * Wraps the Universal Image Loader singleton. create configures it once with a memory-cache share,
 * an unlimited disk cache in a named directory and a downloader that adds the token. Each instance
 * then displays, looks up and pauses images through that same shared loader. Because the loader is
 * global, the lifecycle calls on any instance pause, resume or stop loading for all instances,
 * while mState records only this instance's last call.
 */
package com.drabenor.framwork.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Loads images into views with a memory and a disk cache. Universal Image Loader does the work;
 * the member token of an item goes in the Authorization header.
 */
public class ImageDownloader {

	public enum State {
		STATE_OFF, STATE_ON, STATE_PAUSED
	}

	private final Context mContext;
	private final ImageLoader mLoader = ImageLoader.getInstance();
	private State mState = State.STATE_ON;

	private ImageDownloader(Context context) {
		mContext = context;
	}

	public static ImageDownloader create(Context context, String cacheName, float memFraction) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// Only the first call configures the loader; later calls keep the first cache name and
			// share. The fraction is truncated to a whole percent, so 0.125 gives 12.
			loader.init(new ImageLoaderConfiguration.Builder(context)
					.memoryCacheSizePercentage((int) (memFraction * 100))
					.diskCache(new UnlimitedDiskCache(StorageUtils.getIndividualCacheDirectory(context, cacheName)))
					.imageDownloader(new TokenDownloader(context)).build());
		}
		return new ImageDownloader(context);
	}

	public void downloadBitmap(final ImageItem item, ImageView imageView, int placeholder, boolean cacheOnDisk) {
		// The placeholder shows while loading, for an empty URI and on failure; the token rides as
		// the downloader extra that TokenDownloader receives.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholder).showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder).cacheInMemory(true).cacheOnDisk(cacheOnDisk)
				.extraForDownloader(item.getToken()).build();
		mLoader.displayImage(item.getValidUrl(), imageView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Also kept under the URL followed by the user id, where getBitmapFromCache is asked.
				if (loadedImage != null) // none for an empty address
					mLoader.getMemoryCache().put(imageUri + item.getUserId(), loadedImage);
			}
		});
	}

	public Bitmap getBitmapFromSDCard(String url, String userId) {
		// Finds the URL's file in the disk cache and decodes it at full size; null when it is not
		// cached.
		File file = DiskCacheUtils.findInCache(url, mLoader.getDiskCache());
		return file != null ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public Bitmap getBitmapByRid(int rid) {
		return BitmapFactory.decodeResource(mContext.getResources(), rid);
	}

	public Bitmap getBitmapFromCache(String url) {
		// Returns the first memory-cache entry whose key begins with the given string, or null if
		// none does.
		List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(url, mLoader.getMemoryCache());
		return bitmaps.isEmpty() ? null : bitmaps.get(0);
	}

	public void onStart() {
		onResume();
	}

	public void onResume() {
		mLoader.resume();
		mState = State.STATE_ON;
	}

	public void onPause() {
		mLoader.pause();
		mState = State.STATE_PAUSED;
	}

	public void onReset() {
		// Empties the memory cache only; disk files stay.
		mLoader.clearMemoryCache();
	}

	public void onDestory() {
		// Stops the shared loader's pending and running displays.
		mLoader.stop();
		mState = State.STATE_OFF;
	}

	public State getState() {
		return mState;
	}

	private static class TokenDownloader extends BaseImageDownloader {

		TokenDownloader(Context context) {
			super(context);
		}

		@Override
		protected HttpURLConnection createConnection(String url, Object token) throws IOException {
			HttpURLConnection conn = super.createConnection(url, token);
			// A null or empty token leaves the request without an Authorization header.
			if (token != null && !TextUtils.isEmpty(token.toString())) {
				conn.addRequestProperty("Authorization", token.toString());
			}
			return conn;
		}
	}
}

/*
 * Implements IDownloader on top of one ImageDownloader, created in the constructor with the name
 * "drabenor" and the value 0.1f. Each download builds an ImageItem from a cloned template, fills
 * in the token, user id and URL, and hands it to the downloader with ic_anon_medium as the
 * placeholder. The lifecycle methods forward to the downloader only when it exists, while setState
 * and clearCache do nothing.
 */
package com.drabenor.sg.partner.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.drabenor.framework.http.HttpUrl;
import com.drabenor.framwork.bitmap.ImageDownloader;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.shared.models.Member;

public final class DownloaderImpl implements IDownloader {

	private ImageDownloader mCacheManager;

	/**
	 * Template for requests; each call fills the object returned by clone() instead of changing
	 * this field.
	 */
	private final ImageItem mImageItem = new ImageItem();

	private final Context mContext;

	/**
	 * 初始化一个Context
	 * 
	 * @param context
	 */
	protected DownloaderImpl(Context context) {
		// Keeping the application context avoids holding on to an activity; getBitmap uses it to
		// build a throwaway ImageView.
		mContext = context.getApplicationContext();
		checkCacheManager(context);
	}

	@Override
	public void downloadBitmap(Member member, String iconUrl, ImageView imageView) {
		ImageItem item = mImageItem.clone();
		item.setToken(member.getToken());
		item.setUserId(member.getUserId());
		// The icon path is appended to HttpUrl.serverContactlist, so iconUrl must be relative to
		// that prefix.
		item.setValidUrl(HttpUrl.serverContactlist + iconUrl);
		mCacheManager.downloadBitmap(item, imageView, R.drawable.ic_anon_medium, true);
	}

	@Override
	public void downloadBitmap(String iconUrl, ImageView imageView) {
		ImageItem item = mImageItem.clone();
		item.setToken("");
		// Requests without a member use an empty token and the fixed user id "123", and iconUrl is
		// used as given, without a prefix.
		item.setUserId("123");
		item.setValidUrl(iconUrl);
		mCacheManager.downloadBitmap(item, imageView, R.drawable.ic_anon_medium, true);
	}

	@Override
	public void downloadFromSDCardCache(String photoUrl, String userId, ImageView imageView) {
		// An empty userId is replaced with the same "123" used for requests without a member, so
		// the SD card lookup is keyed the same way.
		if("".equals(userId)){
			userId = "123";
		}
		Bitmap bitmap = mCacheManager.getBitmapFromSDCard(photoUrl, userId);
		// When nothing is found on the SD card, the placeholder drawable is shown instead.
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			imageView.setImageBitmap(mCacheManager.getBitmapByRid(R.drawable.ic_anon_medium));
	}

	
	@Override
	public Bitmap getBitmap(Member member, String iconUrl) {
		// The cache key is the prefix plus iconUrl plus userId; for example, iconUrl "a.png" and
		// userId "7" give serverContactlist + "a.png7".
		String url = HttpUrl.serverContactlist + iconUrl + member.getUserId();
		Bitmap bp = null;
		bp = mCacheManager.getBitmapFromCache(url);
		// On a cache miss this starts a download into a throwaway view and still returns null for
		// now; any exception from starting it is dropped.
		if (bp == null) {
			try {
				downloadBitmap(member, iconUrl, new ImageView(mContext));
			} catch (Exception e) {
			}
		}
		if (mCacheManager == null) {
			bp = null;
		}
		return bp;
	}

	/**
	 * Creates the image downloader if it does not exist yet
	 * 
	 * @param context
	 */
	private void checkCacheManager(Context context) {
		// Creates the downloader only once, so repeated calls keep the existing cache.
		if (mCacheManager == null) {
			mCacheManager = ImageDownloader.create(context, "drabenor", 0.1f);
		}
	}

	@Override
	public void onStart() {
		if (mCacheManager != null) {
			mCacheManager.onStart();
		}
	}

	@Override
	public void onReset() {
		if (mCacheManager != null) {
			mCacheManager.onReset();
		}
	}

	@Override
	public void onDestory() {
		if (mCacheManager != null) {
			mCacheManager.onDestory();
		}
	}

	@Override
	public void onPause() {
		if (mCacheManager != null) {
			mCacheManager.onPause();
		}
	}

	@Override
	public void onResume() {
		if (mCacheManager != null) {
			mCacheManager.onResume();
		}
	}

	@Override
	public void setState(ImageDownloader.State newState) {
	}

	@Override
	public void clearCache() {
	}

	/**
	 * Reports STATE_OFF when no downloader exists.
	 */
	@Override
	public ImageDownloader.State getState() {
		if (mCacheManager != null) {
			return mCacheManager.getState();
		} else {
			return ImageDownloader.State.STATE_OFF;
		}
	}

}

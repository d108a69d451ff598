/*
 * Declares the image-loading contract: fetching a bitmap by URL into an ImageView or returning it
 * as a Bitmap, optionally with a Member, and reading from the SD-card cache by URL and user id. It
 * also declares lifecycle hooks and an ImageDownloader.State that callers can read and set.
 */
package com.drabenor.sg.partner.http;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.drabenor.framwork.bitmap.ImageDownloader;
import com.dalvefen.sg.shared.models.Member;

public interface IDownloader {

	public abstract void downloadBitmap(String url, ImageView view);

	public abstract void downloadBitmap(Member uesrInfo, String url,ImageView imageView);

	public abstract Bitmap getBitmap(Member uesrInfo, String url);

	public abstract void downloadFromSDCardCache(String url, String userId,ImageView imageView);

	public abstract void onResume();

	public abstract void onStart();

	public abstract void onPause();

	public abstract void onDestory();

	public abstract void onReset();

	public abstract void clearCache();

	public abstract void setState(ImageDownloader.State newState);

	public abstract ImageDownloader.State getState();
}

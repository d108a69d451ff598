/*
 * Sets decode width and height to zero on the framework image item; clone returns a fresh default
 * item if super.clone refuses.
 */
package com.drabenor.sg.partner.http;

public class ImageItem extends com.drabenor.framwork.bitmap.ImageItem implements
		Cloneable {
	public ImageItem() {
		super();
		setDecodeHeight(0);
		setDecodeWidth(0);
	}

	@Override
	public ImageItem clone() {
		ImageItem item = null;
		try {
			item = (ImageItem) super.clone();
		} catch (CloneNotSupportedException e) {
			item = new ImageItem();
		}
		return item;
	}
}

package com.dalvefen.sg.partner.sdk.requests;

import android.text.TextUtils;

import com.dalvefen.sg.common.ApiRequest;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.File;
import java.io.Serializable;

/**
 * Request to send a file, raw data or serializable objects.
 *
 */
public class PartnerFileTransferRequest extends ApiRequest<MessageResponse> {
	/**
	 * Each constructor sets exactly one of fileInfo, fileData and objs; isFile, isRawFileData and
	 * isSerializableObjects rely on that.
	 */
	private final File fileInfo;
	private final boolean useSDCard;
	private final byte[] fileData;
	private final Serializable[] objs;

	/**
	 * Constructor that accepts a defined message type and the file location. If no folder is specified, the data will be saved
	 * using the name of the file.
	 *
	 * @param messageID The message ID.
	 * @param fileInfo The file object.
	 * @param folderName The string representation of folder to place object. If no folder is specified, the data will be saved using the
	 *            name of the file.
	 * @param useSDCard Whether or not the sdcard should be used.
	 */
	public PartnerFileTransferRequest(String messageID, File fileInfo, boolean useSDCard, String folderName) {
		// fileInfo must be non-null: it is dereferenced here, before any field is assigned.
		Logger.e("FILE_SDK", "sending file " + messageID + " fileInfo " + fileInfo + " exist?" + fileInfo.exists());
		this.messageID = messageID;
		this.fileInfo = fileInfo;
		this.fileData = null;
		this.objs = null;
		// metaString is the destination path. Folder "photos" with file "a.jpg" gives
		// "photos/a.jpg"; a null or empty folder gives just "a.jpg".
		if (folderName != null && !TextUtils.isEmpty(folderName)) {
			this.metaString = folderName + File.separator + fileInfo.getName();
		} else {
			this.metaString = fileInfo.getName();
		}
		this.useSDCard = useSDCard;
	}

	/**
	 * Constructor that accepts the byte data and file name to be displayed in the file list. Byte data can be anything from image data to
	 * custom byte data.
	 *
	 * @param fileData The raw data to send.
	 * @param fileName The filename representation of the data that will be used in the file listing.
	 * @param folderName The folder name (optional - used if it is part of a folder) of where the full file name should be placed.
	 * @param messageID
	 */
	public PartnerFileTransferRequest(String messageID, byte[] fileData, boolean useSDCard, String fileName, String folderName) {
		this.messageID = messageID;
		this.fileInfo = null;
		this.fileData = fileData;
		this.objs = null;
		// Same naming rule as the file constructor, but using the caller's fileName. The byte
		// array is stored as given.
		if (folderName != null && !TextUtils.isEmpty(folderName)) {
			this.metaString = folderName + File.separator + fileName;
		} else {
			this.metaString = fileName;
		}
		this.useSDCard = useSDCard;
	}

	/**
	 * Constructor that accepts serializable objects to send.
	 *
	 * @param objs The objects to send.
	 * @param messageID
	 */
	public PartnerFileTransferRequest(String messageID, Serializable[] objs) {
		this.messageID = messageID;
		this.fileData = null;
		this.fileInfo = null;
		this.objs = objs;
		// Object transfers always use this fixed destination and never the SD card.
		this.metaString = "dalvefen/objectData";
		this.useSDCard = false;
	}

	@Override
	public MessageResponse createResponse(int responseCode) {
		// Returns the progress-aware subclass, so callers may cast the result to
		// PartnerFileTransferResponse.
		return new PartnerFileTransferResponse(requestId, responseCode);
	}

	/**
	 * Gets the file information object, null if this is not a file transfer.
	 *
	 * @return
	 */
	public File getFileInfo() {
		return fileInfo;
	}

	/**
	 * Gets the current file data.
	 *
	 * @return
	 */
	public byte[] getFileData() {
		return fileData;
	}

	/**
	 * Gets the current serializable data.
	 *
	 * @return
	 */
	public Serializable[] getObjects() {
		return objs;
	}

	/**
	 * Returns whether or not the sdcard should be used.
	 *
	 * @return
	 */
	public boolean useSDCard() {
		return useSDCard;
	}

	/**
	 * Returns whether or not this is a file transfer.
	 *
	 * @return
	 */
	public boolean isFile() {
		return fileInfo != null;
	}

	/**
	 * Returns whether or not this is a raw data transfer.
	 *
	 * @return
	 */
	public boolean isRawFileData() {
		return fileData != null;
	}

	/**
	 * Returns whether or not this is a serializable data transfer.
	 *
	 * @return
	 */
	public boolean isSerializableObjects() {
		// Goes through getObjects(), so overriding that method changes this check.
		return getObjects() != null;
	}
}

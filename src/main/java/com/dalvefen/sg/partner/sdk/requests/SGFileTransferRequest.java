package com.dalvefen.sg.partner.sdk.requests;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.dalvefen.sg.common.ApiRequest;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.File;
import java.io.IOException;

/**
 * The base class for commands with response messages from the glasses that would be stored and read in a file location. The root location can be an
 * internal location of this application or a folder on the external storage.
 * 
 */
public class SGFileTransferRequest<T extends SGFileTransferResponse> extends ApiRequest<SGFileTransferResponse> {
	/** The file where the response message should be stored. */
	public final File rootFile;

	/**
	 * Creates a new instance with the specified location of the response message location as internal to this application.
	 * 
	 * @param ctx The context from which to get the file stream path.
	 * @param messageID The ID of the message request.
	 * @param saveLoc The location of the file where the response message will be saved until read or replaced..
	 * @throws IOException
	 */
	public SGFileTransferRequest(Context ctx, String messageID, String saveLoc) throws IOException {
		// Defaults to the internal files directory, not the cache.
		this(ctx, messageID, saveLoc, false);
	}

	/**
	 * Creates a new instance with the specified location of the response message location as internal to this application.
	 * 
	 * @param ctx The context from which to get the file stream path or the cache directory.
	 * @param messageID The ID of the message request.
	 * @param saveLoc The location of the message response; only the last part of the path is used as the local file name.
	 * @param useCache If set to true the cache directory is used. Else the file will be stored in a Files directory.
	 * @throws IOException
	 */
	public SGFileTransferRequest(Context ctx, String messageID, String saveLoc, boolean useCache) throws IOException {
		// Get the file name and use the context to find the file.
		String filename = saveLoc;
		// Keeps only the last path segment for the local name: "gallery/img1.jpg" gives
		// "img1.jpg". getFileStreamPath rejects names that contain a separator.
		if (saveLoc.contains(File.separator)) {
			String[] tokens = TextUtils.split(saveLoc, File.separator);
			filename = tokens[tokens.length - 1];
		}

		// With useCache, rootFile is a file of that name inside the cache directory.
		// getFileStreamPath only resolves a path; it does not create the file.
		rootFile = useCache ? new File(ctx.getCacheDir(), filename) : ctx.getFileStreamPath(filename);
		Logger.e("FILE_SDK", "Getting file " + messageID + " fileInfo " + saveLoc);
		Logger.e("TEST_SDK", "File location = " + rootFile);
		this.messageID = messageID;
		// metaString keeps the caller's full saveLoc, not the trimmed name.
		metaString = saveLoc;
	}

	/**
	 * Creates a new instance with the specified location of the response message location in the "Dalvefen" folder of the given environment type.
	 * 
	 * @param messageID The ID of the message request.
	 * @param environmentType The type of the environment which can be from {@link android.os.Environment#DIRECTORY_DCIM}, {@link android.os.Environment#DIRECTORY_MUSIC}, etc.
	 * @param destinationFilename The name of the file where the response message will be saved until read or replaced. If it contains a path, the file is placed in the "Dalvefen"
	 *            folder and only the last part is used as the file name.
	 * @throws IOException If the folder cannot be created on the external storage.
	 */
	public SGFileTransferRequest(String messageID, String environmentType, String destinationFilename) throws IOException {
		// The fixed sub-folder is used only when destinationFilename contains a separator.
		this(messageID, environmentType, "Dalvefen", destinationFilename);
	}

	/**
	 * Creates a new instance with the specified location of the response message location in the environment folder of the given environment type. If the
	 * destinationFilename contains a path, the file is placed in the given subFolder and only the last part of the path is used as the file name.
	 * 
	 * @param messageID The ID of the message request.
	 * @param environmentType The type of the environment which can be from {@link android.os.Environment#DIRECTORY_DCIM}, {@link android.os.Environment#DIRECTORY_MUSIC}, etc.
	 * @param subFolder The name of any sub-folder desired in the environment folder of the given environment type.
	 * @param destinationFilename The name of the file where the response message will be saved until read or replaced.
	 * @throws IOException If the folder cannot be created on the external storage.
	 */
	public SGFileTransferRequest(String messageID, String environmentType, String subFolder, String destinationFilename) throws IOException {
		// We get the folder where we will place the file that is sent to the call back.
		File directory = Environment.getExternalStoragePublicDirectory(environmentType);
		// We get the file to be used in the directories.
		int lastSlashPos = destinationFilename.lastIndexOf(File.separator);
		// "pics/a.jpg" gives filename "a.jpg"; a name without a separator is used whole.
		String filename = destinationFilename;
		if (lastSlashPos > -1) {
			filename = destinationFilename.substring(lastSlashPos + 1);
		}
		// Create the sub-folder if a path is present.
		File outerFolder = directory;
		// The given path is replaced by subFolder: "x/y/a.jpg" with subFolder "S" ends up as
		// <public dir>/S/a.jpg. Without a separator the file sits directly in the public
		// directory.
		if (lastSlashPos > -1) {
			outerFolder = new File(directory, subFolder);
			// An existing folder is fine; mkdirs also creates any missing parents.
			if (!outerFolder.exists() && !outerFolder.mkdirs()) {
				throw new IOException("Error making folder at external storage.");
			}
		}
		rootFile = new File(outerFolder, filename);

		this.messageID = messageID;
		// As in the internal constructor, the full destinationFilename is sent as metaString.
		metaString = destinationFilename;
	}

	/**
	 * Gets the file where the message response is stored.
	 * 
	 * @return The file of the stored reply.
	 */
	public File getRootFile() {
		return rootFile;
	}

	@Override
	public SGFileTransferResponse createResponse(int responseCode) {
		// Every response from this request points at the same rootFile.
		return new SGFileTransferResponse(rootFile, requestId, responseCode);
	}
}

package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the reply file downloaded for a PhotoUrlRequest and turns it into a list of
 * MediaImageInfo.
 */
public class PhotoUrlResponse extends SGFileTransferResponse {
	/** The photos read from the SmartGlasses. */
	private List<MediaImageInfo> photos;

	/**
	 * Default constructor. Clients should not instantiate this.
	 * 
	 * @param fileLoc The absolute file location where the response will be downloaded to.
	 * @param requestId The ID of the request
	 * @param responseCode The response code to return
	 */
	public PhotoUrlResponse(File fileLoc, String requestId, int responseCode) {
		super(fileLoc, requestId, responseCode);
		photos = new ArrayList<MediaImageInfo>();
	}

	@Override
	public void parseResponse(String message) {
		super.parseResponse(message);
		
		// Cleared first so a repeated parse never mixes old and new entries.
		photos.clear();
		
		BufferedReader br = null;
		boolean success = true;
		try {
			FileReader fr = new FileReader(file);
			br = new BufferedReader(fr);

			// Line breaks are dropped while joining; JSON allows this between tokens.
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			// Expects {"photoPaths":[{"path","orientation","mimeType","created"}, ...]}. A missing
			// key or wrong type in any entry throws JSONException and fails the whole parse.
			JSONObject jobject = new JSONObject(sb.toString());
			JSONArray jarray = jobject.getJSONArray("photoPaths");
			for (int i = 0, isize = jarray.length(); i < isize; ++i) {
				JSONObject obj = jarray.getJSONObject(i);
			    String path = obj.getString("path");
			    int orientation = obj.getInt("orientation");
			    String mimeType = obj.getString("mimeType");
			    long created = obj.getLong("created");

			    // Video entries stay in the list and are only flagged by their mime type.
			    boolean video = Utils.isOfType("video", mimeType);
			    photos.add(new MediaImageInfo(path, orientation, created, video));
			}
		} catch (FileNotFoundException ex) {
			success = false;
		} catch (IOException e) {
			success = false;
		} catch (JSONException e) {
			success = false;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				// nothing to do
			}
		}
		
		// All or nothing: after any read or JSON failure, entries already added are dropped and
		// responseCode becomes -101.
		if (!success) {
			photos.clear();
			responseCode = PARSING_ERROR;
		}
	}

	/**
	 * Gets the current number of photos in the the most recently downloaded photo response.
	 * 
	 * @return The current count of the number of photos.
	 */
	public int getPhotoCount() {
		return photos != null ? photos.size() : 0;
	}

	/**
	 * Returns the photos contained in the latest photo response.
	 * 
	 * @return The latest photo list.
	 */
	public List<MediaImageInfo> getPhotos() {
		return photos;
	}
}

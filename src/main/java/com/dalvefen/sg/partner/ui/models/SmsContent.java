/*
 * Each getSmsInfo call queries the given URI for id, address, body, date and type, sorted newest
 * first. It copies each row into an SMSInfo, closes the cursor and returns the list. A null cursor
 * gives an empty list.
 */
package com.dalvefen.sg.partner.ui.models;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.dalvefen.sg.shared.models.SMSInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the messages of the SMS provider, newest first. The provider's type becomes the status
 * (1 received, 2 sent).
 */
public class SmsContent {

	private final ContentResolver resolver;
	private final Uri uri;

	public SmsContent(ContentResolver resolver, Uri uri) {
		this.resolver = resolver;
		this.uri = uri;
	}

	public List<SMSInfo> getSmsInfo() {
		List<SMSInfo> infos = new ArrayList<SMSInfo>();
		Cursor cursor = resolver.query(uri, new String[] { "_id", "address", "body", "date", "type" },
				null, null, "date desc");
		if (cursor == null) {
			return infos;
		}
		while (cursor.moveToNext()) {
			SMSInfo info = new SMSInfo();
			// Column indexes follow the projection's order, so reordering the projection means
			// changing these getters too.
			info.set_id(cursor.getString(0));
			info.setPhoneNumber(cursor.getString(1));
			info.setContent(cursor.getString(2));
			info.setCreation_time(cursor.getLong(3));
			info.setStatus(cursor.getInt(4));
			infos.add(info);
		}
		cursor.close();
		return infos;
	}
}

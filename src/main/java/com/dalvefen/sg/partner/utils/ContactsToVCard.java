/*
 * Builds vCard 3.0 text from the contacts provider in two passes. fetchContacts first reads every
 * contact's id, name and photo address, then one query over the data rows adds phone numbers,
 * e-mail addresses and organisation to the matching card. sendContactsFile writes those cards to a
 * UTF-8 file in the app's files directory, escaping each value. It reports start to the given
 * handler, then failure or success with the file.
 */
package com.dalvefen.sg.partner.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dalvefen.sg.partner.ui.models.VCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's contacts and writes them as one vCard 3.0 file for the glasses.
 */
public class ContactsToVCard {

	private final Context context;

	public ContactsToVCard(Context context) {
		this.context = context;
	}

	/**
	 * The contacts by name, each with its phone numbers, e-mail addresses and organisation. Reads
	 * the contacts provider, so it belongs off the UI thread.
	 */
	public List<VCard> fetchContacts() {
		// Keyed by contact id so the data rows can find their card; the linked map keeps the name
		// order of the first query.
		Map<Long, VCard> cards = new LinkedHashMap<Long, VCard>();
		Cursor contacts = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.PHOTO_URI },
				null, null, ContactsContract.Contacts.DISPLAY_NAME);
		// A null cursor gives an empty list rather than null.
		if (contacts == null) {
			return new ArrayList<VCard>();
		}
		try {
			while (contacts.moveToNext()) {
				VCard card = new VCard();
				card.setName(contacts.getString(1));
				card.setPhotoUri(contacts.getString(2));
				cards.put(contacts.getLong(0), card);
			}
		} finally {
			contacts.close();
		}

		// One query for all three kinds avoids a query per contact; its rows come in no requested
		// order, so each is matched through the map.
		Cursor data = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
						ContactsContract.Data.DATA1 },
				ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)",
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE },
				null);
		if (data != null) {
			try {
				while (data.moveToNext()) {
					VCard card = cards.get(data.getLong(0));
					String mimeType = data.getString(1);
					String value = data.getString(2);
					// Skips rows of contacts missing from the first query and rows with no value.
					if (card == null || value == null) {
						continue;
					}
					if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
						card.getPhoneNumbers().add(value);
					} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
						card.getEmails().add(value);
					} else {
						// Only the organisation kind reaches here; a later organisation row
						// replaces an earlier one.
						card.setOrganization(value);
					}
				}
			} finally {
				data.close();
			}
		}
		return new ArrayList<VCard>(cards.values());
	}

	/**
	 * Writes every contact to files/&lt;Bluetooth address&gt;.vcf, the file that
	 * SGPartnerSDK.sendContactsVCF sends, and reports it to the handler on the calling thread.
	 */
	public void sendContactsFile(ContactsToVCardFileCompletionHandler handler) {
		handler.start();
		File file = context.getFileStreamPath(BluetoothAdapter.getDefaultAdapter().getAddress() + ".vcf");
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				for (VCard card : fetchContacts()) {
					writer.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
					// The whole name goes in the given-name slot: "Ann Lee" gives N:;Ann Lee;;;
					// and FN:Ann Lee, and a null name gives empty fields.
					writer.write("N:;" + escape(card.toString()) + ";;;\r\n");
					writer.write("FN:" + escape(card.toString()) + "\r\n");
					if (card.getOrganization() != null) {
						writer.write("ORG:" + escape(card.getOrganization()) + "\r\n");
					}
					for (String number : card.getPhoneNumbers()) {
						writer.write("TEL:" + escape(number) + "\r\n");
					}
					for (String email : card.getEmails()) {
						writer.write("EMAIL:" + escape(email) + "\r\n");
					}
					writer.write("END:VCARD\r\n");
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// Returns so that success never follows a failure; an error thrown by close lands here
			// too.
			handler.fail();
			return;
		}
		handler.success(file);
	}

	/**
	 * vCard text escapes backslashes, commas, semicolons and line breaks.
	 */
	private static String escape(String value) {
		// Backslashes go first so the backslashes added by later steps are not doubled, and CRLF
		// is replaced before a lone LF so it becomes a single \n, turning a;b, CRLF, c into
		// a\;b\nc.
		return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\r\n", "\\n")
				.replace("\n", "\\n");
	}

	/**
	 * start is called first, then fail after an IOException or success with the written file.
	 */
	public interface ContactsToVCardFileCompletionHandler {
		void start();

		void success(File file);

		void fail();
	}
}

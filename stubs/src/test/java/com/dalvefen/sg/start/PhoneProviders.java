/*
 * A plain stand-in for the phone's own calendar and contacts providers, which Robolectric lacks.
 * It holds the events and contacts that a test adds and answers the app's queries as Android's
 * providers do: the calendar instances that overlap a time window, the contacts by name, and
 * their phone, e-mail and organisation rows.
 */
package com.dalvefen.sg.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

public final class PhoneProviders {

	private PhoneProviders() {
	}

	/** Column values of a row by column name; a column the row lacks reads null. */
	private static void addRow(MatrixCursor cursor, String[] columns, Map<String, Object> row) {
		Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = row.get(columns[i]);
		}
		cursor.addRow(values);
	}

	/** A provider that the app only reads. */
	private abstract static class ReadOnly extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}

	/** The calendar: events as instances, each on its start and end time. */
	public static final class Calendar extends ReadOnly {
		private final List<Map<String, Object>> events = new ArrayList<>();

		public static Calendar install() {
			return Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
		}

		public Calendar add(String title, long start, long end) {
			Map<String, Object> event = new LinkedHashMap<>();
			event.put(CalendarContract.Instances.TITLE, title);
			event.put(CalendarContract.Instances.DTSTART, start);
			event.put(CalendarContract.Instances.DTEND, end);
			event.put(CalendarContract.Instances.ALL_DAY, 0);
			events.add(event);
			return this;
		}

		/** instances/when/begin/end: the instances that overlap the window, with every column when none is named. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			List<String> path = uri.getPathSegments();
			long begin = Long.parseLong(path.get(2)), end = Long.parseLong(path.get(3));
			String[] columns = projection != null ? projection : new String[] {CalendarContract.Instances.TITLE, CalendarContract.Instances.DTSTART,
					CalendarContract.Instances.DTEND, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.DURATION};
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Map<String, Object> event : events) {
				if ((long) event.get(CalendarContract.Instances.DTSTART) <= end && (long) event.get(CalendarContract.Instances.DTEND) >= begin) {
					addRow(cursor, columns, event);
				}
			}
			return cursor;
		}
	}

	/** The contacts: a name each, with phone numbers as data rows. */
	public static final class Contacts extends ReadOnly {
		private final List<Map<String, Object>> contacts = new ArrayList<>(), data = new ArrayList<>();

		public static Contacts install() {
			return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		}

		public Contacts add(String name, String... phones) {
			Map<String, Object> contact = new LinkedHashMap<>();
			long id = contacts.size() + 1;
			contact.put(ContactsContract.Contacts._ID, id);
			contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
			contacts.add(contact);
			for (String phone : phones) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put(ContactsContract.Data.CONTACT_ID, id);
				row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				row.put(ContactsContract.Data.DATA1, phone);
				data.add(row);
			}
			return this;
		}

		/** contacts: all, by name; data: the rows of the MIME types given as selection arguments. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			boolean isData = uri.getPathSegments().get(0).equals("data");
			MatrixCursor cursor = new MatrixCursor(projection);
			List<Map<String, Object>> rows = new ArrayList<>(isData ? data : contacts);
			if (!isData) {
				rows.sort(Comparator.comparing(r -> (String) r.get(ContactsContract.Contacts.DISPLAY_NAME)));
			}
			for (Map<String, Object> row : rows) {
				if (!isData || selectionArgs == null || Arrays.asList(selectionArgs).contains(row.get(ContactsContract.Data.MIMETYPE))) {
					addRow(cursor, projection, row);
				}
			}
			return cursor;
		}
	}
}

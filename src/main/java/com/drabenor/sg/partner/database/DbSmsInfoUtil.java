/*
 * Stores SMSInfo records in the "smsinfo" table through the shared helper from
 * DataBaseConfig.getDbhelper(). insertSmsInfoItem first asks getSmsById whether the _id is already
 * stored and inserts only when it is not, so an existing row is left as it was. updateSmsInfo
 * changes only the status and flag columns of a row found by _id. getSmsInfoList reads rows
 * newest-first into new SMSInfo objects, and clear empties the table.
 */
package com.drabenor.sg.partner.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.dalvefen.sg.shared.models.SMSInfo;

import java.util.ArrayList;

public class DbSmsInfoUtil {

	/**
	 * Returns 0 when a row with this _id already exists or when the insert throws; otherwise
	 * returns the value from the helper's insertItem.
	 */
	public long insertSmsInfoItem(SMSInfo smsinfo) {
		long tag = 0;
		// Existence check by _id; a positive result skips the insert entirely rather than
		// updating.
		int tmptag = getSmsById(smsinfo.get_id());
		if (tmptag <= 0) {
			ContentValues values = new ContentValues();
			values.put("_id", smsinfo.get_id());
			values.put("creation_time", smsinfo.getCreation_time());
			values.put("contactid", smsinfo.getContactid());
			values.put("phoneNumber", smsinfo.getPhoneNumber());
			values.put("status", smsinfo.getStatus());
			values.put("content", smsinfo.getContent());
			values.put("isread", smsinfo.getIsread());
			values.put("isdelete", smsinfo.getIsdelete());
			values.put("iscollection", smsinfo.getIscollection());
			values.put("issync", smsinfo.getIsSync());
			// Failures are only logged under the tag "sms", so a failed insert is seen by callers
			// as a return of 0.
			try {
				tag = DataBaseConfig.getDbhelper().insertItem("smsinfo", values);
			} catch (Exception e) {
				Log.i("sms", "insertSmsInfoItem ---" + e.getMessage());
			}
		}
		return tag;
	}

	/**
	 * Returns 1 if at least one row has the given _id and 0 otherwise; the ordering has no effect
	 * on this result.
	 */
	public int getSmsById(String _id) {
		int tmpflag = 0;
		String where = "_id = ?";
		String[] whereValue = { _id };
		String orderBy = "creation_time desc";
		Cursor cursor = DataBaseConfig.getDbhelper().query("smsinfo", null, where, whereValue, null, null, orderBy, null);
		if (cursor.getCount() == 0) {
			tmpflag = 0;
			cursor.close();
		} else {
			// A cursor that reports rows but cannot move to its first one is treated as no match.
			if (!cursor.moveToFirst()) {
				tmpflag = 0;
				cursor.close();
			} else {
				tmpflag = 1;
				cursor.close();
			}

		}
		return tmpflag;
	}

	/**
	 * Only status, isread, isdelete, iscollection and issync are written, so creation_time,
	 * contactid, phoneNumber and content keep their stored values; the result is whatever the
	 * helper's update returns.
	 */
	public long updateSmsInfo(SMSInfo smsinfo) {
		ContentValues values = new ContentValues();
		values.put("status", smsinfo.getStatus());
		values.put("isread", smsinfo.getIsread());
		values.put("isdelete", smsinfo.getIsdelete());
		values.put("iscollection", smsinfo.getIscollection());
		values.put("issync", smsinfo.getIsSync());
		String where = "_id = ?";
		String[] whereArg = { smsinfo.get_id() };
		return DataBaseConfig.getDbhelper().update("smsinfo", values, where, whereArg);
	}

	/**
	 * The where string is passed as the selection with no bound arguments, so any values must
	 * already be written into it. An empty result gives an empty list, never null.
	 */
	public ArrayList<SMSInfo> getSmsInfoList(String where) {
		ArrayList<SMSInfo> timelines = new ArrayList<SMSInfo>();
		String orderBy = "creation_time desc";
		Cursor cursor = DataBaseConfig.getDbhelper().query("smsinfo", null, where, null, null, null,
				orderBy, null);
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			if (!cursor.moveToFirst()) {
				cursor.close();
			} else {
				// Each row is read into a fresh SMSInfo, with columns looked up by name, until
				// moveToNext steps past the last row.
				while (!cursor.isAfterLast()) {
					SMSInfo mSmsInfo = new SMSInfo();
					mSmsInfo.set_id(cursor.getString(cursor.getColumnIndex("_id")));
					mSmsInfo.setCreation_time(cursor.getLong(cursor
							.getColumnIndex("creation_time")));
					mSmsInfo.setContactid(cursor.getString(cursor
							.getColumnIndex("contactid")));
					mSmsInfo.setPhoneNumber(cursor.getString(cursor
							.getColumnIndex("phoneNumber")));
					mSmsInfo.setStatus(cursor.getInt(cursor
							.getColumnIndex("status")));
					mSmsInfo.setContent(cursor.getString(cursor
							.getColumnIndex("content")));
					mSmsInfo.setIsread(cursor.getInt(cursor
							.getColumnIndex("isread")));
					mSmsInfo.setIsdelete(cursor.getInt(cursor
							.getColumnIndex("isdelete")));
					mSmsInfo.setIscollection(cursor.getInt(cursor
							.getColumnIndex("iscollection")));
					mSmsInfo.setIsSync(cursor.getInt(cursor
							.getColumnIndex("issync")));
					timelines.add(mSmsInfo);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return timelines;
	}

	/**
	 * No selection is given, so every row in the table is deleted.
	 */
	public void clear() {
		DataBaseConfig.getDbhelper().delete("smsinfo", null, null);
	}
}

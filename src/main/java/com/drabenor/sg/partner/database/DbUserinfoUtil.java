/*
 * Keeps login data for users in the "userinfo" table. insertUserinfo acts as an upsert: it asks
 * getUserById whether the userid is stored and calls updateMember if so, otherwise it inserts all
 * six columns. getdbToken reads the token of the first row returned by an unfiltered query.
 */
package com.drabenor.sg.partner.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dalvefen.sg.shared.models.Member;

public class DbUserinfoUtil {
	/**
	 * Returns the update result for a known userid, the insert result for a new one, or 0 if the
	 * insert throws, since that exception is silently dropped.
	 */
	public long insertUserinfo(Member member) {
		long tag = 0;
		int tmptag = getUserById(member.getUserId());
		if (tmptag > 0) {
			tag = updateMember(member);
		} else {
			ContentValues values = new ContentValues();
			values.put("userid", member.getUserId());
			values.put("loginname", member.getLoginName());
			values.put("pwd", member.getUserPwd());
			values.put("token", member.getToken());
			values.put("accesstoken", member.getMaccesstoken());
			values.put("mutabletoken", member.getMutabletoken());
			try {
				tag = DataBaseConfig.getDbhelper().insertItem("userinfo", values);
			} catch (Exception e) {
			}
		}
		return tag;
	}

	/**
	 * Returns "" when the table is empty; with several rows the token comes from whichever row the
	 * unordered query yields first.
	 */
	public String getdbToken() {
		String token = "";
		Cursor cursor = DataBaseConfig.getDbhelper().query("userinfo", null, null, null, null, null,
				null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			if (cursor.moveToFirst()) {
				token = cursor.getString(cursor.getColumnIndex("token"));
				cursor.close();
			} else {
				cursor.close();
			}

		}
		return token;
	}

	/**
	 * Returns 1 if any row has the given userid and 0 otherwise.
	 */
	public int getUserById(String userid) {
		int tmpflag = 0;
		String where = "userid = ?";
		String[] whereValue = { userid };
		Cursor cursor = DataBaseConfig.getDbhelper().query("userinfo", null, where, whereValue, null,
				null, null, null);
		if (cursor.getCount() == 0) {
			tmpflag = 0;
			cursor.close();
		} else {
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
	 * Rewrites every stored column except userid, which is only used to select the row.
	 */
	public long updateMember(Member member) {
		ContentValues values = new ContentValues();
		values.put("loginname", member.getLoginName());
		values.put("pwd", member.getUserPwd());
		values.put("token", member.getToken());
		values.put("accesstoken", member.getMaccesstoken());
		values.put("mutabletoken", member.getMutabletoken());
		String where = "userid = ?";
		String[] whereArg = { member.getUserId() };
		return DataBaseConfig.getDbhelper().update("userinfo", values, where, whereArg);
	}
}

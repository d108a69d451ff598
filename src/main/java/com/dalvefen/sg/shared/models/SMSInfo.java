/*
 * Value object for one text message row: id, creation time, contact id, number, direction status
 * and content, plus integer flags for read, deleted, collected and synced. Each value is set and
 * read through plain accessors with no checks.
 */
package com.dalvefen.sg.shared.models;

/**
 * A text message as stored in the smsinfo table, synced to the member server and sent to the
 * glasses. The status follows the SMS provider's type: 1 received, 2 sent.
 */
public class SMSInfo {

	/**
	 * Shared by all instances; compare status against these fields rather than repeating the
	 * numbers.
	 */
	public static int status_receive = 1;
	public static int status_send = 2;

	/**
	 * The row id is held as a string, not a number.
	 */
	private String _id;
	private long creation_time;
	private String contactid;
	private String phoneNumber;
	private int status;
	private String content;
	private int isread;
	private int isdelete;
	private int iscollection;
	private int issync;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public long getCreation_time() {
		return creation_time;
	}

	public void setCreation_time(long creation_time) {
		this.creation_time = creation_time;
	}

	public String getContactid() {
		return contactid;
	}

	public void setContactid(String contactid) {
		this.contactid = contactid;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public int getIsdelete() {
		return isdelete;
	}

	public void setIsdelete(int isdelete) {
		this.isdelete = isdelete;
	}

	public int getIscollection() {
		return iscollection;
	}

	public void setIscollection(int iscollection) {
		this.iscollection = iscollection;
	}

	public int getIsSync() {
		return issync;
	}

	public void setIsSync(int issync) {
		this.issync = issync;
	}
}

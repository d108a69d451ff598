/*
 * Plain holder for the signed-in account as the member server describes it: credentials, several
 * tokens, profile fields, flags for binding, experience and online state, and a list of MyContact
 * entries. It has no logic of its own; every value goes in and out through its accessors.
 */
package com.dalvefen.sg.shared.models;

import java.util.ArrayList;

/**
 * The signed-in account: login, tokens and profile as the member server gives them. UserName is
 * the nickname. Birthday stays null until the profile is known.
 */
public class Member {

	/**
	 * Identifiers and profile values are kept as the strings received; nothing here checks or
	 * normalises them.
	 */
	private String userId;
	private String loginName;
	private String userPwd;
	private String token;
	private String maccesstoken;
	private String mutabletoken;
	/**
	 * Starts as an empty string, so getUserName gives "" rather than null unless a caller sets
	 * null.
	 */
	private String userName = "";
	private String userPhone;
	private String userEmail;
	private String birthday;
	private String headPicture;
	/**
	 * Like userName, starts empty rather than null.
	 */
	private String realName = "";
	private String sex;
	private String accountId;
	private int bindingStatus;
	private boolean experience;
	private boolean onLine;
	private String appname;
	private String access_token;
	private String tokenType;
	/**
	 * Starts as an empty list; the getter returns this list itself, and the setter replaces it
	 * with whatever is passed, null included.
	 */
	private ArrayList<MyContact> list_myContacts = new ArrayList<MyContact>();

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMaccesstoken() {
		return maccesstoken;
	}

	public void setMaccesstoken(String maccesstoken) {
		this.maccesstoken = maccesstoken;
	}

	public String getMutabletoken() {
		return mutabletoken;
	}

	public void setMutabletoken(String mutabletoken) {
		this.mutabletoken = mutabletoken;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getHeadPicture() {
		return headPicture;
	}

	public void setHeadPicture(String headPicture) {
		this.headPicture = headPicture;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setBindingStatus(int bindingStatus) {
		this.bindingStatus = bindingStatus;
	}

	public boolean isExperience() {
		return experience;
	}

	public void setExperience(boolean experience) {
		this.experience = experience;
	}

	public boolean isOnLine() {
		return onLine;
	}

	public void setOnLine(boolean onLine) {
		this.onLine = onLine;
	}

	public ArrayList<MyContact> getList_myContacts() {
		return list_myContacts;
	}

	public void setList_myContacts(ArrayList<MyContact> list_myContacts) {
		this.list_myContacts = list_myContacts;
	}

	public String getAppname() {
		return appname;
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getTokenType() {
		return tokenType;
	}
}

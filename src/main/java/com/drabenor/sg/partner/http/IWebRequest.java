/*
 * Declares the contact, SMS-sync and app-token operations that HttpService passes to
 * WebRequestImpl, which is built on the same HttpVisitor as the member requests. Adding or
 * updating a contact takes an image stream with its type, and token uploads carry an encryption
 * flag. Every method is void, so each outcome arrives only through the supplied WebResponse.
 */
package com.drabenor.sg.partner.http;

import com.drabenor.framework.http.WebResponse;
import com.dalvefen.sg.shared.models.Member;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.SMSInfo;

import java.io.InputStream;

public interface IWebRequest {

	public abstract void getContacts(WebResponse response, Member member);

	public abstract void AddContacts(final WebResponse response, final MyContact mContact, final InputStream imgStream, final String imageType);

	public abstract void UpdateContacts(final WebResponse response, final MyContact mContact, final InputStream imgStream, final String imageType);

	public abstract void DeleteContacts(final WebResponse response, final String mContactId);

	public abstract void syncSmsInfo(final WebResponse response, final SMSInfo smsinfo);

	public abstract void uploadToken(final WebResponse response, final Member member, final boolean isEncrpty);

	public abstract void updateToken(final WebResponse response, final Member member, final String AppToken, final boolean isEncrpty);

	public abstract void deleteToken(final WebResponse response, final String AppToken);

	public abstract void getTokens(final WebResponse response, final Member member);

}

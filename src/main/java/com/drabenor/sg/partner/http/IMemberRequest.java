/*
 * Declares the account and glasses-device operations that HttpService passes to MemberRequestImpl.
 * They cover a verification code by phone number, registration, login, profile read and write,
 * password change and token refresh. They also cover listing, binding, unbinding and access-token
 * handling for devices. Every method returns void and takes a WebResponse, so results reach the
 * caller only through that callback.
 */
package com.drabenor.sg.partner.http;

import com.drabenor.framework.http.WebResponse;
import com.dalvefen.sg.partner.ui.models.SmartGlass;
import com.dalvefen.sg.shared.models.Member;

public interface IMemberRequest {

	public abstract void getIdentifyingCode(WebResponse response, String phoneno);

	public abstract void Register(WebResponse response, Member member, String verificationcode);

	public abstract void getMemberInfo(WebResponse response, Member member);

	public abstract void putMemberInfo(WebResponse response, Member member);

	public abstract void Login(WebResponse response, Member member);

	public abstract void Experience(WebResponse response, Member member);

	public abstract void updatePwd(WebResponse response, Member member, String newPwd);

	public abstract void getNewToken(WebResponse response, Member member);

	public abstract void getDeviceList(WebResponse response);

	public abstract void ModifyBindingState(WebResponse response, SmartGlass device);

	public abstract void UnBindingGlass(WebResponse response, SmartGlass device);

	public abstract void ModifyAccessToken(WebResponse response, SmartGlass device);

	public abstract void getAccessToken(WebResponse response, SmartGlass device);

}

/*
 * Record of token and account fields held as public strings with no accessors. toString joins
 * every field in declaration order, and a field never set prints as null.
 */
package com.dalvefen.sg.shared.models;

public class TokenInfo {
	public String Id;
	public String Userid;
	public String Openid;
	public String Access_token;
	public String Tokentype;
	public String Appname;
	public String Created;
	public String Expires_in;
	public String Expires_time;
	public String Username;
	public String Userpwd;

	@Override
	public String toString() {
		return "TokenInfo [Id=" + Id + ", Userid=" + Userid + ", Openid="
				+ Openid + ", Access_token=" + Access_token + ", Tokentype="
				+ Tokentype + ", Appname=" + Appname + ", Created=" + Created
				+ ", Expires_in=" + Expires_in + ", Expires_time="
				+ Expires_time + ", Username=" + Username + ", Userpwd="
				+ Userpwd + "]";
	}

}

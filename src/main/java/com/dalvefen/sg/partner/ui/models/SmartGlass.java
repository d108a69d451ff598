package com.dalvefen.sg.partner.ui.models;

/**
 * A pair of glasses bound to the account, as the member server lists it. BindingState is "0",
 * "1" or "3" (unbound).
 */
public class SmartGlass {

	private String serialNo;
	private String model;
	private String bindingState;
	private String accessToken;

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getBindingState() {
		return bindingState;
	}

	public void setBindingState(String bindingState) {
		this.bindingState = bindingState;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}

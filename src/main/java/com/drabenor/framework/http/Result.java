package com.drabenor.framework.http;

/**
 * The outcome of one request as BaseProxy reads it: code "1" or "-1" and the body text.
 */
public class Result {

	private String code;
	private String value;

	public Result cloneResult() {
		Result result = new Result();
		result.code = code;
		result.value = value;
		return result;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

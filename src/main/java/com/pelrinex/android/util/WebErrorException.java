/*
 * Exception for a failed web request. Alongside the message it keeps the request URL and, when one
 * arrived, the HTTP response, both set through their setters after construction. Only the URL
 * survives serialization; the response comes back null.
 */
package com.pelrinex.android.util;

import org.apache.http.HttpResponse;

/**
 * A web request that failed before the service could answer, such as a timeout. Carries the
 * requested URL and the response, when there was one.
 */
public class WebErrorException extends Exception {

	private static final long serialVersionUID = -3486730158617212453L;

	private String mRequestUrl;

	/**
	 * Not serializable, so it is left out when the exception is saved with the activity state.
	 */
	private transient HttpResponse mResponse;

	public WebErrorException(String message) {
		super(message);
	}

	public String getRequestUrl() {
		return mRequestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		mRequestUrl = requestUrl;
	}

	public HttpResponse getResponse() {
		return mResponse;
	}

	public void setResponse(HttpResponse response) {
		mResponse = response;
	}

	/**
	 * The message given at construction.
	 */
	public String getDetailMessage() {
		return getMessage();
	}
}

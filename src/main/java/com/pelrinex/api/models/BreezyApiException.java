package com.pelrinex.api.models;

/**
 * Encapsulates error information returned by the Breezy Print web service
 */
public class BreezyApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private String requestUrl;
	
	/**
	 * Request URL
	 */
	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * Request URL
	 */
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	private int error_code;
	
	/**
	 * Sets the associated numeric error code
	 */
	public void setError_code(int error_code) {
		this.error_code = error_code;
	}

	private String error_description;
	
	/**
	 * Gets the associated numeric error code
	 */
	public int getErrorCode() {
		return error_code;
	}

    /**
     * Gets the associated human readable error description
     */
	public String getDescription() {
		return error_description;
	}
	
	/**
	 * Returns null unless validation errors were assigned, so check before iterating.
	 */
	private ValidationError[] validation_errors;
	
	/**
	 * Gets the collection of validation errors associated with this exception, if any
	 */
	public ValidationError[] getValidationErrors() {
		return validation_errors;
	}
	
	/**
	 * This is the HTTP status, kept separate from the service's own error_code values in
	 * ErrorCodes.
	 */
	private int statusCode;
		
	/**
	 * Gets the http status code
	 */
	public int getStatusCode() {
		return statusCode;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
}

package com.pelrinex.android.util;

/**
 * This exception indicates that there is an error which the user should be informed about.
 */
public class DisplayableException extends Exception {

	private static final long serialVersionUID = 2962552438171622445L;

	private final int mFriendlyMessageId;
	private final Exception mOriginalException;

	/**
	 * The original exception is null here.
	 */
	public DisplayableException(int friendlyMessageId) {
		this(friendlyMessageId, null);
	}

	/**
	 * No message or cause goes to Exception, so getMessage() and getCause() return null. Use the
	 * resource id and getOriginalException instead.
	 */
	public DisplayableException(int friendlyMessageId, Exception originalException) {
		mFriendlyMessageId = friendlyMessageId;
		mOriginalException = originalException;
	}

	public int getFriendlyMessageId() {
		return mFriendlyMessageId;
	}

	public Exception getOriginalException() {
		return mOriginalException;
	}
}

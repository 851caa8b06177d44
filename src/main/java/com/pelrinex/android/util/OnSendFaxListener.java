/*
 * Callback with no arguments signalling that a fax should be sent.
 */
package com.pelrinex.android.util;

public interface OnSendFaxListener {
	void onSendFax();
}

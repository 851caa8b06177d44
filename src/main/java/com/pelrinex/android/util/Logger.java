/*
 * Routes application log messages and handled exceptions to the Crittercism crash reporter, and in
 * the dev environment also to Logcat. The log methods always leave a breadcrumb, which
 * leaveBreadcrumb splits into 140-character pieces, and report any exception passed in. The two
 * exception reporters carry extra fields to Crittercism by appending synthetic StackTraceElement
 * frames after the exception's own frames. They store the longer array with setStackTrace before
 * calling logHandledException.
 */
package com.pelrinex.android.util;

import android.util.Log;

import com.pelrinex.android.BreezyApplication;
import com.pelrinex.android.R;
import com.pelrinex.api.models.BreezyApiException;
import com.crittercism.app.Crittercism;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.HttpResponse;

public class Logger {

	/**
	 * Read once when the class loads, from the environment string resource, so
	 * BreezyApplication.getInstance() must return a live application before Logger is first used.
	 */
	private static final boolean IS_LOG_ENABLED = BreezyApplication.getInstance().getString(R.string.environment).equals("dev");

	/*
	 * (non-Javadoc) use this method for logging within the application. The
	 * log is always left as a breadcrumb on Crittercism; if the environment is
	 * set to Development, it is also written to Log cat
	 */
	public static void log(int logLevel, String tag, String message) {
		log(logLevel, tag, message, null);
	}

	/*
	 * (non-Javadoc) use this method for logging within the application. The
	 * log is always left as a breadcrumb on Crittercism; if the environment is
	 * set to Development, it is also written to Log cat
	 */
	public static void log(int logLevel, String tag, String message, Exception exception) {

		// save log on crittercism
		leaveBreadcrumb("TAG : " + tag + ", LOG : " + message);

		// save stack trace on crittercism
		if (exception != null) {
			logStackTraceOnCrittercism(exception);
		}

		// save log on device
		if (IS_LOG_ENABLED) {
			// WARN, ERROR, INFO and VERBOSE map to their own Log methods; any other level,
			// including Log.DEBUG and Log.ASSERT, falls through to Log.d.
			switch (logLevel) {
			case Log.WARN:
				Log.w(tag, message, exception);
				break;

			case Log.ERROR:
				Log.e(tag, message, exception);
				break;

			case Log.INFO:
				Log.i(tag, message, exception);
				break;

			case Log.VERBOSE:
				Log.v(tag, message, exception);
				break;

			default:
				Log.d(tag, message, exception);
				break;
			}
		}

	}

	/*
	 * (non-Javadoc) used for only logging stack trace on Crittercism
	 */
	public static void logStackTraceOnCrittercism(Exception exception) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		// Reports the exception as it is, with no extra frames appended.
		Crittercism.logHandledException(exception);
	}

	/*
	 * (non-Javadoc) used for logging exceptions on Crittercism
	 */
	public static void logGeneralExceptionOnCrittercism(Exception exception) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);

		// Stays 0 when getStackTrace returns null, so the copy loops below are skipped and the
		// added frames start at index 0.
		int originalExceptionStackLength = 0;
		StackTraceElement[] originalExceptionStack = exception.getStackTrace();
		if (originalExceptionStack != null) {
			originalExceptionStackLength = originalExceptionStack.length;
		}

		// Only these three types get extra frames; any other exception reaches logHandledException
		// with its stack trace unchanged.
		if (exception instanceof BreezyApiException) {
			// Add error description, status code & requested URL to the stack trace
			StackTraceElement[] stackTrace = new StackTraceElement[originalExceptionStackLength + 3];

			if (originalExceptionStack != null) {
				for (int i = 0; i < originalExceptionStack.length; i++) {
					stackTrace[i] = originalExceptionStack[i];
				}
			}

			// The field value goes in the file-name slot, and line numbers 0, 1 and 2 only order
			// the entries; with a 5-frame original the array has 8 slots, and these fill indexes
			// 5, 6 and 7.
			stackTrace[originalExceptionStackLength + 0] = new StackTraceElement("BreezyApiException", " :Error Description : ", ((BreezyApiException) exception).getDescription(), 0);
			stackTrace[originalExceptionStackLength + 1] = new StackTraceElement("BreezyApiException", " :Status Code : ", "" + ((BreezyApiException) exception).getStatusCode(), 1);
			stackTrace[originalExceptionStackLength + 2] = new StackTraceElement("BreezyApiException", " :Requested URL : ", ((BreezyApiException) exception).getRequestUrl(), 2);
			// Replaces the exception's own trace, so the appended frames stay on it; logging the
			// same exception again appends another set after them.
			exception.setStackTrace(stackTrace);
		} else if (exception instanceof DisplayableException) {
			// Add message displayed on the screen to the stack trace
			StackTraceElement[] stackTrace = new StackTraceElement[originalExceptionStackLength + 1];
			if (originalExceptionStack != null) {
				for (int i = 0; i < originalExceptionStack.length; i++) {
					stackTrace[i] = originalExceptionStack[i];
				}
			}

			// Resolves the friendly message id through the application's resources, so the
			// reported text is the localized message the user saw.
			stackTrace[originalExceptionStackLength + 0] = new StackTraceElement("BreezyDisplayableException", " :Localized Message : ", BreezyApplication.getInstance().getString(((DisplayableException) exception).getFriendlyMessageId()), 0);
			exception.setStackTrace(stackTrace);
		} else if (exception instanceof WebErrorException) {
			StackTraceElement[] stackTrace = new StackTraceElement[originalExceptionStackLength + 3];
			if (originalExceptionStack != null) {
				for (int i = 0; i < originalExceptionStack.length; i++) {
					stackTrace[i] = originalExceptionStack[i];
				}
			}

			String detailMessage = "";
			// When there is no HTTP response, the status stays "0" and the detail comes from
			// getDetailMessage instead of the response body.
			String statusCode = "0";
			String requestUrl = ((WebErrorException) exception).getRequestUrl();
			HttpResponse httpResponse = ((WebErrorException) exception).getResponse();
			if (httpResponse != null) {
				statusCode = httpResponse.getStatusLine().getStatusCode() + "";
				try {
					// Reads the response body as the detail message; if the stream cannot be read,
					// the exceptions are swallowed and the detail stays empty, so the report still
					// goes ahead.
					detailMessage = Utilities.readStreamFully(((WebErrorException) exception)
							.getResponse().getEntity().getContent());
				} catch (IllegalStateException e) {
					// do nothing here
				} catch (IOException e) {
					// do nothing here
				}

				stackTrace[originalExceptionStackLength + 0] = new StackTraceElement("BreezyWebErrorException",
						" :Detail Message : ", detailMessage, 0);
				stackTrace[originalExceptionStackLength + 1] = new StackTraceElement("BreezyWebErrorException",
						" :Status Code : ", statusCode, 1);
				stackTrace[originalExceptionStackLength + 2] = new StackTraceElement("BreezyWebErrorException",
						" :Request URL : ", requestUrl, 2);
			} else {
				detailMessage = ((WebErrorException) exception).getDetailMessage();
				stackTrace[originalExceptionStackLength + 0] = new StackTraceElement("BreezyWebErrorException",
						" :Detail Message : ", detailMessage, 0);
				stackTrace[originalExceptionStackLength + 1] = new StackTraceElement("BreezyWebErrorException",
						" :Status Code : ", statusCode, 1);
				stackTrace[originalExceptionStackLength + 2] = new StackTraceElement("BreezyWebErrorException",
						" :Request URL : ", requestUrl, 2);
			}
			exception.setStackTrace(stackTrace);
		}
		Crittercism.logHandledException(exception);
	}

	/*
	 * (non-Javadoc) used for logging exceptions on Crittercism
	 */
	public static void logDataOnCrittercism(Exception exception, String extraData) {
		// A null exception is ignored entirely: no frames, breadcrumbs or report are produced.
		if (exception == null) {
			// do not log on crittercism
		} else {
			StringWriter stringWriter = new StringWriter();
			PrintWriter  printWriter = new PrintWriter(stringWriter);
			exception.printStackTrace(printWriter);

			int originalExceptionStackLength = 0;
			StackTraceElement[] originalExceptionStack = exception.getStackTrace();
			if (originalExceptionStack != null) {
				originalExceptionStackLength = originalExceptionStack.length;
			}

			// Always seven extra frames, whatever the exception type; with a 10-frame original the
			// array has 17 slots, and indexes 10 through 16 hold the added fields.
			StackTraceElement[] stackTrace = new StackTraceElement[originalExceptionStackLength + 7];
			if (originalExceptionStack != null) {
				for (int i = 0; i < originalExceptionStack.length; i++) {
					stackTrace[i] = originalExceptionStack[i];
				}
			}

			// default values
			int statusCode = 0;
			// Types other than BreezyApiException keep these defaults, so they report codes of 0
			// with an empty description and URL, while the message and extraData still come from
			// the arguments.
			int errorCode = 0;
			String errorDescription = "";
			String requestedUrl = "";

			if (exception instanceof BreezyApiException) {
				statusCode = ((BreezyApiException) exception).getStatusCode();
				errorCode = ((BreezyApiException) exception).getErrorCode();
				errorDescription = ((BreezyApiException) exception).getDescription();
				requestedUrl = ((BreezyApiException) exception).getRequestUrl();
			}

			stackTrace[originalExceptionStackLength + 0] = new StackTraceElement("Breezy", "Status Code : ", statusCode + "", 0);
			stackTrace[originalExceptionStackLength + 1] = new StackTraceElement("Breezy", "Error Code : ", errorCode + "", 1);

			// The two codes also go out as breadcrumbs directly, bypassing the 140-character
			// splitting in leaveBreadcrumb.
			Crittercism.leaveBreadcrumb("Status Code : " + statusCode);
			Crittercism.leaveBreadcrumb("Error Code : " + errorCode);

			stackTrace[originalExceptionStackLength + 2] = new StackTraceElement("Breezy", "Error message : ", exception.getMessage(), 2);
			stackTrace[originalExceptionStackLength + 3] = new StackTraceElement("Breezy", " :Requested URL : ", requestedUrl, 3);
			stackTrace[originalExceptionStackLength + 4] = new StackTraceElement("Breezy", "Extra Data : ", extraData, 4);
			// the token itself is never sent to the crash reporter
			stackTrace[originalExceptionStackLength + 5] = new StackTraceElement("Breezy", "OAuth Token : ", "<hidden>", 5);
			stackTrace[originalExceptionStackLength + 6] = new StackTraceElement("Breezy", "Error Description : ", errorDescription, 6);

			exception.setStackTrace(stackTrace);

			Crittercism.logHandledException(exception);
		}
	}

	/**
	 * Sends the message as one breadcrumb if it is shorter than 140 characters, otherwise in
	 * consecutive 140-character pieces; a 300-character message yields pieces 0–140, 140–280 and
	 * 280–300, and one of exactly 140 yields a single piece through the loop.
	 */
	public static void leaveBreadcrumb(String message) {
		// crittercism breadcrumb cannot be more than 140 characters
		if (message.length() < 140) {
			Crittercism.leaveBreadcrumb(message);
		} else {
			for (int i = 0; i < message.length(); i += 140) {
				String substring;

				// The last piece is shorter when the length is not a multiple of 140, so it is cut
				// at the message end to keep substring in range.
				if (i + 140 > message.length()) {
					substring = message.substring(i, message.length());
				} else {
					substring = message.substring(i, i + 140);
				}

				Crittercism.leaveBreadcrumb(substring);
			}
		}
	}
}

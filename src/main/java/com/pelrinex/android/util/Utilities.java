/*
 * Stateless helpers used across the app. The file helpers build on one another. cacheFile asks
 * getUriDisplayName and getUriMimeType for a name and a type. writeStreamToFile then copies the
 * content into the cache directory under that name, adding an extension from the type when the
 * name has none. getFileExtension underlies both the type lookup and that naming, and
 * isNullOrEmpty treats null and empty alike throughout.
 */
package com.pelrinex.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.pelrinex.api.models.Location;
import com.pelrinex.api.models.PrintContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Static helpers for strings, streams, cached files, uris, threads and display units.
 */
public class Utilities {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Whitespace counts as content here, so " " is not empty.
	 */
	public static boolean isNullOrEmpty(String value) {
		return isNullOrEmpty(value, false);
	}

	/**
	 * With ignoreWhitespace true, a value made only of blanks counts as empty too.
	 */
	public static boolean isNullOrEmpty(String value, boolean ignoreWhitespace) {
		if (value == null) {
			return true;
		}
		// trim removes every character up to and including the space, so tabs and newlines count
		// as blanks too.
		return ignoreWhitespace ? value.trim().length() == 0 : value.length() == 0;
	}

	/**
	 * The runnable is always posted, so it runs after the current main thread work even when
	 * called from the main thread.
	 */
	public static void dispatchToMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Reads the stream to its end as UTF-8 text. The stream is left open.
	 */
	public static String readStreamFully(InputStream stream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = stream.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
		// The bytes are gathered first and decoded once, so a multi-byte character split across
		// two reads still decodes correctly.
		return output.toString("UTF-8");
	}

	/**
	 * Reads up to length bytes. A stream that ends sooner gives a shorter array. The stream is
	 * left open.
	 */
	public static byte[] readStreamDataFully(InputStream stream, long length) throws IOException {
		// length is cast to int, so it must fit in an int, and the whole array is allocated before
		// reading.
		byte[] data = new byte[(int) length];
		int offset = 0;
		int read;
		// read may return fewer bytes than asked, so the loop keeps filling from offset until the
		// array is full or the stream ends.
		while (offset < data.length && (read = stream.read(data, offset, data.length - offset)) != -1) {
			offset += read;
		}
		if (offset < data.length) {
			// Example: length 10 with a 6-byte stream gives a 6-byte array.
			data = Arrays.copyOf(data, offset);
		}
		return data;
	}

	/**
	 * The text after the last dot of the file name, for example "pdf" for "a.b.pdf" ("." + "pdf"
	 * with includeDot). A name without an extension, or null, gives "".
	 */
	public static String getFileExtension(String fileName, boolean includeDot) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		// A dot before the last slash belongs to a directory, so "dir.v2/readme" gives "".
		if (dot < 0 || dot < fileName.lastIndexOf('/')) {
			return "";
		}
		return includeDot ? fileName.substring(dot) : fileName.substring(dot + 1);
	}

	/**
	 * A random name that keeps the document's extension, so the stored file does not reveal the
	 * document's name.
	 */
	public static String getSecureFileName(String fileName) {
		return UUID.randomUUID().toString() + getFileExtension(fileName, true);
	}

	/**
	 * For a content uri the provider's display name, otherwise (or when the provider has none)
	 * the last path segment.
	 */
	public static String getUriDisplayName(Context context, Uri uri) {
		String displayName = null;
		// Calling equalsIgnoreCase on the constant handles a null scheme by returning false.
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// Column 0 is DISPLAY_NAME, the only column in the projection.
						displayName = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		if (isNullOrEmpty(displayName)) {
			displayName = uri.getLastPathSegment();
		}
		return displayName;
	}

	/**
	 * The content resolver's type for a content uri; otherwise, or when it has none, the type
	 * registered for the name's extension. Null when neither is known.
	 */
	public static String getUriMimeType(Context context, Uri uri) {
		String mimeType = null;
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			mimeType = context.getContentResolver().getType(uri);
		}
		if (isNullOrEmpty(mimeType)) {
			String extension = getFileExtension(getUriDisplayName(context, uri), false);
			// The extension is lowered so "PDF" finds the same type as "pdf"; an empty extension
			// finds nothing and leaves null.
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		return mimeType;
	}

	/**
	 * Copies the uri's content into the app's cache directory and describes the copy.
	 */
	public static PrintContext cacheFile(Context context, Uri uri) throws IOException {
		String documentName = getUriDisplayName(context, uri);
		String mimeType = getUriMimeType(context, uri);

		// writeStreamToFile closes this stream once it has copied it.
		InputStream stream = context.getContentResolver().openInputStream(uri);
		File file = writeStreamToFile(stream, context.getCacheDir(), documentName, mimeType);

		PrintContext printContext = new PrintContext();
		// The name is read from the written file, so it includes any extension added from the MIME
		// type.
		printContext.setDocumentName(file.getName());
		printContext.setMimeType(mimeType);
		printContext.setDocumentPath(file.toString());
		printContext.setIsCacheFile(true);
		return printContext;
	}

	/**
	 * Writes the stream into dir under the given name and closes the stream. Only the name's last
	 * path segment is used, so the file stays in dir. A name without an extension gets the one
	 * registered for the MIME type, when there is one.
	 */
	public static File writeStreamToFile(InputStream stream, File dir, String fileName, String mimeType) throws IOException {
		// Example: "scan" with "application/pdf" becomes "scan.pdf", while "scan.jpg" keeps its
		// name whatever the type.
		if (isNullOrEmpty(getFileExtension(fileName, false)) && !isNullOrEmpty(mimeType)) {
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (!isNullOrEmpty(extension)) {
				fileName = fileName + "." + extension;
			}
		}

		// For example, "../x.pdf" is written as x.pdf directly inside dir.
		File file = new File(dir, new File(fileName).getName());
		// An existing file with the same name is overwritten.
		OutputStream output = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		} finally {
			output.close();
			stream.close();
		}
		return file;
	}

	/**
	 * Writes the text as UTF-8 into a new file in dir whose name ends with extension (".txt").
	 */
	public static File writeStringToFile(String text, File dir, String extension) throws IOException {
		// createTempFile adds random characters between the prefix and the extension and always
		// makes a file that did not exist, so each call gets its own file.
		File file = File.createTempFile("document", extension, dir);
		OutputStream output = new FileOutputStream(file);
		try {
			output.write(text.getBytes("UTF-8"));
		} finally {
			output.close();
		}
		return file;
	}

	/**
	 * Deletes the files directly inside dir; the directory and its sub-directories stay. A
	 * missing directory is ignored.
	 */
	public static void deleteCacheFiles(File dir) {
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				// The result of delete is not checked, so a file that cannot be removed just
				// stays.
				file.delete();
			}
		}
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category, the ones
		// startActivity can reach with an implicit intent.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Converts density-independent pixels to pixels for the current display, rounded.
	 */
	public static int calculatePixelDisplayFactor(Context context, double dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.5 is 15 px,
		// and 3 dp is 4.5 + 0.5, so 5 px.
		return (int) (dp * density + 0.5);
	}

	/**
	 * The distance in metres between two points.
	 */
	public static float distanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
		float[] results = new float[1];
		// With a one-element array only the distance is filled in; the platform writes the
		// bearings only when the array is longer.
		android.location.Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
		return results[0];
	}

	/**
	 * Address lines on separate lines, then "city, state zip". Empty parts are left out.
	 */
	public static String formatAddress(Location location) {
		StringBuilder cityLine = new StringBuilder();
		// Example: city "Springfield", state "IL" and zip "62701" give "Springfield, IL 62701";
		// with no state the result is "Springfield 62701", since the zip's separator is a space.
		appendAddressPart(cityLine, location.getAddress_city(), "");
		appendAddressPart(cityLine, location.getAddress_state(), ", ");
		appendAddressPart(cityLine, location.getAddress_zip(), " ");

		StringBuilder address = new StringBuilder();
		appendAddressPart(address, location.getAddress_line1(), "\n");
		appendAddressPart(address, location.getAddress_line2(), "\n");
		// The city line comes last, after a newline only when a street line came before it.
		appendAddressPart(address, cityLine.toString(), "\n");
		return address.toString();
	}

	private static void appendAddressPart(StringBuilder address, String part, String separator) {
		// Blank parts are skipped before their separator is written, so the result has no doubled
		// separators and no leading comma.
		if (isNullOrEmpty(part, true)) {
			return;
		}
		if (address.length() > 0) {
			address.append(separator);
		}
		address.append(part.trim());
	}
}

/*
 * Reports upload progress by putting a counting stream between the wrapped entity and the
 * connection. writeTo hands the entity a CountingOutputStream, and the entity writes its body
 * through it. Each write adds to a running count, which is turned into a percent of the total
 * given at construction. Each writeTo starts a new counter at zero, so a body sent again reports
 * from the start.
 */
package com.pelrinex.android.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an entity and reports the bytes written so far, out of total, while it is sent.
 */
public class UploadProgressEntity extends HttpEntityWrapper {

	/**
	 * Larger writes are split into chunks of this size, so a body written in one call still
	 * reports progress along the way.
	 */
	private static final int CHUNK_SIZE = 4096;

	private final UploadProgressCallback mCallback;
	/**
	 * This is the byte count the percent is measured against; a value of 0 or less makes every
	 * report count as 100 percent.
	 */
	private final long mTotal;

	public UploadProgressEntity(HttpEntity wrappedEntity, UploadProgressCallback callback, long total) {
		super(wrappedEntity);
		mCallback = callback;
		mTotal = total;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream));
	}

	private class CountingOutputStream extends FilterOutputStream {

		private long mTransferred = 0;
		/**
		 * A computed percent never equals -1, so the first write always reports.
		 */
		private long mReportedPercent = -1;

		public CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			while (length > 0) {
				// Example: a 10,000-byte write goes out as 4096, 4096 and 1808 bytes, each counted
				// after it is written.
				int chunk = Math.min(length, CHUNK_SIZE);
				out.write(buffer, offset, chunk);
				offset += chunk;
				length -= chunk;
				transferred(chunk);
			}
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			transferred(1);
		}

		/**
		 * Progress is reported once for each whole percent reached, not for every chunk, since a
		 * callback may start a thread for each report.
		 */
		private void transferred(int count) {
			mTransferred += count;
			// Integer division: 5000 of 200,000 bytes is 2 percent, and 6000 is still 3 rather
			// than 3.0, so nothing new is reported until the whole number changes.
			long percent = mTotal > 0 ? 100 * mTransferred / mTotal : 100;
			if (percent != mReportedPercent) {
				mReportedPercent = percent;
				mCallback.notifyUploadProgressChanged(mTransferred, mTotal);
			}
		}
	}
}

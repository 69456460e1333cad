package com.torletro.spark.directory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an inputStream so that we can keep track of its size and the current
 * read offset.
 */
public class UPnPItemInputStream {

	/**
	 * The inputStream that try to wrap
	 */
	private InputStream mInputStream = null;

	/**
	 * The stream size
	 */
	private long mSize = -1;

	/**
	 * current offset
	 */
	private long mCurrent = 0L;

	public UPnPItemInputStream(InputStream inputStream, long size) {
		mInputStream = inputStream;
		mSize = size;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public long size() {
		return mSize;
	}

	public int read(byte[] b, int offset, int length) throws IOException {
		int retVal = mInputStream.read(b, offset, length);
		// Only positive counts move the offset, so -1 at end of stream leaves it unchanged.
		if (retVal > 0) {
			mCurrent += retVal;
		}
		return retVal;
	}

	public long skip(long n) throws IOException {
		// skip may skip fewer than n bytes; the offset moves by the amount actually skipped.
		long retVal = mInputStream.skip(n);
		mCurrent += retVal;
		return retVal;
	}

	public void close() throws IOException {
		mInputStream.close();
	}

	public long current() {
		return mCurrent;
	}
}

/*
 * A MultipartEntity that reports upload progress: writeTo wraps the destination stream in a
 * ProgressOutputStream, which counts each byte passed through and calls the listener with the
 * running total.
 */
package com.kr.meritzfire.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
	private final ProgressListener listener;

	public ProgressMultipartEntity(final ProgressListener listener) {
	    super();
	    this.listener = listener;
	}

	public static class ProgressOutputStream extends FilterOutputStream {
	    private final ProgressListener listener;
	    /**
	     * Starts at 0 for each writeTo call, since each call builds a new stream. The count covers
	     * everything the entity writes, boundaries and headers included.
	     */
	    private long bytesWritten;

	    public ProgressOutputStream(final OutputStream out,
	            final ProgressListener listener) {
	        super(out);
	        this.listener = listener;
	        this.bytesWritten = 0;
	    }

	    @Override
	    public void write(final int b) throws IOException {
	        out.write(b);
	        bytesWritten++;
	        listener.onProgress(bytesWritten);
	    }

	    @Override
	    public void write(final byte[] b, final int off, final int len) throws IOException {
	        out.write(b, off, len);
	        bytesWritten += len;
	        // Writes of 4096 then 100 bytes report 4096, then 4196.
	        listener.onProgress(bytesWritten);
	    }
	}

	public static interface ProgressListener { 
		void onProgress(long bytesWritten);
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
	    super.writeTo(new ProgressOutputStream(outstream, listener));
	}
}

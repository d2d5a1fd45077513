package com.melvovio.app.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports the cumulative number of bytes written while it is sent.
 */
public class ProgressMultipartEntity extends MultipartEntity {

	   // notified with the number of bytes written so far
	   public static interface ProgressListener {
	      void onProgress (long progress);
	   }

	   public ProgressMultipartEntity (final ProgressListener listener) {
	      super();
	      this.listener = listener;
	   }

	   @Override
	   public void writeTo (final OutputStream out) throws IOException {
	      // A new counting stream wraps each writeTo call, so a repeated write restarts the count
	      // at zero.
	      super.writeTo(new ProgressOutputStream(out, listener));
	   }

	   public static class ProgressOutputStream extends FilterOutputStream {

	      // notified after every write with the running total
	      private final ProgressListener listener;

	      /** this is the total number of bytes transferred so far. */
	      private long total;

	      public ProgressOutputStream (final OutputStream out, final ProgressListener listener) {
	         super(out);
	         this.listener = listener;
	         total = 0L;
	      }

	      /**
	       * Overridden so a chunk is passed through in one call and reported once. For example,
	       * two 4096-byte writes report 4096, then 8192.
	       */
	      @Override
	      public void write (final byte[] b, final int off, final int len) throws IOException {
	         out.write(b, off, len);
	         total += len;
	         listener.onProgress(total);
	      }

	      @Override
	      public void write (final int c) throws IOException {
	         out.write(c);
	         total++;
	         listener.onProgress(total);
	      }
	   }

	   /** this is the upload progress listener. */
	   private final ProgressListener listener;

	}

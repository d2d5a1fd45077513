/*
 * Copies one file to another through ImageUtils.copyStream, closing the output before the input,
 * and checks the result by length.
 */
package com.melvovio.app.utils;

import com.melvovio.app.utils.image.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * True when the copy exists afterwards with the source's length.
	 */
	public static boolean copyFile(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				ImageUtils.copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		// An exception while opening or copying propagates; false comes only from a missing file
		// or a length mismatch.
		return destination.exists() && destination.length() == source.length();
	}
}

/*
 * Writes the given files into one zip archive at the given path, replacing any existing file
 * there. Each file becomes a top-level entry named by its file name alone, with its bytes copied
 * in 2048-byte chunks.
 */
package com.quarinia.reign.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
	private static final int BUFFER = 2048;

	/**
	 * Parent directories are dropped from entry names, so two files with the same name make
	 * putNextEntry throw a ZipException.
	 */
	public void zip(String zipFile, List<File> files) throws IOException {
		BufferedInputStream origin;
		FileOutputStream dest = new FileOutputStream(zipFile);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		byte data[] = new byte[BUFFER];

		try {
		for (File file : files) {
			FileInputStream fi = new FileInputStream(file);
			origin = new BufferedInputStream(fi, BUFFER);

			try {
			ZipEntry entry = new ZipEntry(file.getName());
			out.putNextEntry(entry);
			int count;

			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
			} finally {
				// Each input is closed even if copying fails; the outer finally closes the zip
				// stream, which also completes the archive.
				origin.close();
			}
		}
		} finally {
			out.close();
		}
	}
}

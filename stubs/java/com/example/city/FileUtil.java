/*
 * Stand-in for the city picker library's FileUtil (com.example.city), which no package registry
 * serves. Own code, written from the app's callers.
 */
package com.example.city;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/** The asset fileName read as UTF-8 text, or null when it cannot be read. */
	public static String readAssets(Context context, String fileName) {
		InputStream is = null;
		try {
			is = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

/*
 * Creates rootPath+dirName without inserting a separator, so rootPath must end with one. It then
 * adds an empty .nomedia file inside the directory and only logs a failed creation.
 */
package com.selsavik.androidstdlib.utils.file;

import com.selsavik.androidstdlib.utils.DebugingUtils;

import java.io.File;
import java.io.IOException;

public class KwFileUtils {

	public static void createDir(String rootPath, String dirName){
		final String destPath = rootPath + dirName;
		final File f = new File(destPath);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
		final File noMediaFile = new File(destPath + File.separator + ".nomedia");
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (IOException e) {
				DebugingUtils.e(KwFileUtils.class.getSimpleName(), "Could not create nomedia file", e);
			}
		}
	}
}

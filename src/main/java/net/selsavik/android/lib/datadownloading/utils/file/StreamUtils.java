package net.selsavik.android.lib.datadownloading.utils.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers.
 */
public class StreamUtils {

	/**
	 * Copies every byte of the input to the output; neither stream is closed.
	 */
	public static void writeToStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		IOUtils.copy(inputStream, outputStream);
		outputStream.flush();
	}
}

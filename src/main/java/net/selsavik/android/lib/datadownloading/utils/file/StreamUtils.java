package net.selsavik.android.lib.datadownloading.utils.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtils {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies every byte of the input to the output; neither stream is closed.
	 */
	public static void writeToStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, read);
		}
		outputStream.flush();
	}
}

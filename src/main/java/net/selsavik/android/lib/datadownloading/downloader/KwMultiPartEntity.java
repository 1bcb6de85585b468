package net.selsavik.android.lib.datadownloading.downloader;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that tells its {@link ProgressListener} how many bytes have been sent.
 */
public class KwMultiPartEntity extends MultipartEntity {

	/**
	 * Told the total number of bytes written so far, after every write.
	 */
	public interface ProgressListener {
		public void transferred(long bytes);
	}

	private final ProgressListener listener;

	public KwMultiPartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		if (listener == null) {
			super.writeTo(outstream);
			return;
		}
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}
}

package net.selsavik.android.lib.datadownloading.parser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selsavik.androidstdlib.utils.DebugingUtils;

import java.io.InputStream;

import net.selsavik.android.lib.datadownloading.core.KwNetworkApp;
import net.selsavik.android.lib.datadownloading.imagedownloading.ImageCache;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;

import org.apache.commons.io.IOUtils;

public class ImageParser implements KwDataParser {

	/**
	 *  Maximum size of one dimension of an image limited for use as texture.
	 */
	private static final int MAX_TEXTURE_SIZE = 1024;

	/**
	 * @param inputStream
	 * @param context
	 * @return the decoded bitmap or null
	 */
	public static Bitmap decodeBitmap( InputStream inputStream, Context context ) {
		Bitmap tempBitmap = null;

		try {
			if ( inputStream != null ) {
				tempBitmap = BitmapFactory.decodeStream( inputStream, null, null);
			} else {
				tempBitmap = null;
			}
		} catch ( OutOfMemoryError e ) {
			if ( context != null ) {
				((KwNetworkApp) context.getApplicationContext()).reduceMemory();
				DebugingUtils.e( ImageParser.class.getSimpleName(), "Out of memory while creating image.", e );
			}
		}

		return tempBitmap;
	}
	/**
	 *  Helper method that determines if an image size shall be limited to the maximum
	 *  texture size or not
	 */
	private static boolean determineLimitToTextureSize ( DownloadResult result, Bitmap tempBitmap, Integer width, Integer height ) {
		boolean limitToTextureSize = false;
		Boolean limitToTextureSizeObj = (Boolean) result.getParams().getParameter(ImageCache.LIMIT_FOR_TEXTURE_SIZE);
		if ( limitToTextureSizeObj != null ) {
			limitToTextureSize = limitToTextureSizeObj.booleanValue();
		}

		// An explicit target width or height always overrides the texture limit.
		if ( width != null || height != null ) {
			limitToTextureSize = false;
		}

		int originalWidth = tempBitmap.getWidth();
		int originalHeight = tempBitmap.getHeight();
		// The limit only applies when at least one side is larger than 1024.
		if ( limitToTextureSize == true && ( originalHeight > MAX_TEXTURE_SIZE || originalWidth > MAX_TEXTURE_SIZE )) {
			limitToTextureSize = true;
		} else {
			limitToTextureSize = false;
		}
		return limitToTextureSize;
	}

	/**
	 * Helper method that resizes an image to a new given size. Save the new size to the cache
	 * 
	 * @param result
	 * @param tempBitmap
	 * 
	 * @return the resized bitmap or the given one
	 */
	private static Bitmap resizeBitmap ( DownloadResult result, Bitmap tempBitmap) {
		if ( result != null && tempBitmap != null ) {

			boolean limitToTextureSize = false;

			Integer width = (Integer) result.getParams().getParameter(ImageCache.WIDTH);
			Integer height = (Integer) result.getParams().getParameter(ImageCache.HEIGHT);
			int originalWidth = tempBitmap.getWidth();
			int originalHeight = tempBitmap.getHeight();

			limitToTextureSize = determineLimitToTextureSize( result, tempBitmap, width, height );

			if ( limitToTextureSize == true ) {
				// The longer side is clamped to 1024, and the other side is derived later from the
				// aspect ratio. For example, 2048x1536 becomes 1024x768.
				if ( originalHeight > originalWidth ) {
					height = ImageParser.MAX_TEXTURE_SIZE;
					width = null;
				} else {
					width = ImageParser.MAX_TEXTURE_SIZE;
					height = null;
				}
			}

			// With one target given, scaling proceeds even when it enlarges the image. With both
			// given, it is skipped only when both exceed the original size.
			if ( (width != null || height != null) &&
					(width == null || 
					width.intValue() <= originalWidth ||
					height == null ||
					height.intValue() <= originalHeight) ) {

				if ( width == null ) {
					// Missing side follows the original ratio. For example, an 800x600 original
					// with target height 300 gives a width of 300 * 1.333 = 400.
					float ratio = (float)originalWidth / (float)originalHeight;
					width = (int) ((float) height.intValue() * ratio);
				} else if ( height == null ) {
					float ratio = (float)originalHeight / (float)originalWidth;
					height = (int) ((float) width.intValue() * ratio);
				}

				// Scales when either side differs from the current size. The scaled bitmap is then
				// written to the file cache in place of the cached copy.
				if ( tempBitmap.getWidth() != width.intValue() || tempBitmap.getHeight() != height.intValue() ) {
					tempBitmap = Bitmap.createScaledBitmap(tempBitmap, width, height, false);
					result.getParams().getFileCache().writeBitmap( result, tempBitmap );
				}
			}

		}

		return tempBitmap;
	}

	/**
	 * Decodes image data from the input stream of the result and resizes it if requested.
	 * 
	 * Writes {@link CommunicationEvent} with HttpStatus and resulting data to {@link DownloadResult}.
	 * 
	 */
	@Override
	public void parseData(DownloadResult result) {
		parseData( result, null );
	}

	@Override
	public void parseData(DownloadResult result, Class<? extends Object> targetClass) {
		InputStream inputStream = result.getDataInputStream();

		Bitmap tempBitmap = null;

		try {

			tempBitmap = decodeBitmap( inputStream, result.getParams().getContext() );

		} catch ( OutOfMemoryError e ) {
			DebugingUtils.log(getClass().getSimpleName(), "Out of memory");
		}

		// The stream is closed before resizing, since resizing works only on the decoded bitmap.
		IOUtils.closeQuietly( inputStream );
		if ( tempBitmap == null ) {
			// On failure the status becomes 499 and the previous result is left in place.
			result.getResultEvent().setStatus( CommunicationEvent.CLIENT_ERROR );
		} else {
			tempBitmap = resizeBitmap( result, tempBitmap );
			result.getResultEvent().setResult( tempBitmap );
			result.getResultEvent().setStatus( CommunicationEvent.STATUS_OK );
		}
	}
}

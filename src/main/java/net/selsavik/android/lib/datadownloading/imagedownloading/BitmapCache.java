package net.selsavik.android.lib.datadownloading.imagedownloading;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmap LRU cache whose size is counted in bytes.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

	public BitmapCache(int maxSizeInBytes) {
		super(maxSizeInBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}

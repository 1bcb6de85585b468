package net.selsavik.android.lib.datadownloading.imagedownloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.selsavik.android.lib.datadownloading.core.KwNetworkApp;

/**
 * Helpers that bind images from the application's ImageCache to ImageViews.
 */
public class KwImageUtils
{
	public static final int HIDE_NOT_LOADED = 0;
	/**
	 * This shares the value 0 with HIDE_NOT_LOADED: 0 means "hide" as a defaultImageId, and "not
	 * set" as a message what.
	 */
	public static final int IMAGE_NOT_SET = 0;
	public static final int IMAGE_SET = 1;

	public static void setImage(final Context context, final String imgUrl, final ImageView imageView, final Handler handler)
	{
		setImage(context, imgUrl, imageView, handler, -1);
	}

	public static void setImage(final Context context, final String imgUrl, final ImageView imageView, final Handler handler, int defaultImageId)
	{
		// The tag holds the url last asked for. For the same url, the method returns without
		// touching the view or notifying the handler.
		Object tag = imageView.getTag();
		if (tag != null && tag instanceof String)
		{
			String url = (String) tag;
			if (url.equals(imgUrl))
			{
				return;
			}
		}

		final ImageCache imageCache = getImageCache(context);

		Bitmap img = imageCache.getImageFromCache(imgUrl);

		if (img == null)
		{
			imageView.setTag(imgUrl);
			handleImageNotAvailable(context, imgUrl, imageView, defaultImageId, new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// The view was asked for another url since (the tag is this request's own
					// String), so this late download leaves it alone.
					if (imageView.getTag() != imgUrl)
					{
						return;
					}
					// Messages from the cache always carry 1, so whether the download succeeded is
					// read from the cache itself.
					if (imageCache.containsImage(imgUrl))
					{
						Bitmap image = imageCache.getImageFromCache(imgUrl);
						setBitmap(imageView, handler, image, imgUrl);
					}
					else
					{
						// Not loaded: the next request for this url tries again.
						imageView.setTag(null);
						if (handler != null)
						{
							handler.sendEmptyMessage(IMAGE_NOT_SET);
						}
					}
				};
			});
		}
		else
		{
			setBitmap(imageView, handler, img, imgUrl);
		}
	}

	/**
	 * 
	 * @param context
	 * @param imgUrl
	 * @param imageView
	 * @param adapter
	 *            notified when a downloaded image has been added to the cache
	 * @param handler
	 *            receives {@link #IMAGE_SET} when the image was already cached and has been set.
	 */
	public static void setImageInList(final Context context, final String imgUrl, final ImageView imageView,
			final BaseAdapter adapter, final Handler handler)
	{
		setImageInList(context, imgUrl, imageView, adapter, handler, -1);
	}

	public static void setImageInList(final Context context, final String imgUrl, final ImageView imageView,
			final BaseAdapter adapter, final Handler handler, int defaultImageId)
	{
		final ImageCache imageCache = getImageCache(context);

		Bitmap image = imageCache.getImageFromCache(imgUrl);
		if (image == null)
		{
			handleImageNotAvailable(context, imgUrl, imageView, defaultImageId, new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (imageCache.containsImage(imgUrl))
					{
						// The adapter redraw rebinds the rows, which then find the image in the
						// cache. The handler is not notified from this path.
						adapter.notifyDataSetChanged();
					}
				};
			});
		}
		else
		{
			setBitmap(imageView, handler, image, imgUrl);
		}
	}

	public static void setImageInListWithoutDataSetChanged(final Context context, final String imgUrl, final ImageView imageView,
			final BaseAdapter adapter, final Handler handler)
	{
		final ImageCache imageCache = getImageCache(context);
		Bitmap image = imageCache.getImageFromCache(imgUrl);
		if (image == null)
		{
			imageView.setTag(imgUrl);
			imageCache.fetchImage(imgUrl, context, new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Skipped when the row was asked for another url since.
					if (imageView.getTag() == imgUrl && imageCache.containsImage(imgUrl))
					{
						setBitmap(imageView, handler, imageCache.getImageFromCache(imgUrl), imgUrl);
						imageView.requestLayout();
					}
				};
			});
		}
		else
		{
			setBitmap(imageView, handler, image, imgUrl);
			imageView.requestLayout();
		}
	}

	private static ImageCache getImageCache(final Context context)
	{
		return ((KwNetworkApp) context.getApplicationContext()).getImageCache();
	}

	private static void handleImageNotAvailable(Context context, String imgUrl, ImageView imageView, int defaultImageId,
			Handler downloadImageHandler)
	{
		// A value above 1 is used as a drawable resource id. 0 hides the view, and any other value
		// (such as -1) leaves the current image unchanged.
		if (defaultImageId > IMAGE_SET)
		{
			imageView.setImageResource(defaultImageId);
		}
		else if (defaultImageId == HIDE_NOT_LOADED)
		{
			imageView.setVisibility(View.INVISIBLE);
		}
		// Else do not change image
		getImageCache(context).fetchImage(imgUrl, context, downloadImageHandler);
	}

	private static void setBitmap(ImageView imageView, Handler handler, Bitmap image, String imgUrl)
	{
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(image);
		// The tag is set together with the image, which is what lets setImage skip a view already
		// showing this url.
		imageView.setTag(imgUrl);

		if (handler != null)
		{
			handler.sendEmptyMessage(IMAGE_SET);
		}
	}
}

package net.selsavik.android.lib.datadownloading.imagedownloading;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.LinkedList;

import net.selsavik.android.lib.datadownloading.DownloadParameters;
import net.selsavik.android.lib.datadownloading.utils.file.FilenameUtils;

/**
 * Parameters for downloading one bitmap. Later requests for the same image can share this instance
 * by adding their handlers instead of starting another download.
 */
public class BitmapDownloadParams extends DownloadParameters
{

	private LinkedList<Handler> handlerList;
	private Handler mainHandler;
	private Integer width;
	private Integer height;

	/**
	 * @param width
	 *            target width, may be null
	 * @param height
	 *            target height, may be null
	 */
	public BitmapDownloadParams(String url, Context context, Handler handler, Integer width, Integer height)
	{
		setContext(context);

		handlerList = new LinkedList<Handler>();
		// A caller without a handler is not told anything.
		if (handler != null)
		{
			handlerList.add(handler);
		}
		// Forwards every message as a success notification to all registered handlers
		mainHandler = new Handler()
		{
			@Override
			public void dispatchMessage(Message msg)
			{
				// The incoming message is ignored. Every registered handler gets what = 1, even
				// when the download failed, so receivers must check the cache to learn whether an
				// image arrived.
				for (Iterator<Handler> iterator = handlerList.iterator(); iterator.hasNext();)
				{
					Handler handler = iterator.next();
					handler.sendEmptyMessage(1);
				}
			}
		};

		addParameter(ImageCache.IS_IMAGE, true);
		addParameter(ImageCache.WIDTH, width);
		addParameter(ImageCache.HEIGHT, height);

		this.width = width;
		this.height = height;

		setUrl(url);
	}

	public void addHandler(Handler handler)
	{
		handlerList.add(handler);
	}

	public Handler getHandler()
	{
		return mainHandler;
	}

	public Integer getHeight()
	{
		return height;
	}

	@Override
	public String getUniqueIdentifier()
	{
		String widthString = "";
		if (width != null)
		{
			widthString = Integer.toString(width);
		}
		String heightString = "";
		if (height != null)
		{
			heightString = Integer.toString(height);
		}

		// Without a size the identifier is the base one. Otherwise width and height text is
		// prefixed before hashing; for example, width 100 and height 50 give the prefix "100x50".
		if (width == null && height == null)
		{
			return super.getUniqueIdentifier();
		}
		else
		{
			return FilenameUtils.getUniqueUrlIdentifier(widthString + "x" + heightString + super.getUniqueIdentifier());
		}
	}

	public Integer getWidth()
	{
		return width;
	}

}

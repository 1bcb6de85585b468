/*
 * Keeps decoded bitmaps in an in-memory LRU cache keyed by url plus target width and height, and
 * fetches missing ones through the application's DataFetcher or from a file on disk. Sized bitmap
 * requests pass through enqueSetBitmapTask, which joins a request to a matching download already
 * running or waiting, starts it while fewer than maxSimultaneouslyTasks are running, or parks it.
 * When a download finishes, removeFinishedTask frees its slot and restarts parked requests, newest
 * first. Callers learn of completion only through a Handler message and then read the bitmap back
 * from the cache.
 */
package net.selsavik.android.lib.datadownloading.imagedownloading;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;

import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.StringUtils;
import com.selsavik.androidstdlib.utils.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import net.selsavik.android.lib.datadownloading.DataFetcher;
import net.selsavik.android.lib.datadownloading.FetchDataFinishedListener;
import net.selsavik.android.lib.datadownloading.cache.FileCache;
import net.selsavik.android.lib.datadownloading.core.KwNetworkApp;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;
import net.selsavik.android.lib.datadownloading.parser.ImageParser;
import net.selsavik.android.lib.datadownloading.utils.UrlUtils;

import org.apache.commons.io.IOUtils;

public class ImageCache
{
	/**
	 * Used when the device memory class is at least MIN_RAM; below that only one download runs at
	 * a time.
	 */
	private final static int DEFAULT_MAX_SIMULTANEOUSLY_TASKS = 42;

	/**
	 * These four keys are stored as parameters on download requests so the fetcher and parser can
	 * read the target size and flags.
	 */
	public static final String WIDTH = "target width";
	public static final String HEIGHT = "target height";
	public static final String IS_IMAGE = "is image";
	public static final String LIMIT_FOR_TEXTURE_SIZE = "limit image size for use in textures";

	private static final int CONVERTER_VALUE = 1024;

	private static final double STANDARD_MEMORY_SHARE = 0.5d;
	private static final double LOW_MEMORY_SHARE = 0.25d;

	/**
	 * Running downloads keyed by sized identifier; its size is what limits how many fetches run at
	 * once.
	 */
	private HashMap<String, BitmapDownloadParams> downloadingTasks;
	/**
	 * Key is pictures cache key. Params for tasks which have not been started yet
	 */
	private HashMap<String, BitmapDownloadParams> waitingTasks;
	/**
	 * Keys of waiting tasks
	 */
	private Stack<String> waitingIdentifiers;

	/**
	 * Keys come from createSizedIdentifier, so the same url at different sizes occupies separate
	 * entries.
	 */
	protected LruCache<String, Bitmap> imageCache;

	/**
	 * memory class below this amount of MB causes max simultaneously tasks = 1
	 */
	private static final int MIN_RAM = 20;

	private int maxSimultaneouslyTasks;
	private String urlBase;

	/**
	 * Calculates the maximum memory which will be available in byte.
	 * 
	 * @param memoryShare
	 *            Value between 0 and 1.
	 * @param memoryClass
	 *            memory class in MB
	 */
	protected static int calculateMaxMemory(double memoryShare, int memoryClass)
	{
		// The memory class is in MB, so multiplying twice by 1024 gives bytes; for example 64 MB
		// becomes 67108864 bytes, and a share of 0.5 then yields 33554432.
		int availableBytes = memoryClass * CONVERTER_VALUE * CONVERTER_VALUE;
		int maxMemory = (int) Math.ceil((double) availableBytes * memoryShare);
		return maxMemory;
	}

	/**
	 * Keys a request by its original url together with its width and height, which is also the key
	 * used for the download maps.
	 */
	protected static String createSizedIdentifier(BitmapDownloadParams downloadBitmapParams)
	{
		return createSizedIdentifier(downloadBitmapParams.getOriginalUrl(), downloadBitmapParams.getWidth(),
				downloadBitmapParams.getHeight());
	}

	protected static String createSizedIdentifier(String url, Integer width, Integer height)
	{
		// A null width or height is appended as the text "null". So url "u" gives "unullxnull",
		// while width 100 and height 50 give "u100x50". Sized and unsized entries are separate
		// keys.
		return url + width + "x" + height;
	}

	/**
	 * Reads the per-app heap limit in MB that the system reports for this device.
	 */
	protected static int getMemoryClass(Context context)
	{
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		return memoryClass;
	}

	public ImageCache(Context context)
	{
		this(context, false);
	}

	/**
	 * 
	 * @param lowMemory
	 *            when true, the cache uses the low memory share of available RAM
	 */
	public ImageCache(Context context, boolean lowMemory)
	{
		// The memory share passed here is replaced by the low share inside initImageCache when
		// lowMemory is true.
		initImageCache(context, lowMemory, STANDARD_MEMORY_SHARE);
	}

	/**
	 * 
	 * @param memoryShare
	 *            Value between 0 and 1. Fits the image caches size to this share of available RAM.
	 */
	public ImageCache(Context context, double memoryShare)
	{
		initImageCache(context, false, memoryShare);
	}

	public void clearImages()
	{
		imageCache.evictAll();
	}

	public boolean containsImage(String url)
	{
		return containsImage(url, null, null);
	}

	public boolean containsImage(String url, Integer width, Integer height)
	{
		// The url is completed with urlBase first, so relative and absolute forms of the same
		// image resolve to one key.
		String sizedIdentifier = createSizedIdentifier(getCompleteUrl(url), width, height);
		Bitmap image = imageCache.get(sizedIdentifier);
		return image != null;
	}

	public boolean removeImage(String url)
	{
		return removeImage(url, null, null);
	}

	public boolean removeImage(String url, Integer width, Integer height)
	{
		String sizedIdentifier = createSizedIdentifier(getCompleteUrl(url), width, height);
		Bitmap removedImage = imageCache.remove(sizedIdentifier);
		return removedImage != null;
	}

	public void fetchImage(String url, Context context, final Handler handler)
	{
		fetchImage(url, context, handler, null, null);
	}

	public void fetchImage(String url, Context context, final Handler handler, Integer width, Integer height)
	{
		fetchImage(url, context, handler, width, height, null);
	}

	public void fetchImage(String url, Context context, final Handler handler, Integer width, Integer height,
			Map<String, String> parameterMap)
	{
		getImage(url, context, handler, width, height, false, parameterMap);
	}

	public void fetchImageForExternalCache(String url, Context context, Handler handler)
	{
		fetchImageForExternalCache(url, context, handler, null, null);
	}

	public void fetchImageForExternalCache(String url, Context context, Handler handler, Integer width, Integer height)
	{
		fetchImageForExternalCache(url, context, handler, width, height, null);
	}

	public void fetchImageForExternalCache(String url, Context context, Handler handler, Integer width, Integer height,
			Map<String, String> parameterMap)
	{
		getImage(url, context, handler, width, height, true, parameterMap);
	}

	public void fetchImageFromDisk(final String filepath, final Context context, final Handler handler)
	{
		// A cached image is reported at once with message 1, and no file is read.
		if (containsImage(filepath))
		{
			handler.sendEmptyMessage(1);
		}
		else
		{
			// Built without width or height, so the disk image is stored under the unsized key
			// that containsImage(filepath) checks.
			final BitmapDownloadParams bitMapParams = new BitmapDownloadParams(filepath, context, handler, null, null);
			bitMapParams.setFileCache(((KwNetworkApp) context.getApplicationContext()).getDataFetcher().getFileCache());

			Task task = new Task()
			{

				@Override
				protected Void doInBackground(Void... params)
				{
					File imageFile = new File(filepath);
					if (imageFile.exists())
					{
						FileInputStream inputStream = null;
						Bitmap bitmap = null;
						try
						{
							inputStream = new FileInputStream(imageFile);

							ImageParser parser = new ImageParser();
							DownloadResult downloaded = new DownloadResult(bitMapParams);
							downloaded.setDataInputStream(inputStream);
							parser.parseData(downloaded);

							CommunicationEvent resultEvent = downloaded.getResultEvent();
							// Only a usable result is taken as a bitmap; otherwise bitmap stays
							// null and addBitmapToCache ignores it.
							if (CommunicationEvent.isUsable(resultEvent))
							{
								bitmap = (Bitmap) resultEvent.getResult();
							}
						}
						catch (FileNotFoundException e)
						{
							DebugingUtils.log(getClass().getSimpleName(), "Could not find image file ( (path: " + filepath + " )", e);
						}
						finally
						{
							IOUtils.closeQuietly(inputStream);
						}

						addBitmapToCache(createSizedIdentifier(bitMapParams), bitmap);
						handler.sendEmptyMessage(1);
					}
					else
					{
						DebugingUtils.e(getClass().getSimpleName(), "file does not exist :( (path: " + filepath + ")");
						handler.sendEmptyMessage(0);
					}
					return null;
				}

			};
			task.execute();
		}
	}

	/**
	 * 
	 * @param url
	 *            key of the image
	 */
	public Bitmap getImageFromCache(String url)
	{
		return getImageFromCache(url, null, null);
	}

	public Bitmap getImageFromCache(String url, Integer width, Integer height)
	{
		Bitmap bitmap;
		// An empty url is answered with null without touching the cache.
		if (StringUtils.isEmpty(url))
		{
			bitmap = null;
		}
		else
		{
			String sizedIdentifier = createSizedIdentifier(getCompleteUrl(url), width, height);
			bitmap = imageCache.get(sizedIdentifier);
		}
		return bitmap;
	}

	/**
	 * Sets the base that relative urls are completed with.
	 * 
	 * @param baseUrl
	 *            I.e. http://server.example/ or /sdcard/ or file://test2/
	 */
	public void setUrlBase(String baseUrl)
	{
		// The base is checked before it is stored, so a rejected value leaves the previous base in
		// place.
		UrlUtils.checkBaseUrl(baseUrl);

		urlBase = baseUrl;
	}

	private void calculcateNumberOfTasks(int memoryClass)
	{
		maxSimultaneouslyTasks = DEFAULT_MAX_SIMULTANEOUSLY_TASKS;
		// For example a memory class of 16 gives one task, while 20 or more gives 42.
		if (memoryClass < MIN_RAM)
		{
			maxSimultaneouslyTasks = 1;
		}
	}

	/**
	 * Deduplicates by sized identifier: a request matching a running or waiting one only adds its
	 * own main handler to that one, so a single fetch notifies every requester.
	 */
	private void enqueSetBitmapTask(BitmapDownloadParams newTask)
	{
		String identifier = createSizedIdentifier(newTask);
		if (downloadingTasks.containsKey(identifier))
		{
			// Found synonym url task which is already downloading
			// therefore do not start new one
			BitmapDownloadParams existingTask = downloadingTasks.get(identifier);
			existingTask.addHandler(newTask.getHandler());
		}
		else
		{
			if (waitingTasks.containsKey(identifier))
			{
				// Found synonym url task which is already waiting
				// therefore do not start this one
				BitmapDownloadParams existingTask = waitingTasks.get(identifier);
				existingTask.addHandler(newTask.getHandler());
			}
			else
			{
				if (downloadingTasks.size() < maxSimultaneouslyTasks)
				{
					retrieveBitmap(newTask);
				}
				else
				{
					// Waiting requests are kept in both the map and the stack, and the two must
					// stay in step because removeFinishedTask pops the stack to find the map
					// entry.
					waitingTasks.put(identifier, newTask);
					waitingIdentifiers.push(identifier);
				}
			}
		}
	}

	private void initImageCache(Context context, boolean lowMemory, double memoryShare)
	{
		downloadingTasks = new HashMap<String, BitmapDownloadParams>(maxSimultaneouslyTasks);
		waitingTasks = new HashMap<String, BitmapDownloadParams>();
		waitingIdentifiers = new Stack<String>();

		int memoryClass = getMemoryClass(context);

		// Sets the task limit from the memory class before the cache size is worked out from the
		// same value.
		calculcateNumberOfTasks(memoryClass);

		if (lowMemory)
		{
			memoryShare = LOW_MEMORY_SHARE;
		}

		int maxMemory = calculateMaxMemory(memoryShare, memoryClass);

		initLruCache(maxMemory);
	}

	private void initLruCache(int maxSize)
	{
		DebugingUtils.log(getClass().getSimpleName(), "Created new image cache with memory " + maxSize);
		// The cache limit is the byte count from calculateMaxMemory.
		imageCache = new BitmapCache(maxSize);
	}

	private void removeFinishedTask(BitmapDownloadParams params)
	{
		String identifier = createSizedIdentifier(params);
		downloadingTasks.remove(identifier);

		// A finished download frees a slot, so the newest waiting tasks go back through
		// enqueSetBitmapTask. Each starts downloading, or is answered from the cache and leaves
		// the slot to the next one.
		while (!waitingTasks.isEmpty() && downloadingTasks.size() < maxSimultaneouslyTasks)
		{
			enqueSetBitmapTask(waitingTasks.remove(waitingIdentifiers.pop()));
		}
	}

	protected void addBitmapToCache(String url, Bitmap bitmap)
	{
		if (bitmap != null)
		{
			// The lock matters because fetchImageFromDisk adds bitmaps from its background task
			// while downloads add them from their listener.
			synchronized (imageCache)
			{
				// An existing entry is kept, so when two bitmaps arrive for one key the first one
				// stays.
				if (imageCache.get(url) == null)
				{
					imageCache.put(url, bitmap);
				}
			}
		}
	}

	protected String getCompleteUrl(String url)
	{
		String completeUrl = UrlUtils.generateUrl(urlBase, url);
		return completeUrl;
	}

	protected void getImage(boolean external, Map<String, String> parameters, BitmapDownloadParams bitMapParams)
	{
		// A request with no url or context is answered at once through its main handler, which
		// sends message 1 to each handler registered on it, even though nothing was cached.
		if (StringUtils.isEmpty(bitMapParams.getUrl()) || bitMapParams.getContext() == null)
		{
			Handler handler = bitMapParams.getHandler();
			handler.dispatchMessage(handler.obtainMessage());
			DebugingUtils.e(getClass().getSimpleName(), "Message dispatched to handler without adding an image to the cache!");
		}
		else
		{
			if (external)
			{
				// Marks the download for the external file cache through the FileCache.EXTERNAL
				// parameter.
				bitMapParams.addParameter(FileCache.EXTERNAL, true);
			}
			if (parameters != null)
			{
				// Caller parameters are handed to the request before it is queued, so they travel
				// with the fetch.
				bitMapParams.setParams(parameters);
			}

			enqueSetBitmapTask(bitMapParams);
		}
	}

	protected void getImage(String url, Context context, final Handler handler, Integer width, Integer height,
			boolean external, Map<String, String> parameters)
	{
		// The url is completed before the request is built, so deduplication and cache keys use
		// the full url.
		BitmapDownloadParams bitMapParams = new BitmapDownloadParams(getCompleteUrl(url), context, handler, width, height);
		getImage(external, parameters, bitMapParams);
	}

	protected void retrieveBitmap(final BitmapDownloadParams downloadBitmapParams)
	{
		final Handler handler = downloadBitmapParams.getHandler();
		// The cache is checked again here because a parked request may have been satisfied while
		// it waited.
		if (getImageFromCache(downloadBitmapParams.getUrl(), downloadBitmapParams.getWidth(), downloadBitmapParams.getHeight()) == null)
		{
			String identifier = createSizedIdentifier(downloadBitmapParams);
			// Registered as running before the fetch starts so later identical requests join it
			// instead of starting another.
			downloadingTasks.put(identifier, downloadBitmapParams);

			// The application context must be a KwNetworkApp, otherwise the cast throws
			// ClassCastException.
			DataFetcher dataFetcher = ((KwNetworkApp) downloadBitmapParams.getContext().getApplicationContext()).getDataFetcher();
			downloadBitmapParams.setFinishedListener(new FetchDataFinishedListener()
			{

				@Override
				public void onFetchDataFinished(CommunicationEvent resultEvent)
				{
					// Frees the slot first, so parked requests may start before this result is
					// stored in the cache.
					removeFinishedTask(downloadBitmapParams);
					if (CommunicationEvent.isUsable(resultEvent, Bitmap.class))
					{
						Bitmap newBitmap = (Bitmap) resultEvent.getResult();
						addBitmapToCache(createSizedIdentifier(downloadBitmapParams), newBitmap);
					}

					if (handler != null)
					{
						// Message 1 is sent whether or not a bitmap was stored; receivers must
						// check the cache to tell success from failure.
						handler.sendEmptyMessage(1);
					}
				}
			});
			dataFetcher.fetchData(downloadBitmapParams);
		}
		else
		{
			// The image is already cached, so the requesters are notified without a fetch and no
			// slot is used.
			if (handler != null)
			{
				handler.sendEmptyMessage(1);
			}
		}
	}
}

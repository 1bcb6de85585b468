package net.selsavik.android.lib.datadownloading.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.jakewharton.DiskLruCache;
import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.StringUtils;
import com.selsavik.androidstdlib.utils.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.selsavik.android.lib.datadownloading.DataFetcher;
import net.selsavik.android.lib.datadownloading.DownloadParameters;
import net.selsavik.android.lib.datadownloading.imagedownloading.ImageCache;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;
import net.selsavik.android.lib.datadownloading.parser.KwDataParser;
import net.selsavik.android.lib.datadownloading.utils.NetworkStatus;
import net.selsavik.android.lib.datadownloading.utils.file.StreamUtils;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * File cache implementation which stores {@link CommunicationEvent}s
 * in Disk Cache storage using the {@link DiskLruCache}
 */
public class FileCache implements KwCache {

	/** Index holding data for disk cache. */
	public static final int DATA_FILE_INDEX = 0;
	/** Index holding information about data for disk cache. */
	private static final int INFO_FILE_INDEX = 1;

	/** Constant for a 20 MB file cache size */
	public static final int TWENTY_MEG_FILE_CACHE = 1024 * 1024 * 20;

	/** parameter key flagging use of the external cache */
	public static final String EXTERNAL = "external";

	/** cache actually used by the fetcher */
	private DiskLruCache backingCache;
	/** external cache */
	private DiskLruCache externalCache;
	/** flag indicating if external storage should be used */
	private boolean shouldUseExternal;
	/** Cache size of local data */
	private long cacheSize;

	/** formatter for parsing dates from headers etc. */
	private SimpleDateFormat format;

	/** Constant for Content type header field */
	public static final String CONTENT_TYPE = "Content-Type";
	/** Constant for Date header field*/
	private static final String DATE = "Date";
	/** Constant for expires header field */
	private static final String EXPIRES = "Expires";
	/** Constant for last modified header field */
	private static final String LAST_MODIFIED = "Last-Modified";
	/** Constant for Etag header field */
	private static final String ETAG = "Etag";

	/**
	 * Constructor
	 *
	 * @param context application context
	 * @param cacheSize maximal cache size
	 * @param shouldUseExternal if external storage should be used if available
	 */
	public FileCache(final Context context, long cacheSize, boolean shouldUseExternal) {

		this.shouldUseExternal = shouldUseExternal;
		// This is the HTTP date format. English locale keeps day and month names parseable on any
		// device locale. Parse calls lock on this instance because SimpleDateFormat keeps mutable
		// state.
		this.format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		this.cacheSize = cacheSize;

		//set up cache on background thread..
		Task createCache = new Task() {

			@Override
			protected Void doInBackground(Void... params) {


				// Until this task finishes, both cache fields may still be null. checkCache opens
				// them on the calling thread if needed.
				createFileCache(context, false);
				createFileCache(context, true);

				return null;
			}
		};

		//.. and execute
		createCache.execute();
	}

	@Override
	public void cacheData(DownloadResult resultEvent) {}

	/**
	 * Deletes every entry; checkCache opens empty caches again on the next use.
	 */
	@Override
	public void clear() {
		try {
			if(backingCache != null){
				backingCache.delete();
			}
			if(externalCache != null){
				externalCache.delete();
			}
		}
		catch (IOException e) {
			DebugingUtils.debug(getClass().getSimpleName(), "Could not clear cache", e);
		}
	}

	@Override
	public void onLowMemory() {}

	/**
	 * Closes all caches
	 */
	public void close() {

		try {
			if(backingCache != null){
				backingCache.close();
			}
			if(externalCache != null){
				externalCache.close();
			}
		}
		catch (IOException e) {
			DebugingUtils.debug(getClass().getSimpleName(), "Could not close cache", e);
		}
	}

	/**
	 * Get cached file stream if available
	 *
	 * @param params parameters for file request
	 * @return Snapshot of available file stream or null
	 */
	public DiskLruCache.Snapshot getCachedFileStream(DownloadParameters params) {

		// This reopens a missing or closed cache before choosing between the internal and external
		// cache.
		checkCache(params);
		DiskLruCache cache = getCache(params);

		if(cache == null){
			DebugingUtils.e(getClass().getSimpleName(), "No file cache available");
			return null;
		}

		String savePath = params.getUniqueIdentifier();

		//the stuff we want to read
		DiskLruCache.Snapshot snapshot = null;
		
		try {
			
			//open file stream if available
			snapshot = cache.get(savePath);
			
		} catch (IOException e) {
			DebugingUtils.debug(getClass().getSimpleName(), "IO Problem", e);
		}

		return snapshot;
	}

	@Override
	public DownloadResult getFromCache(DownloadParameters params) {

		checkCache(params);
		DiskLruCache cache = getCache(params);

		if(cache == null){
			DebugingUtils.e(getClass().getSimpleName(), "No file cache available");
			return null;
		}

		//the stuff we want to read
		DiskLruCache.Snapshot snapshot = null;
		
		//goooet my data from disk
		try {
			
			// get returns null on a miss. An IOException is logged and treated as a miss.
			snapshot = cache.get(params.getUniqueIdentifier());
			
		} catch (IOException e) {
			DebugingUtils.debug(getClass().getSimpleName(), "IO Problem", e);
		}

		//anything found?
		if(snapshot == null){
			return null;
		}

		//write etag and last modified info to parameters (used for connection headers)
		HashMap<String, String> headers = loadHeadersFromInfoFile(params, snapshot);

		//store content-type
		String contentType = headers.get(CONTENT_TYPE);
		if(StringUtils.isNotEmpty(contentType)){
			params.addParameter(CONTENT_TYPE, contentType);
		}

		//should load data even if it is expired because no network connection is there
		if(!shouldLoadLocalData(params, getExpiresDate(headers))){

			// The snapshot holds open streams and must be closed on every exit path.
			snapshot.close();

			//don't load local data -> return null
			return null;
		}

		//get data from cache
		Object cachedObject = FileCache.getFromFileCache(params, snapshot);

		//if no data there can't create result
		if(cachedObject == null){
			snapshot.close();
			return null;
		}

		//create communication event and populate it with the cached object
		CommunicationEvent event = new CommunicationEvent();
		// Every cache hit reports status 304.
		event.setStatus(HttpURLConnection.HTTP_NOT_MODIFIED);
		event.setResult(cachedObject);

		//create download result with communication event and return it
		DownloadResult downloadResult = new DownloadResult(params);
		downloadResult.setResultEvent(event);

		//cleanup
		snapshot.close();

		//we can now return
		return downloadResult;
	}

	/**
	 * Checks if the external cache is initialized and open
	 *
	 * @return true if the external cache has been opened
	 */
	public boolean isExternalCacheAvail(){
		return(externalCache != null && !externalCache.isClosed());
	}

	/**
	 * Write Bitmap to the file cache for the <code>result</code>
	 *
	 * @param result containing uri and hints for saving the data
	 * @param bitmap this is the one
	 */
	public synchronized void writeBitmap(DownloadResult result, Bitmap bitmap) {

		//TODO check if this method behaves in a sensible manner
		//TODO check with new cache what should happen for a 200 result (i.e. new data)

		//first check if our cache - just in case
		DownloadParameters params = result.getParams();
		checkCache(params);
		DiskLruCache cache = getCache(result);

		//check for NPE
		if (cache != null) {
			
			//read content type important for storing image into correct format
			try {
					
				//snapshot
				String savePath = params.getUniqueIdentifier();
				// The existing entry is read first to recover the stored Content-Type, which
				// decides the image format. Its snapshot is closed before edit is called.
				DiskLruCache.Snapshot snapshot = cache.get(savePath);
				HashMap<String, String> map = loadHeadersFromInfoFile(result.getParams(), snapshot);
				if(snapshot != null){
					snapshot.close();
				}
				
				//TODO implement a sane behavior if we don't get an entry editor
				DiskLruCache.Editor entryEditor = cache.edit(savePath);
				if(entryEditor == null){
					DebugingUtils.e(getClass().getSimpleName(), "Argh no entry editor");

					// edit returns null while another edit of the same key is open. This exception
					// is not an IOException, so it reaches the caller.
					throw new IllegalStateException("no entry editor");
				}

				String contentType = map.get(CONTENT_TYPE);

				OutputStream outputStream = entryEditor.newOutputStream(DATA_FILE_INDEX);
				
				//depending on content type, create png or jpg
				if ("image/jpg".equals(contentType) || "image/jpeg".equals(contentType)) {
					// Only jpg, jpeg and png content types write image data. For any other type
					// the edit is dropped and the entry stays as it was.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				} else if ("image/png".equals(contentType)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				} else {
					IOUtils.closeQuietly(outputStream);
					entryEditor.abort();
					return;
				}

				//set the date value to now
				synchronized (format) {
					map.put(DATE, format.format(new Date()));
				}

				writeHeaders(map, entryEditor);

				//write content type to the content parameters
				result.getParams().addParameter(CONTENT_TYPE, contentType);

				//cleanup
				IOUtils.closeQuietly(outputStream);

				//commit/write file
				entryEditor.commit();
				cache.flush();
			}
			catch (IOException e) {
				DebugingUtils.log(this.getClass().getSimpleName(), "Can not save bitmap");
			}
		}
	}

	/**
	 * Writes an http response to UID filemap
	 *
	 * @param result Result Object of http request
	 * @param inputstream of response body
	 * @throws FileNotFoundException unlikely
	 * @throws IllegalStateException unlikely
	 * @throws IOException possible
	 */
	public synchronized void writeResponseStream(DownloadResult result, InputStream inputstream) throws FileNotFoundException, IllegalStateException, IOException {

		DownloadParameters params = result.getParams();
		checkCache(params);
		DiskLruCache cache = getCache(result);

		// Status 499 marks the write as failed, and DataCache never caches a 499 result.
		if(cache == null){

			//mark result as failed
			result.getResultEvent().setStatus(CommunicationEvent.CLIENT_ERROR);

			//we are done. No cache available
			return;
		}

		// This is null while another edit of the same key is in progress.
		final DiskLruCache.Editor editor = cache.edit(params.getUniqueIdentifier());

		if(editor == null){
			DebugingUtils.e(getClass().getSimpleName(), "Argh no entry editor " + params.getUniqueIdentifier());

			//mark result as failed
			result.getResultEvent().setStatus(CommunicationEvent.CLIENT_ERROR);

			return;
		}

		OutputStream outputStream = editor.newOutputStream(DATA_FILE_INDEX);
		try {
			StreamUtils.writeToStream(inputstream, outputStream);
		} catch (IOException e) {
			// The edit is dropped, so the key can be edited again.
			editor.abort();
			throw e;
		} finally {
			IOUtils.closeQuietly(inputstream);
			IOUtils.closeQuietly(outputStream);
		}

		// This takes Expires, ETag, Last-Modified and Content-Type from the connection, or else
		// from the response.
		HashMap<String, String> infoData = getHeaders(result);

		//set the new date value to now
		synchronized (format) {
			infoData.put(DATE, format.format(new Date()));
		}

		writeHeaders(infoData, editor);

		//write content type to the content parameters
		result.getParams().addParameter(CONTENT_TYPE, infoData.get(CONTENT_TYPE));

		// An IllegalStateException from commit is only logged. An IOException propagates to the
		// caller.
		try{
			//go and write it to the file
			editor.commit();

			//and maybe writes changes to the disk
			cache.flush();
		}
		catch(IllegalStateException e){
			DebugingUtils.e(getClass().getSimpleName(), "Could not complete write", e);
		}
	}

	/**
	 * Make sure the cache is initialized
	 *
	 * @param params parameter to use
	 */
	private void checkCache(DownloadParameters params) {

		//if no cache yet or one of them closed due to low memory
		if(backingCache == null || backingCache.isClosed()){
			// This also reopens a cache that was closed by close() or elsewhere.
			createFileCache(params.getContext(), false);
		}

		//if no cache yet or one of them closed due to low memory
		if(externalCache == null || externalCache.isClosed()){
			createFileCache(params.getContext(), true);
		}
	}

	/**
	 * Create Cache based the current Android context
	 *
	 * @param context the cache is base on
	 * @param external true to create the external cache, false for the internal one
	 */
	private synchronized void createFileCache(Context context, boolean external) {

		//the constructor's task and checkCache may both get here: a cache that is open stays
		DiskLruCache open = external ? externalCache : backingCache;
		if(open != null && !open.isClosed()){
			return;
		}

		//we don't use external cache if user says no
		if(external && !shouldUseExternal){
			// With external storage disabled, externalCache stays null and getCache falls back to
			// backingCache.
			return;
		}

		//set directory to internal directory
		File dir = context.getCacheDir();

		String cacheDirString = dir.getAbsolutePath() + "/kw_filecache/";

		long cSize = cacheSize;

		//use external directory if cache should be built on external media
		if(external){
			//try to get a dir
			File externalCacheDir = context.getExternalCacheDir();
			// Without an external cache dir, the internal path is used. The size is still
			// multiplied.
			if(externalCacheDir != null){
				cacheDirString = externalCacheDir.getAbsolutePath() + "/kw_filecache/";
			}
			//per default we want a much bigger cache to store media
			cSize = cacheSize * 5;
		}

		File cacheDir = new File(cacheDirString);

		//if not exist, we create it
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		// The app version code is the cache version, and DiskLruCache discards entries written
		// under a different version. It stays 0 if the lookup fails.
		int version = 0;
		String packageName = context.getPackageName();

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			//use version code as version for cache
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

			//TODO check when and if exeption occurs
			DebugingUtils.debug(getClass().getSimpleName(), "Could not get App Version", e);
		}

		//create all relevant caches
		try{

			if(external){
				// Each entry has two values: DATA_FILE_INDEX holds the body and INFO_FILE_INDEX
				// holds the serialized header map.
				externalCache = DiskLruCache.open(cacheDir, version, 2, cSize);
			}
			else{
				backingCache = DiskLruCache.open(cacheDir, version, 2, cSize);
			}
		} catch (IOException e) {
			DebugingUtils.debug(getClass().getSimpleName(), "Could not create File cache",e);
		}
	}

	/**
	 * Gets correct cache based on the externally field in the params
	 *
	 * @param params parameters to look in
	 * @return correct cache based on parameters or fallback cache if external cache not active
	 */
	private DiskLruCache getCache(DownloadParameters params){

		boolean external = false;

		Object externalObject = params.getParameter(FileCache.EXTERNAL);

		if(externalObject != null){
			// If the EXTERNAL parameter is set, it must be a Boolean.
			external = (Boolean)externalObject;
		}

		DiskLruCache cache;

		//get correct cache
		if(external && externalCache != null){
			cache = externalCache;
		}
		else{
			cache = backingCache;
		}

		return cache;
	}

	/**
	 * Gets correct cache based on the externally field in the params
	 *
	 * @param result parameters to look in
	 * @return correct cache based on parameters or fallback cache if external cache not active
	 */
	private DiskLruCache getCache(DownloadResult result){

		DiskLruCache cache;
		DownloadParameters params = result.getParams();
		cache = getCache(params);

		return cache;
	}

	/**
	 * Extracts the expires date value from headers if available
	 *
	 * @return expires date or null
	 */
	private Date getExpiresDate(HashMap<String, String> headerMap) {

		Date expires = null;

		//get expiry date if any
		if(headerMap != null){
			String expiresString = headerMap.get(EXPIRES);
			if(!StringUtils.isEmpty(expiresString)){

				try {

					//SimpleDateFormat is not thread safe
					synchronized (format) {
						expires = format.parse(expiresString);
					}
				} catch (ParseException e) {
					DebugingUtils.debug(getClass().getSimpleName(), "Could not parse date", e);
				}
			}
		}

		return expires;
	}

	/**
	 * Parses the cached data of the given snapshot
	 *
	 * @param params parameters to use
	 * @param snapshot snapshot of entry
	 * @return parsed object or null
	 */
	private static Object getFromFileCache(DownloadParameters params, DiskLruCache.Snapshot snapshot){

		InputStream dataInputStream = snapshot.getInputStream(DATA_FILE_INDEX);

		DownloadResult downloadResult = new DownloadResult(params);
		// The status is set to 304 before parsing, so the parser sees a cached result.
		downloadResult.getResultEvent().setStatus(HttpURLConnection.HTTP_NOT_MODIFIED);

		//the parser reads the snapshot's data
		downloadResult.setDataInputStream(dataInputStream);

		//we parse the result with the same data fetcher
		DataFetcher fetcher = (DataFetcher) params.getParameter(DownloadParameters.DATA_FETCHER);
		if(fetcher != null){
			downloadResult = fetcher.handleResultStream(downloadResult);
		}
		else{
			downloadResult = KwDataParser.ParserUtils.parseObjectFromStream(downloadResult);
		}

		//close stream only after dealing with object
		IOUtils.closeQuietly(dataInputStream);

		return downloadResult.getResultEvent().getResult();
	}

	/**
	 * Loads header information (e.g. etag or timestamp) from info file if available
	 *
	 * @param params use provided parameters to populate header parameters
	 * @param snapshot snapshot of cached information
	 * @return HashMap<String,String> hashmap of headers
	 */
	private HashMap<String, String> loadHeadersFromInfoFile(DownloadParameters params, DiskLruCache.Snapshot snapshot){

		InputStream informationStream = null;

		if(snapshot != null){
			informationStream = snapshot.getInputStream(INFO_FILE_INDEX);
		}
		else{
			DebugingUtils.e(getClass().getSimpleName(), "Snapshot is null");
		}

		if(informationStream == null){
			// With no snapshot or info stream, no conditional headers or Date are added to params.
			return new HashMap<String, String>();
		}

		HashMap<String, String> map = new HashMap<String, String>();
		ObjectInputStream inputStream = null;

		//read the serialized headers
		try {
			inputStream  = (new ObjectInputStream(informationStream) {

				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Only HashMap and String may be resolved while reading the info file. Any
					// other class, or any proxy, throws InvalidClassException. That is caught as
					// an IOException below and leaves the map empty.
					if(!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)){
						throw new InvalidClassException(name, "Unexpected class in header info");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy class in header info");
				}
			});
			// This is an unchecked cast. writeHeaders always stores a HashMap of String to String.
			map = (HashMap<String, String>) inputStream.readObject();
		} catch (StreamCorruptedException e) {
			DebugingUtils.debug(getClass().getSimpleName(), "Stream Corrupted", e);
		} catch (IOException e) {
			DebugingUtils.debug(getClass().getSimpleName(), "IO Problem", e);
		} catch (ClassNotFoundException ex) {
			DebugingUtils.debug(getClass().getSimpleName(), "Class not found", ex);
		}
		finally {
			IOUtils.closeQuietly(inputStream);
		}

		String etag = map.get(ETAG);
		// These headers are put into the map returned by params.getHeaders(), so they are sent
		// with the next request.
		HashMap<String,String> dataHeaders = params.getHeaders();

		if(StringUtils.isNotEmpty(etag)){

			//got etag put it as param for request
			dataHeaders.put("If-None-Match", etag);
		}

		//get timestamp
		String lastModified = map.get(LAST_MODIFIED);
		if(StringUtils.isNotEmpty(lastModified)){
			dataHeaders.put("If-Modified-Since", lastModified);
		}

		String dateString = map.get(DATE);
		if(StringUtils.isNotEmpty(dateString)){
			synchronized (format) {
				try {
					Date date = format.parse(dateString);
					// This is stored as a Date object under the same key as DATE.
					// shouldLoadLocalData reads it for the 30-day image rule.
					params.addParameter(DATE, date);
				} catch (ParseException e) {
					DebugingUtils.debug(getClass().getSimpleName(), "Could not parse date", e);
				}
			}
		}

		return map;
	}

	/**
	 * Check if we should Load local data or if we should do a call against the network
	 * If no internet connection, still return true because local data is better than nothing
	 * <p/>
	 * There are 2 CASES though: one for images, and one for data coming from other sources
	 * Images are used for 30 days after they were stored.
	 * Other data is used until its expires date has passed.
	 *
	 * @param params of the file request
	 * @param expires date from header field
	 * @return boolean true if local data should be used to populate the result
	 */
	private static boolean shouldLoadLocalData(DownloadParameters params, Date expires) {

		//if we don't have a data connection, we should take it from the cache, if present
		if(!NetworkStatus.hasDataConnection(params.getContext())){

			// When offline, any cached entry is used regardless of its age or Expires.
			return true;
		}

		//we have internet.. so for images
		Object isImageObject = params.getParameter(ImageCache.IS_IMAGE);
		boolean isImage = false;
		boolean isExpired = false;

		if(isImageObject != null){
			isImage = (Boolean) isImageObject;
		}

		//if image
		if(isImage){

			// An image with no stored Date is never treated as expired.
			Object enterdDateObject = params.getParameter(DATE);

			if(enterdDateObject != null){
				Date enterdDate = (Date) enterdDateObject;

				Calendar monthLater = Calendar.getInstance();

				monthLater.setTime(enterdDate);

				//30 days
				monthLater.add(Calendar.DAY_OF_YEAR, 30);

				Calendar today = Calendar.getInstance();


				// Exactly 30 days after storing already counts as expired, because only a later
				// expiry date keeps the image valid.
				isExpired = !monthLater.after(today);
			}
		}
		else{

			if(expires == null){
				// A missing or unparseable Expires header keeps non-image data valid indefinitely
				// while online.
				isExpired = false;
			}
			else{
				Date today = new Date();
				// An Expires equal to the current time counts as expired.
				isExpired = !expires.after(today);
			}

		}

		//use local data only if it is not expired
		return !isExpired;
	}

	/**
	 * Write header information which have been sent in <code>map</code> to the provided <code>entryEditor</code>
	 *
	 * @param map containing the header information's
	 * @param entryEditor write information's to the cache entry
	 */
	private synchronized static void writeHeaders(HashMap<String,String> map, DiskLruCache.Editor entryEditor) {


		ObjectOutputStream outputStream = null;

		try{
			outputStream = new ObjectOutputStream(entryEditor.newOutputStream(INFO_FILE_INDEX));
			// The map must contain only Strings, or loadHeadersFromInfoFile will reject it on
			// read.
			outputStream.writeObject(map);
			outputStream.flush();
		}
		catch (IOException e) {
			DebugingUtils.debug(FileCache.class.getSimpleName(), "IOException", e);
		}
		finally{
			IOUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * Extracts headers from downloadResult
	 *
	 * @param downloadResult result holding the connection or response
	 * @return HashMap<String,String> containing thed headers
	 */
	private static HashMap<String, String> getHeaders(DownloadResult downloadResult) {

		HashMap<String, String> headers = new HashMap<String, String>();
		HttpURLConnection connection = downloadResult.getConnection();

		// When a connection is present, its headers are used and the response is ignored.
		if(connection != null){
			getHeadersFromConnection(headers, connection);
		}
		else{
			HttpResponse response = downloadResult.getResponse();
			if(response != null){
				getHeadersFromResponse(headers, response);
			}
		}

		return headers;
	}

	/**
	 * Extracts headers from HttpResponse
	 *
	 * @param headers holding header information (Expires,LastModified,Etag) if available
	 * @param response to parse
	 */
	private static void getHeadersFromResponse(HashMap<String, String> headers, HttpResponse response) {

		//get some header parameters, if available
		Header expires = response.getFirstHeader(EXPIRES);
		if(expires != null){
			headers.put(EXPIRES, expires.getValue());
		}

		//get some header values
		Header eTag = response.getFirstHeader(ETAG);
		if(eTag != null){
			String value = eTag.getValue();
			headers.put(ETAG, value);
		}

		//add modified header if present
		Header lastModified = response.getFirstHeader(LAST_MODIFIED);
		if(lastModified != null) {
			String value = lastModified.getValue();
			headers.put(LAST_MODIFIED, value);
		}

		//add content-type for later reuse
		Header contentType = response.getFirstHeader(CONTENT_TYPE);
		if (contentType != null) {
			String responseHeader = contentType.getValue();
			headers.put(CONTENT_TYPE, responseHeader);
		}
	}

	/**
	 * Extracts headers from HttpURLConnection
	 *
	 * @param headers holding header information (Expires,LastModified,Etag) if available
	 * @param connection to parse
	 */
	private static void getHeadersFromConnection(HashMap<String, String> headers, HttpURLConnection connection) {

		//get some header parameters, if available
		String expires = connection.getHeaderField(EXPIRES);
		// getHeaderField returns null for an absent header, so absent headers are left out of the
		// map.
		if(expires != null){
			headers.put(EXPIRES, expires);
		}

		//get some header values
		String eTag = connection.getHeaderField(ETAG);
		if(eTag != null){
			headers.put(ETAG, eTag);
		}

		//add modified header if present
		String lastModified = connection.getHeaderField(LAST_MODIFIED);
		if(lastModified != null) {
			headers.put(LAST_MODIFIED, lastModified);
		}

		//add content-type for later reuse
		String contentType = connection.getHeaderField(CONTENT_TYPE);
		if (contentType != null) {
			headers.put(CONTENT_TYPE, contentType);
		}
	}
}

package net.selsavik.android.lib.datadownloading;

import android.content.Context;
import android.net.Uri;

import com.selsavik.androidstdlib.utils.DebugingUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.selsavik.android.lib.datadownloading.cache.DataCache;
import net.selsavik.android.lib.datadownloading.cache.FileCache;
import net.selsavik.android.lib.datadownloading.downloader.HttpClientDownloader;
import net.selsavik.android.lib.datadownloading.downloader.KwMultiPartEntity;
import net.selsavik.android.lib.datadownloading.parser.JackssonParser;
import net.selsavik.android.lib.datadownloading.parser.KwDataParser;
import net.selsavik.android.lib.datadownloading.utils.file.FilenameUtils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.type.TypeReference;

/*
 * Holds and handels parameters to send a file download request.
 */
public class DownloadParameters {

    /**
     * Key in the backing map under which setMultipartFormData stores the form-data map that
     * createPostEntity and getProgressListener read.
     */
    public static final String MULTI_PART_FORM_DATA_KEY = "multi part form data";
    public static final String NOT_INSERT_HEADER_KEY = "not insert header";
    /**
     * Looked up inside the form-data map, not the backing map, so a listener has to be passed in
     * as a form-data entry.
     */
    public static final String PROGRESS_LISTENER_KEY = "Progress Listener";
    public static final String DATA_FETCHER = "data fetcher";

    protected Map<String, String> params; // Url parameters
    /**
     * getRequest decides between GET and POST from httpMethodName, not from this field.
     */
    protected String httpMethod = "GET"; // Use GET by default
    protected String httpMethodName = "GET";

    private Context context = null;
    private FetchDataFinishedListener finishedListener = null;
    private Class<? extends Object> errorTargetClass;
    private FileCache fileCache;
    private String originalUrl;
    private String targetUrl;
    private Class<? extends Object> targetClass = null;
    private boolean generated;
    /**
     * Holds loosely typed extras such as the cache interval, the type reference and the form-data
     * map; they are read back with unchecked casts.
     */
    private HashMap<String, Object> backingMap = new HashMap<String, Object>();
    private HashMap<String, KwDataParser> parserMap;
    private HashMap<String, String> headers;

    /**
     * Create the download parameters for http get. For http post on static method exists.
     * @param finishedListener callback after download and parsing.
     * @param targetClass Target class for response json
     * @param cacheInterval memory cache interval
     * @return Download parameters
     */
    public static DownloadParameters createDownloadParams(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, long cacheInterval) {
        // Null parameters means no URL parameters are handed to generateUrl.
        return createDownloadParams(dataFetcher, url, finishedListener, targetClass, null, cacheInterval);
    }

    public static DownloadParameters createDownloadParams(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, Map<String, String> parameters) {
        return createDownloadParams(dataFetcher, url, finishedListener, targetClass, parameters, dataFetcher.getCacheInterval());
    }

    /**
     * Creates download params for http get
     * @param dataFetcher dataFetcher
     * @param url url of the file to download
     * @param finishedListener callback hat will be called if the file was downloaded and parsed
     * @param targetClass target class of the parser
     * @param parameters url parameters
     * @return download parameters
     */
    public static DownloadParameters createDownloadParams(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, Map<String, String> parameters, long cacheInterval) {
        return createDownloadParams(dataFetcher, url, finishedListener, targetClass, parameters, cacheInterval, null);
    }

    /**
     * Creates the download params for http get
     * @param dataFetcher dataFetcher
     * @param url url of the file to download
     * @param finishedListener callback hat will be called if the file was downloaded and parsed
     * @param targetClass target class of the parser
     * @param parameters url parameters
     * @param cacheInterval memory cache interval
     * @param typeReference if set, the typeReference will be used to parse downloaded json
     * @return download parameters
     */
    public static DownloadParameters createDownloadParams(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, Map<String, String> parameters, long cacheInterval, TypeReference<? extends Object> typeReference) {
        DownloadParameters params = fillDownloadParams(dataFetcher, finishedListener, targetClass, cacheInterval, typeReference, url, parameters);
        return params;
    }

    /**
     * Creates the download params for http get with a TypeReference to parse the downloaded json
     * @param dataFetcher dataFetcher
     * @param url url of the file to download
     * @param finishedListener callback hat will be called if the file was downloaded and parsed
     * @param typeReference if set, the typeReference will be used to parse downloaded json
     * @return download parameters
     */
    public static DownloadParameters createDownloadParams(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, TypeReference<? extends Object> typeReference) {
        return createDownloadParams(dataFetcher, url, finishedListener, null, null, dataFetcher.getCacheInterval(), typeReference);
    }

    /**
     * Creates the download params for http get with a TypeReference to parse the downloaded json
     * @param dataFetcher dataFetcher
     * @param url url of the file to download
     * @param finishedListener callback hat will be called if the file was downloaded and parsed
     * @param typeReference if set, the typeReference will be used to parse downloaded json
     * @param cacheInterval memory cache interval
     * @return download parameters
     */
    public static DownloadParameters createDownloadParams(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, TypeReference<? extends Object> typeReference, long cacheInterval) {
        return createDownloadParams(dataFetcher, url, finishedListener, null, null, cacheInterval, typeReference);
    }

    /**
     * Create parameters for http post
     * @param dataFetcher dataFetcher
     * @param url url of the file to download
     * @param finishedListener callback fired if download and parsing was finished
     * @param targetClass target class of the parser
     * @return download parameters
     */
    public static DownloadParameters createPostParms(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, long cacheInterval) {
        // Null parameters resolve to the Map<String, String> overload. PostParameter.setParams
        // then stores an empty map, and the form data holds only the fetcher's standard params.
        return createPostParams(dataFetcher, url, finishedListener, targetClass, null, cacheInterval);
    }

    /**
     * Creates the download parameters for http post
     * @param dataFetcher dataFetcher
     * @param url url of the file to download
     * @param finishedListener callback hat will be called if the file was downloaded and parsed
     * @param targetClass target class of the parser
     * @param parameters post parameters
     * @return download parameters
     */
    public static DownloadParameters createPostParams(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, Map<String, ? extends Object> parameters) {
        return createPostParams(dataFetcher, url, finishedListener, targetClass, parameters, dataFetcher.getCacheInterval(), null);
    }

    /**
     * Creates download params for http post
     * @param dataFetcher dataFetcher
     * @param url url of the file to download
     * @param finishedListener callback hat will be called if the file was downloaded and parsed
     * @param targetClass target class of the parser
     * @param parameters post parameters
     * @param cacheInterval memory cache interval
     * @return download parameters
     */
    public static DownloadParameters createPostParams(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, Map<String, ? extends Object> parameters, long cacheInterval, TypeReference<? extends Object> typeReference) {
        PostParameter params = new PostParameter();
        // Passes null parameters and no fetcher. For a PostParameter this sets an empty params
        // map, which is replaced two lines below.
        fillDownloadParams(finishedListener, targetClass, cacheInterval, typeReference, url, null, params);
        // Form data is set first, so the fetcher's standard params are copied in only when the map
        // is new, and the caller's entries win on equal keys.
        params.setMultipartFormData(dataFetcher, parameters);
        // The same entries also become string params for URL generation and the unique identifier.
        // Every value goes through toString, so a null value throws here.
        params.setParams(parameters);
        return params;
    }

    /**
     * Creates download params for http post
     * @param dataFetcher dataFetcher
     * @param url url of the file to download
     * @param finishedListener callback hat will be called if the file was downloaded and parsed
     * @param targetClass target class of the parser
     * @param parameters post parameters
     * @param cacheInterval memory cache interval
     * @return download parameters
     */
    public static DownloadParameters createPostParams(DataFetcher dataFetcher, String url, FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, Map<String, String> parameters, long cacheInterval) {
        return createPostParams(dataFetcher, url, finishedListener, targetClass, parameters, cacheInterval, null);
    }

    protected static DownloadParameters fillDownloadParams(DataFetcher dataFetcher, FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, long cacheInterval, TypeReference<? extends Object> typeReference, String url, Map<String, String> parameters) {
        DownloadParameters params = new DownloadParameters();
        return fillDownloadParams(finishedListener, targetClass, cacheInterval, typeReference, url, parameters, params);
    }

    protected static DownloadParameters fillDownloadParams(FetchDataFinishedListener finishedListener, Class<? extends Object> targetClass, long cacheInterval, TypeReference<? extends Object> typeReference, String url, Map<String, String> parameters, DownloadParameters params) {
        params.setUrl(url);
        params.setFinishedListener(finishedListener);
        // Stored as a boxed Long in the backing map, not in a field.
        params.addParameter(DataCache.MEMORY_CACHE_INTERVAL_KEY, cacheInterval);
        params.setTargetClass(targetClass);
        params.setParams(parameters);
        // Without a type reference no entry is written, so getParameter(TYPE_REFERENCE) returns
        // null.
        if(typeReference != null)
            params.addParameter(JackssonParser.TYPE_REFERENCE, typeReference);
        return params;
    }

    public DownloadParameters() {}

    /**
     * Headers and parsers get their own maps, which are never null after this. backingMap is
     * copied entry by entry, so the form-data map object is shared: setMultipartFormData on the
     * copy also changes the source.
     */
    public DownloadParameters(DownloadParameters copyFrom) {
        this();
        context = copyFrom.context;
        errorTargetClass = copyFrom.errorTargetClass;
        fileCache = copyFrom.fileCache;
        finishedListener = copyFrom.finishedListener;
        generated = copyFrom.generated;
        headers = new HashMap<>();
        if(copyFrom.headers != null)
            headers.putAll(copyFrom.headers);
        httpMethod = copyFrom.httpMethod;
        originalUrl = copyFrom.originalUrl;
        params = copyFrom.params;
        parserMap = new HashMap<>();
        if(copyFrom.parserMap != null)
            parserMap.putAll(copyFrom.parserMap);
        targetClass = copyFrom.targetClass;
        targetUrl = copyFrom.targetUrl;
        backingMap.putAll(copyFrom.backingMap);
    }

    public void addHeaders(Map<String, String> headers) {
        // Creates the header map even for a null or empty argument, so getHeaders is non-null
        // after any call.
        if(this.headers == null)
            this.headers = new HashMap<>();
        if(headers != null && !headers.isEmpty())
            this.headers.putAll(headers);
    }

    public void addParameter(String identifier, Object parameter) {
        backingMap.put(identifier, parameter);
    }

    /**
     * Entries go into a HashMap, so the insertion order of the given LinkedHashMap is not kept.
     * The map is only created when there is something to add.
     */
    public void addParsers(LinkedHashMap<String, KwDataParser> parser) {
        if(parser != null && !parser.isEmpty()) {
            if(parserMap == null)
                parserMap = new HashMap<>();
            parserMap.putAll(parser);
        }
    }

    /**
     * Chooses between a URL-encoded body and a multipart body. The form-data map must have been
     * set; a null map throws at the loop below.
     */
    public HttpEntity createPostEntity() {
        HttpEntity entity = null;
        KwMultiPartEntity.ProgressListener progressListener = getProgressListener();
        Map<String, Object> multiPartFormData = getMultiPartFormData();
        // With a listener the body is always multipart, since only KwMultiPartEntity takes the
        // progress listener.
        if(progressListener == null) {
            // Without progress listener, string and list values are sent as UrlEncodedFormEntity
            boolean onlyStringParams = true;
            // The first value that is neither a String nor a List, such as a File or Uri, makes
            // the body multipart, wherever it stands in HashMap order.
            for(Object param: multiPartFormData.values()) {
                if (!(param instanceof String)) {
                    onlyStringParams = false;
                    if(param instanceof List)
                        onlyStringParams = true;
                    else
                        break;
                }
            }
            if(onlyStringParams) {
                List<NameValuePair> nvps = new ArrayList<>();
                // Non-String keys, and list elements that are not Strings, are skipped without a
                // log entry.
                for(Object key: multiPartFormData.keySet()) {
                    if(key instanceof String) {
                        Object object = multiPartFormData.get(key);
                        if(object instanceof String) {
                            nvps.add(new BasicNameValuePair((String) key, (String) object));
                        } else if(object instanceof List) {
                            // A list repeats its key once per element: {"id": ["1", "2"]} gives
                            // id=1&id=2.
                            List list = (List) object;
                            for(Object tempObject: list) {
                                if(tempObject instanceof String) {
                                    nvps.add(new BasicNameValuePair((String) key, (String) tempObject));
                                }
                            }
                        }
                    }
                }
                try {
                    // An empty form-data map also ends up here and yields an empty form body.
                    entity =  new UrlEncodedFormEntity(nvps, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    DebugingUtils.e(HttpClientDownloader.class.getSimpleName(), "Unsupported encoding");
                }
            }
        }
        // Reached with a listener, with a value that is neither a String nor a List, or after the
        // encoding failure above.
        if(entity == null)
            entity = getKwMultiPartEntity(multiPartFormData, progressListener);
        return entity;
    }

    /**
     * targetUrl is rewritten at most once. setUrl does not reset the flag, so a URL set after
     * generation is kept as given and later changes to params are not applied.
     */
    public void generateUrl(DataFetcher dataFetcher) {
        if(!generated) {
            targetUrl = dataFetcher.generateUrl(targetUrl, params);
        }
        generated = true;
    }

    public Context getContext() {
        return context;
    }

    public Class<? extends Object> getErrorClass() {
        return errorTargetClass;
    }

    /**
     * Returns the {@link net.selsavik.android.lib.datadownloading.cache.FileCache} of this fetch operation.
     * @return file cache or <code>null</code>
     */
    public FileCache getFileCache() {
        return fileCache;
    }

    public FetchDataFinishedListener getFinishedListener() {
        return finishedListener;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getHttpMethodName() {
        return httpMethodName;
    }

    /**
     * Each part is added inside its own try, so a part that fails is logged and skipped while the
     * others are still sent.
     */
    private KwMultiPartEntity getKwMultiPartEntity(Map<String, Object> multiPartFormData, KwMultiPartEntity.ProgressListener progressListener) {
        KwMultiPartEntity reqEntity = new KwMultiPartEntity(HttpMultipartMode.STRICT, progressListener);

        Set<String> keySet = multiPartFormData.keySet();

        Object data;
        for(String key: keySet) {
            data = multiPartFormData.get(key);
            try {
                if(data instanceof String) {
                    reqEntity.addPart(key, new StringBody(data.toString()));
                } else if(data instanceof File) {
                    File file = (File)data;
                    reqEntity.addPart(key, new FileBody(file));
                } else if(data instanceof Uri) { // Send stream
                    InputStreamBody streamPart = setStreamData(data);
                    if(streamPart != null)
                        reqEntity.addPart(key, streamPart);
                } else if(data != null){
                    DebugingUtils.log(DataFetcher.LOG_DOWNLOADING_TAG, "Can not send object '" + data.getClass().getSimpleName() + "' with multipart. Only types 'String', 'File' and 'Stream' are possible");
                }
            } catch (Exception e) {
                DebugingUtils.log(DataFetcher.LOG_DOWNLOADING_TAG, e.getMessage(), e);
            }
        }
        return reqEntity;
    }

    /**
     * Returns null when no form data was set. A value that is not a Map is logged and also gives
     * null.
     */
    public Map<String, Object> getMultiPartFormData() {
        Object multiPartFormData = getParameter(MULTI_PART_FORM_DATA_KEY);
        Map<String, Object> multiPartMap = null;
        try {
            multiPartMap = (Map<String, Object>) multiPartFormData;
        } catch(ClassCastException cce) {
            DebugingUtils.e(HttpClientDownloader.class.getSimpleName(), "Can not get multi part form data.");
        }
        return multiPartMap;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public Object getParameter(String key) {
        return backingMap.get(key);
    }

    public HashMap<String, KwDataParser> getParserMap() {
        return parserMap;
    }

    /**
     * Returns a progress listener from the {@link #MULTI_PART_FORM_DATA_KEY} map. The function returns
     * null, if no values for the progress listener was set in the multi part form data.
     * @return progress listener or null
     */
    public KwMultiPartEntity.ProgressListener getProgressListener() {
        KwMultiPartEntity.ProgressListener progressListener = null;
        try {
            // A missing form-data map (NullPointerException) or one that is not a HashMap
            // (ClassCastException) is swallowed and gives null.
            HashMap multiPartMap = (HashMap) getParameter(MULTI_PART_FORM_DATA_KEY);
            Object object = multiPartMap.get(PROGRESS_LISTENER_KEY);
            if(object instanceof KwMultiPartEntity.ProgressListener)
                progressListener = (KwMultiPartEntity.ProgressListener) object;
        } catch(NullPointerException npe) {

        } catch(ClassCastException cce) {}
        return progressListener;
    }

    public HttpUriRequest getRequest() {
        // The POST request is built without a URI or entity. URI.create throws for a URL that is
        // not a valid URI.
        return httpMethodName.equals("GET") ? new HttpGet(URI.create(targetUrl)) : new HttpPost();
    }

    public Class<? extends Object> getTargetClass() {
        return targetClass;
    }

    /**
     * Derived from the current targetUrl, so the value changes once generateUrl has run.
     */
    public String getUniqueIdentifier() {
        return FilenameUtils.getUniqueUrlIdentifier(targetUrl);
    }

    public String getUrl() {
        return targetUrl;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setErrorClass(Class<? extends Object> errorClass) {
        this.errorTargetClass = errorClass;
    }

    /**
     * Sets a file cache for this fetch operation.
     * @param fileCache
     */
    public void setFileCache(FileCache fileCache) {
        this.fileCache = fileCache;
    }

    public void setFinishedListener(FetchDataFinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    /**
     * Sets the multipart form data into the {@link #backingMap} with the parameter
     * identifier {@link #MULTI_PART_FORM_DATA_KEY}. If the backingMap already contains an object saved for this identifier,
     * that map will be filled with all objects from the map given through the property multipartFormData. This means
     * that no objects will get lost  for the map, except the object get overridden by another object with the same key.
     * @param dataFetcher dataFetcher
     * @param multipartFormData
     */
    public void setMultipartFormData(DataFetcher dataFetcher, Map<? extends String, ? extends Object> multipartFormData) {
        // Use old map, because it is possible that more than one class fills this map
        Object oldFormData = backingMap.get(MULTI_PART_FORM_DATA_KEY);
        Map<String, Object> newFormData;
        // An existing map is mutated in place and keeps its type. The fetcher's standard params
        // are merged only when the map is first created, so they are never added twice and never
        // override earlier caller values.
        if(oldFormData != null) {
            newFormData = (Map<String, Object>) oldFormData;
        } else {
            newFormData = new HashMap<>();
            Map stdParams = null;
            if(dataFetcher != null) {
                stdParams = dataFetcher.getStdParams();
            }
            if(stdParams != null && !stdParams.isEmpty())
                newFormData.putAll(stdParams);
        }
        // Caller entries replace any existing entry with the same key.
        if(multipartFormData != null)
            newFormData.putAll(multipartFormData);
        backingMap.put(MULTI_PART_FORM_DATA_KEY, newFormData);
    }

    public void setParams(Map<String, String> parameters) {
        this.params = parameters;
    }

    /**
     * The stream is not closed here; it is handed on to the InputStreamBody. A
     * FileNotFoundException from the content resolver reaches the catch in getKwMultiPartEntity.
     */
    private InputStreamBody setStreamData(Object data) throws FileNotFoundException {
        InputStreamBody streamPart = null;
        Uri imagePath = (Uri) data;
        InputStream inputStream = getContext().getContentResolver().openInputStream(imagePath);
        if(inputStream != null) {
            InputStream is = new BufferedInputStream(inputStream);
            String fileName = imagePath.getLastPathSegment();
            // A Uri with no path segments falls back to the part name "image".
            if(fileName == null)
                fileName = "image";
            streamPart = new InputStreamBody(is, fileName);
        }
        return streamPart;
    }

    public void setTargetClass(Class<? extends Object> targetClass) {
        this.targetClass = targetClass;
    }

    /**
     * Both fields take the value; the base generateUrl later replaces only targetUrl.
     */
    public void setUrl(String url) {
        originalUrl = url;
        this.targetUrl = url;
    }

}

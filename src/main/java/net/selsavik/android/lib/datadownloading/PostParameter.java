package net.selsavik.android.lib.datadownloading;

import com.selsavik.androidstdlib.utils.DebugingUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.selsavik.android.lib.datadownloading.utils.UrlUtils;
import net.selsavik.android.lib.datadownloading.utils.file.FilenameUtils;

/**
 * Used for download request using http method POST.
 */
public class PostParameter extends DownloadParameters {

    /**
     * Sets both method fields, so inherited code reading either one sees POST.
     */
    public PostParameter() {
        super();
        httpMethod = "POST";
        httpMethodName = "POST";
    }

    @Override
    public void generateUrl(DataFetcher dataFetcher) {
        // No once-only guard: each call runs the current URL, possibly already generated, through
        // the fetcher again, and setUrl also overwrites originalUrl.
        String url = dataFetcher.generateUrl(getUrl(), params);
        DebugingUtils.log(getClass().getSimpleName(), "URL => " + url);
        setUrl(url);
    }

    @Override
    public String getUniqueIdentifier() {
        // The base identifier of the URL is combined with params, so the params take part in the
        // identifier.
        String uniqueIdentifier = FilenameUtils.getUniqueUrlIdentifier(UrlUtils.generateUrl(super.getUniqueIdentifier(), "", params));
        return uniqueIdentifier;
    }

    /**
     * Sets the parameter map for http post.
     * Overrides {@link DownloadParameters#setParams(java.util.Map)} because the value
     * of each request param will be converted with {@link Object#toString()} to get a string value for the request
     * parameter map. So it does not need to be handled before.
     * @param parameters params add on top level
     */
    @Override
    public void setParams(Map parameters) {
        // Keys must be Strings and values non-null, or the cast or toString throws. Null gives an
        // empty map, never a null one.
        if(parameters != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            Set keySet = parameters.keySet();
            for(Object key: keySet) {
                map.put((String)key, parameters.get(key).toString());
            }
            this.params = map;
        } else {
            this.params = new HashMap<String, String>();
        }
    }

    @Override
    public String getHttpMethod() {
        // Fixed regardless of the fields, so a copied or changed instance still reports POST.
        return "POST";
    }

    @Override
    public String getHttpMethodName() {
        return "POST";
    }
}

package net.selsavik.android.lib.datadownloading.utils;

import android.net.UrlQuerySanitizer;

import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

/**
 * {@link UrlUtils} helps handling URLs.
 *
 */
public class UrlUtils {

  public static final String HTTP_PREFIX = "http://";
  public static final String HTTPS_PREFIX = "https://";

  public static void checkBaseUrl(String baseUrl) {

    if (StringUtils.isEmpty(baseUrl)) {
      DebugingUtils.debug(UrlUtils.class.getSimpleName(), "Illegal Argument",
          new IllegalArgumentException("Adding an empty base url is not very useful"));
    }

    // Only logs a warning; the URL is still accepted. Both checks use contains, so the prefix may
    // appear anywhere.
    if (baseUrl != null && !baseUrl.contains(HTTP_PREFIX) && !baseUrl.contains(HTTPS_PREFIX)) {
      DebugingUtils.log(UrlUtils.class.getSimpleName(),
          "Adding a base URL without http or https may lead to errors later on.");
    }

  }

  public static String generateUrl(String baseUrl, String url) {

    return generateUrl(baseUrl, url, null);

  }

  /**
   * Compute a proper complete url from base url and second part.
   * @param baseUrl Base URL, i.e. http://example.com
   * @param url The second part of URL, i.e. download.html?id=7
   * @return A full working URL, i.e. http://example.com/download.html?id=7
   */
  public static String generateUrl(String baseUrl, String url, Map<String, String> params) {

    String resultURL;

    // A null url yields null and the parameters are ignored.
    if (url == null) {
      resultURL = null;
    }
    else if (url.startsWith(HTTP_PREFIX) || url.startsWith(HTTPS_PREFIX)) {

      // Assume we have full URL

      resultURL = appendParameters(params, url);

    }
    else {

      // Don't have full URL

      if (StringUtils.isEmpty(url)) {

        // An empty url resolves to the base URL plus parameters.
        resultURL = appendParameters(params, baseUrl);

      }
      else {

        String downloadUrl = url;

        if (StringUtils.isNotEmpty(baseUrl)) {

          // Compute final url, trying to avoid duplicate slashes //

          if (baseUrl.endsWith("/") && url.startsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
          }

          if (!baseUrl.endsWith("/") && !url.startsWith("/")) {
            downloadUrl = new StringBuilder(baseUrl).append('/').append(url).toString();
          }
          else {
            downloadUrl = new StringBuilder(baseUrl).append(url).toString();
          }

        }

        resultURL = appendParameters(params, downloadUrl);
      }

    }

    return resultURL;

  }

  public static String generateUrl(String baseUrl, String apiIdentifier, String url,
      Map<String, String> params) {

    String resultURL;

    // A null identifier or an absolute url skips prefixing. url is dereferenced here, so it must
    // be non-null.
    if (apiIdentifier == null || url.startsWith(HTTP_PREFIX) || url.startsWith(HTTPS_PREFIX)) {
      resultURL = generateUrl(baseUrl, url, params);
    }
    else {
      if (baseUrl == null) {
        resultURL = null;
      }
      else {

        String alteredUrl = url;

        // Prefix only when the identifier is absent: "v2/" and "items" give "v2/items", which is
        // then joined to baseUrl.
        if (!alteredUrl.contains(apiIdentifier)) {
          alteredUrl = new StringBuilder(apiIdentifier).append(url).toString();
        }

        resultURL = generateUrl(baseUrl, alteredUrl, params);
      }
    }

    return resultURL;

  }

  private static String appendParameters(Map<String, String> params, String downloadUrl) {

    if (params == null || params.isEmpty()) {
      return downloadUrl;
    }

    final StringBuilder builder = new StringBuilder(downloadUrl);

    // Extend an existing query with '&' instead of starting a second one.
    if (downloadUrl.contains("?")) {
      builder.append('&');
    }
    else {
      builder.append('?');
    }

    Set<String> keySet = params.keySet();

    for (String key : keySet) {
      String value = params.get(key);

      // Entries with an empty key or value are dropped.
      if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
        continue;
      }

      // A key already written as "?key=" or "&key=" in the url keeps the url's value over the map's.
      if (downloadUrl.contains("?" + key + "=") || downloadUrl.contains("&" + key + "=")) {
        // param is already part of url
        continue;
      }

      builder.append(key);
      builder.append('=');

      try {
        builder.append(URLEncoder.encode(value, "utf-8"));
      }
      catch (UnsupportedEncodingException e) {
        DebugingUtils.log(UrlUtils.class.getSimpleName(), "Could not encode " + value, e);
      }
      builder.append('&');
    }

    // Remove the unneeded last character

    final String returnUrl = builder.substring(0, builder.length() - 1);

    // The whole result, base part included, passes through Android's URL-legal sanitizer.
    final UrlQuerySanitizer.ValueSanitizer sanitizer = UrlQuerySanitizer.getUrlLegal();

    // Return properly escaped url

    downloadUrl = sanitizer.sanitize(returnUrl);

    return downloadUrl;
  }

}

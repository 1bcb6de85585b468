package net.selsavik.android.lib.datadownloading.utils.file;

import android.webkit.MimeTypeMap;

import com.selsavik.androidstdlib.utils.StringUtils;

/**
 * Utils methods for filenames.
 *
 */
public class FilenameUtils {

  /**
   * Compute an extension from URL.
   * @param idUrl URL in question.
   * @return Extension of file in lower case, including the leading ., or an empty string.
   */
  public static String getFileExtension(final String idUrl) {

    // Returns the extension without the dot, or an empty string when none is found.
    String pointlessExtension = MimeTypeMap.getFileExtensionFromUrl(idUrl);

    String result;

    if (StringUtils.isEmpty(pointlessExtension)) {
      result = "";
    }
    else {
      String extension = "." + pointlessExtension;

      // For example, ".../photo.JPG" gives ".jpg".
      result = extension.toLowerCase();
    }

    return result;

  }

  public static String getmd5Filename(String idUrl) {

    String result = StringUtils.calculateMd5Hash(idUrl);

    return result;

  }

  public static String getUniqueUrlIdentifier(final String idUrl) {

    final String extension = FilenameUtils.getFileExtension(idUrl);

    final String filename = getmd5Filename(idUrl);

    // The same URL always maps to the same name. The hash is followed by the original extension.
    return filename + extension;

  }

}

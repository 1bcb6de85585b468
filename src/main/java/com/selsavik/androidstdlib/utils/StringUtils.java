package com.selsavik.androidstdlib.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Class StringUtils - several string methods.
 */
public class StringUtils extends StringUtilsExtended {

  /**
   * 64 hex digits = 32 bytes of SHA-256 output.
   */
  private static final int SHA256_HASH_LENGTH = 64;

  private static final String IO_PROBLEM = "IO Problem";

  private static final int HASH_RADIX = 16;

  /**
   * Checks if String is null or blank after trimming.
   * 
   * @param testString
   *          the test string
   * @return true, if is empty
   */
  public static boolean isEmpty(String testString) {
    // Whitespace-only strings count as empty.
    boolean isNullOrEmpty;
    if (testString != null) {
      String trimmedString = testString.trim();
      isNullOrEmpty = "".equals(trimmedString);
    } else {
      isNullOrEmpty = true;
    }
    return isNullOrEmpty;
  }

  /**
   * Negation of {@link #isEmpty(String)}.
   * 
   * @param string
   *          the string
   * @return true, if negation
   */
  public static boolean isNotEmpty(String string) {
    boolean isNotEmpty;
    boolean isEmpty = isEmpty(string);
    isNotEmpty = !isEmpty;
    return isNotEmpty;
  }

  /**
   * Loads the file as string by given path.
   * 
   * @param path
   *          the path
   * @return the string
   */
  // JJJ - string buffer or string builder used?
  public static String loadFileToString(String path) {
    // Returns null for an empty path or a missing file, "mist" on read errors (or throws in debug
    // mode), and otherwise the contents.
    StringBuffer fileData = null;
    BufferedReader reader = null;
    if (!isNullOrEmpty(path)) {
      File localization = new File(path);
      if (localization.exists()) {
        try {
          reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
          // The file length only sets the initial buffer capacity.
          fileData = new StringBuffer((int) localization.length());
          String line = "";
          while ((line = reader.readLine()) != null) {
            // readLine strips line terminators, so each line gets its '\n' back.
            fileData.append(line).append('\n');
          }
          return fileData.toString();
        } catch (FileNotFoundException e) {
          DebugingUtils.debug(StringUtils.class.getSimpleName(), IO_PROBLEM, e);
          return "mist";
        } catch (IOException e) {
          DebugingUtils.debug(StringUtils.class.getSimpleName(), IO_PROBLEM, e);
          return "mist";
        } finally {
          // This runs on every exit, including the returns inside try and catch.
          closeReader(reader);
        }
      }
    }
    return null;

  }

  // Closes the reader, reporting a failed close.
  private static void closeReader(BufferedReader reader) {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException e) {
        DebugingUtils.debug(StringUtils.class.getSimpleName(), IO_PROBLEM, e);
      }
    }
  }

  /**
   * Calculates the md5 hash of the incoming string.
   * 
   * @param inString
   *          the in string
   * @return the string
   */
  public static String calculateMd5Hash(String inString) {
    String md5Hash = "";
    if (inString != null && !"".equals(inString)) {
      try {
        MessageDigest md5Digester = MessageDigest.getInstance("MD5");
        md5Digester.update(inString.getBytes(StandardCharsets.UTF_8));
        // Two hex digits a byte, so the result is always 32 characters.
        md5Hash = toHex(md5Digester.digest());
      } catch (NoSuchAlgorithmException e) {
        DebugingUtils.log(StringUtils.class.getSimpleName(), "", e);
      }
    }
    return md5Hash;
  }

  /**
   * Calculates the sha256 hash of the incoming string.
   * 
   * @param input
   *          the in string
   * @return String the hash of the string
   */
  public static String calculateSha256Hash(String input) {
    String sha = "";

    if (null != input && !"".equals(input)) {
      String formatted = null;
      try {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");

        digester.update(input.getBytes(StandardCharsets.UTF_8));
        formatted = new BigInteger(1, digester.digest()).toString(HASH_RADIX);
      } catch (NoSuchAlgorithmException e) {
        DebugingUtils.e(StringUtils.class.getSimpleName(), "", e);
      }
      // If SHA-256 is unavailable, a fixed fallback string is padded and returned in place of a
      // hash.
      if (formatted == null) {
        formatted = "nomd5sonochacingatall";
      }

      sha = addLeadingZeros(formatted);
    }
    return sha;
  }

  // Pads the hash with leading zeros up to the SHA-256 hex length.
  private static String addLeadingZeros(String formatted) {
    // For example, a 62-character hash gets two leading zeros. Strings of 64 or more characters
    // are returned unchanged.
    while (formatted.length() < SHA256_HASH_LENGTH) {
      formatted = "0" + formatted;
    }
    return formatted;
  }

}

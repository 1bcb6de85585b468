package com.selsavik.androidstdlib.utils;

import java.util.Arrays;
import java.util.List;

/**
 * The Class HtmlUtils - utilities to scan and fix some common html problems
 */
public class HtmlUtils implements KwConstants {

  /** The opened h tags. */
  static List<String> hOpenedTags = Arrays.asList("<h2>", "<h3>", "<h4>", "<h5>", "<h6>",
      "<h7>", "<h8>", "<h9>", "<h10>", "<h11>", "<h12>", "<h13>", "<h14>", "<h15>");

  /** The closed h tags. */
  static List<String> hClosedTags = Arrays.asList("</h2>", "</h3>", "</h4>", "</h5>",
      "</h6>", "</h7>", "</h8>", "</h9>", "</h10>", "</h11>", "</h12>", "</h13>", "</h14>",
      "</h15>");

  /** The umlaute. */
  static List<String> umlaute = Arrays.asList("ä", "Ä", "ü", "Ü", "ö", "Ö", "ß", "€");

  /** The html entities of the umlaute. */
  static List<String> htmlUml = Arrays.asList("&auml;", "&Auml;", "&uuml;", "&Uuml;",
      "&ouml;", "&Ouml;", "&szlig;", "&euro;");

  /**
   * Converts strong tags to b tags.
   * 
   * @param string
   *          the string
   * @return the string
   */
  public static String convertStrongTags(String string) {
    String newStringEndTag = string.replace("<strong>", "<b>").replace("</strong>", "</b>");
    return newStringEndTag;
  }

  /**
   * Renames opening and closing tags alike. PLACEHOLDER is returned unless all three arguments
   * pass the emptiness check. source and target are used in regex patterns.
   */
  public static String replacedTagByTag(String source, String target, String stringToFormat) {
    String newFormattedString = PLACEHOLDER;
    if (!StringUtils.isNullOrEmpty(source, target, stringToFormat)) {
      String newStringStartingTag =
          stringToFormat.replaceAll("<" + source + ">", "<" + target + ">");
      newFormattedString = newStringStartingTag.replaceAll("</" + source + ">", "</" + target + ">");
    }
    return newFormattedString;
  }

  /**
   * Return the formatted string by removing all remarkable html tags.
   * 
   * @param text
   *          the text
   * @return the formatted text
   */
  public static String getFormattedText(String text) {
    String formattedText;
    if (!StringUtils.isEmpty(text)) {
      // Each pass takes the first "<h" up to the next ">" and replaces every occurrence of that
      // exact tag. Any tag beginning with "<h" is converted. Every "<h" must be followed by a ">",
      // or substring runs past the end and throws.
      while (text.contains("<h")) {
        int startIndex = text.indexOf("<h");
        String target = "";
        int index = startIndex + 1;
        while (!target.contains(">")) {
          target = text.substring(startIndex, index);
          index++;
        }
        text = text.replace(target, "<p><b>");
      }
      // Closing tags need their own pass because "</h" does not contain "<h".
      while (text.contains("</h")) {
        int startIndex = text.indexOf("</h");
        String target = "";
        int index = startIndex + 1;
        while (!target.contains(">")) {
          target = text.substring(startIndex, index);
          index++;
        }
        text = text.replace(target, "</b></p>");
      }
      // Tabs and newlines are removed, since PLACEHOLDER is empty.
      text = text.replaceAll(TAB_PLACEHOLDER, PLACEHOLDER);
      text = text.replaceAll(NEW_LINE_PLACEHOLDER, PLACEHOLDER);
      formattedText = text;
    } else {
      formattedText = "";
    }
    return formattedText;
  }

  /**
   * Return the formatted string by removing all h1 html tags.
   * 
   * @param text
   *          the text
   * @return the formatted text
   */
  // XXX - too same as other function wothout tags, maybe make a single function without tags
  public static String getFormattedTextWithoutH1Tags(String text) {
    // Only h2 to h15 are listed, so h1 tags pass through unchanged.
    for (String hOpenTag : hOpenedTags) {
      text = text.replaceAll(hOpenTag, "<p><b>");
    }
    for (String hClosedTag : hClosedTags) {
      text = text.replaceAll(hClosedTag, "</b></p>");
    }
    text = text.replaceAll(TAB_PLACEHOLDER, PLACEHOLDER);
    text = text.replaceAll(NEW_LINE_PLACEHOLDER, PLACEHOLDER);
    return text;
  }

  /**
   * Gets the german special character formatted string.
   * 
   * @param text
   *          the text
   * @return the german special character formatted
   */
  public static String getGermanSpecialCharacterFormatted(String text) {
    // The umlaute and htmlUml lists must keep the same length and order, because entry i of one
    // maps to entry i of the other.
    for (int index = 0; index < umlaute.size(); index++) {
      text = text.replaceAll(umlaute.get(index), htmlUml.get(index));
    }
    return text;
  }

}

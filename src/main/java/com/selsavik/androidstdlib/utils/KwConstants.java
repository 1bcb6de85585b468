package com.selsavik.androidstdlib.utils;

import java.util.TimeZone;

/**
 * The Interface KwConstants - constants which are used in most of the projects
 */
public interface KwConstants {

  /** The placeholder string. */
  static final String PLACEHOLDER = "";

  /** The tab placeholder. */
  static final String TAB_PLACEHOLDER = "\t";

  /** The new line placeholder. */
  static final String NEW_LINE_PLACEHOLDER = "\n";

  /** The empty space placeholder. */
  static final String EMPTY_SPACE_PLACEHOLDER = " ";

  /** The default time zone. */
  static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("CET");

  /** The delimiter used for comma format. */
  static final String COMMA_DELIMITER = ",";

  /** The delimiter used for slash format. */
  static final String SLASH_DELIMITER = "/";

  /** The delimiter used for asterisk format. */
  static final String ASTERISK_DELIMITER = "*";

  /** The delimiter used for semicolon format. */
  static final String SEMICOLON_DELIMITER = ";";

  /** The delimiter used for dot format. */
  static final String DOT_DELIMITER = ".";

  /** The delimiter used for colon format. */
  static final String COLON_DELIMITER = ":";

  /** The delimiter used for back slash format. */
  static final String BACKSLASH_DELIMITER = "\\";

  /** The euro currency symbol. */
  static final String CURRENCY_SYMBOL_EURO = "€";

  /** The dollar currency symbol. */
  static final String CURRENCY_SYMBOL_DOLLAR = "$";

}

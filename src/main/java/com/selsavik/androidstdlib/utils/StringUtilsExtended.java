/*
 * String helpers: joining that drops null values (and, in joinQuoted, empty ones), splitting on
 * one character, placeholder substitution, null, empty and digit checks, tab-separated text to
 * HTML tables, repetition, hex conversion and null-defaulting conversions. The join overloads all
 * end in joinQuoted(String, String, String...), whose empty check relies on isNullOrEmpty. The
 * Collection overloads first turn elements into strings, and the char overloads wrap their chars
 * as one-character strings. Every method is static and no state is kept.
 */
package com.selsavik.androidstdlib.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities that deal with String and all other character-related tasks.
 */
abstract class StringUtilsExtended {
	/**
	 * The line break that toHTMLString turns into table rows and &lt;br&gt;.
	 */
	private static final String NEXT_LINE = "\n";

	/**
	 * Null values are skipped, so concatenate("a", null, "b") gives "ab".
	 */
	public static String concatenate(String... values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (value != null) {
				sb.append(value);
			}
		}
		return sb.toString();
	}

	public static String join(char separator, String... values) {
		return join(String.valueOf(separator), values);
	}
	
	public static String join(String separator, String... values) {
		return joinQuoted(separator, "", values);
	}
	
	public static String joinQuoted(char separator, char quote, String... values) {
		return joinQuoted(String.valueOf(separator), String.valueOf(quote), values);
	}
	
	/**
	 * The separator goes only before a value that follows another kept value, so skipped null or
	 * empty entries never double it. For example, (",", "'", "a", "", "b") gives "'a','b'". An
	 * empty quote means no quoting, which is why join passes "".
	 */
	public static String joinQuoted(String separator, String quote, String... values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (!isNullOrEmpty(value)) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				if (isNullOrEmpty(quote)) {
					sb.append(value);
				} else {
					sb.append(quote).append(value).append(quote);
				}
			}
			
		}
		return sb.toString();		
	}
	
	public static String joinQuoted(char separator, char quote, Collection<?> values) {
		return joinQuoted(String.valueOf(separator), String.valueOf(quote), values);
	}
	
	/**
	 * Null elements are dropped here; elements whose toString() is empty are dropped later by the
	 * array overload.
	 */
	public static String joinQuoted(String separator, String quote, Collection<?> values) {
		List<String> strValues = new ArrayList<String>();
		for (Object valObj : values) {
			if (valObj != null) {
				strValues.add(valObj.toString());
			}
		}
		return joinQuoted(separator, quote, strValues.toArray(new String[]{}));
	}
	
	public static String joinQuoted(String separator, Collection<?> values) {
		return joinQuoted(separator, "", values);
	}
	
	public static String joinQuoted(char separator, Collection<?> values) {
		return joinQuoted(String.valueOf(separator), values);
	}	
	
	public static String[] split(char delimiter, String value) {
		return split(delimiter, value, true);
	}

	/**
	 * With returnDelims true, the tokenizer hands back each delimiter as its own token. isDelimter
	 * records whether the previous token was a delimiter, so two in a row mean an empty field. For
	 * example, split(',', "a,,b", false) sees "a", ",", ",", "b" and yields ["a", "", "b"]. A
	 * leading delimiter adds no empty token.
	 */
	public static String[] split(char delimiter, String value, boolean discardEmptyTokens) {
		String delimiterStr = String.valueOf(delimiter);
		StringTokenizer st = new StringTokenizer(value, delimiterStr, true);
		List<String> tokens = new Vector<String>();
		boolean isDelimter = false;
		while (st.hasMoreElements()) {
			String token = st.nextToken();
			// A delimiter token is exactly that one character, and other tokens never contain it,
			// so checking the first character is enough.
			if (token.charAt(0) == delimiter) {
				if (isDelimter && !discardEmptyTokens) {
					tokens.add("");
				}
				isDelimter = true;
			} else {
				tokens.add(token);
				isDelimter = false;
			}
		}
		// A trailing delimiter means an empty last field, so "a," with discardEmptyTokens false
		// yields ["a", ""].
		if (isDelimter && !discardEmptyTokens) {
			tokens.add("");
		}
		
		return tokens.toArray(new String[]{});
	}
	
	public static String getReverse(String string) {
		StringBuilder sb = new StringBuilder();
		for (int i = string.length() - 1 ; i >= 0; i--) {
			sb.append(string.charAt(i));
		}
		return sb.toString();
	}
	
	/**
	 * Each replacement takes the next occurrence of search, left to right; replace("?-?", '?',
	 * "a", "b") gives "a-b". Having fewer occurrences than replacements throws, and extra
	 * occurrences stay as they are.
	 */
	public static String replace(String template, char search, String... replaces) {
		StringBuilder sb = new StringBuilder();
		int pos;
		int offset = 0;
		for (String replace : replaces) {
			pos = template.indexOf(search, offset);
			if (pos < 0) {
				throw new IllegalArgumentException("The template does not contain anymore search signs - offset " + offset);
			}
			sb.append(template.substring(offset, pos));
			sb.append(replace);
			offset = pos + 1;
		}
		sb.append(template.substring(offset));
		return sb.toString();
	}
	
	/**
	 * Returns true as soon as any argument is null or empty, and false when called with no
	 * arguments.
	 */
	public static boolean isNullOrEmpty(String... strings) {
		boolean result = false;
		for (String s : strings) {
			if (s == null || s.length() == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static boolean isNotNullOrEmpty(String... strings) {
		return !isNullOrEmpty(strings);
	}
	
	/**
	 * True only when every string is non-empty and made solely of Character.isDigit characters, so
	 * signs and decimal points fail; with no arguments the loop never runs and the result is true.
	 */
	public static boolean isNumeric(String... strings) {
		boolean result = false;
		for (String s : strings) {
			if (isNullOrEmpty(s)) {
				return result;
			}
			for (int i = 0; i < s.length(); i++) {
				if (!Character.isDigit(s.charAt(i))) {
					return result;
				}
			}
		}
		result = true;
		
		return result;
	}
	
	/**
	 * Method transforms a String in plain text where all "tabs" indicates a table cell and all
	 * "newline" indicates a table row into a html representation in form of a html string.
	 * @param input The input which has to be transformed into a html String.
	 * @return The html String with table representation of the input string.
	 */
	public static String toHTMLString(String input) {
		String linebreak = "<br>\n";

		// Matches a block of consecutive lines that each contain at least one tab, each line
		// optionally ending in a newline.
		Pattern tabular = Pattern.compile("(([^\t\n]*)(\t[^\t\n]*)+(\n)?)+");
		Matcher m = tabular.matcher(input);
		StringBuilder sb = new StringBuilder("<html>");
		String header = "<table><tr><td>";
		String footer = "</td></tr></table>";
		String tableCell = "</td><td>";
		String tableRow = "</td></tr><tr><td>";
		StringBuffer buffer = new StringBuffer();
		while(m.find()) {
			String match = m.group().replace("\t", tableCell);
			// The block's final newline is dropped so it does not become an empty row; the
			// newlines left inside the block become row breaks.
			if (match.charAt(match.length() - 1) == '\n') {
				match = match.substring(0, match.length() - 1);
			}
			match = match.replace(NEXT_LINE, tableRow);
			// quoteReplacement keeps '$' and '\' in the text from being read as group references.
			m.appendReplacement(buffer, Matcher.quoteReplacement(header + match + footer));
		}
		m.appendTail(buffer);
		// Newlines outside table blocks become "<br>" followed by a newline.
		String longStr = buffer.toString().replace(NEXT_LINE, linebreak);
		sb.append(longStr);
		sb.append("</html>");
		return sb.toString();
	}
	
	/**
	 * A null str stays null, and a non-positive count or empty str gives "".
	 */
	public static String repeat(String str, int repeat) {
		String s;
		if (str == null) {
			s = null;
		} else if (repeat <= 0 || str.length() == 0) {
			s = "";
		} else {
			StringBuilder sb = new StringBuilder(repeat);
			for (int i = 0; i < repeat; i++) {
				sb.append(str);
			}
			s = sb.toString();
		}
		
		return s;
	}
	
	public static String toString(Object obj) {
		String s;
		if (obj == null) {
			s = null;
		} else {
			s = obj.toString();
		}
		return s;
	}
	
	/**
	 * getBytes() uses the platform default charset.
	 */
	public static String toHex(String s) {
	  return toHex(s.getBytes());
	}
	
	public static String toHex(byte[] bs) {
	  StringBuilder sb = new StringBuilder();
	  for (int i = 0; i < bs.length; i++) {
	    // Masking with 0xff maps negative bytes to 0..255, and single digits get a leading zero:
	    // 10 becomes "0a" and -1 becomes "ff".
	    String hex = Integer.toHexString(0xff & bs[i]);
	    if (hex.length() == 1) {
        hex = '0' + hex;
      }
	    sb.append(hex);
	  }
    return sb.toString();
  }
	
	/**
	 * An odd length throws, and each character pair is parsed in base 16, so "0aff" gives {10,
	 * -1}. Non-hex characters make parseInt throw NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex) {
	  if ((hex.length() % 2) != 0) {
      throw new IllegalArgumentException("The " + hex + " is not a hexadecimal representation.");
    }
	  byte[] bts = new byte[hex.length() / 2];
	  int offset = 0;
	  for (int i = 0; i < bts.length; i++) {
      bts[i] = (byte) (Integer.parseInt(hex.substring(offset, offset + 2), 16) & 0xff);
      offset += 2;
    }
	  return bts;
	}
	

	/**
	 * Only the first character changes, to its title-case form; null stays null and empty stays
	 * empty.
	 */
	public static String capitalize(String str) {
		String s;
		if (str == null) {
			s = null;
		} else {
			int strLen = str.length();
			if (strLen == 0) {
				s = str.toString();
			} else {
				s = concatenate(String.valueOf(Character.toTitleCase(str.charAt(0))), str.substring(1));
			}
		}
		return s;
	}	
	
	public static boolean contains(String str, String searchStr) {
		return str != null && searchStr != null && str.indexOf(searchStr) >= 0;
	}
	
	/**
	 * Both arguments are lower-cased before contains runs its null checks.
	 */
	public static boolean containsIgnoreCase(String str, String searchStr)  {
		return contains(str.toLowerCase(), searchStr.toLowerCase());
	}	
	
	public static String toString(String value) {
		return value == null ? "" : value;
	}
	
	/**
	 * Returns defaultStr for null or empty values and, when trim is true, for whitespace-only
	 * values too; otherwise it returns value untrimmed.
	 */
	public static String toString(String value, String defaultStr, boolean trim) {
		return isNullOrEmpty(value) || (trim && isNullOrEmpty(value.trim())) ? defaultStr : value;
	}
	
	public static String toString(String value, String defaultStr) {
		return toString(value, defaultStr, false);
	}			
}

package com.selsavik.androidstdlib.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.selsavik.androidstdlib.R;

/**
 * The Class IntentUtils - the most common intents used
 */
public class IntentUtils {

  /**
   * Creates an implicit Intent to open a webpage.
   * 
   * @param webUrl
   *          the web url
   * @return the intent
   */
  public static Intent createWebIntent(String webUrl) {
    // XXX - strings used twice or more -> extract to constants
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(webUrl));
    return intent;
  }

  /**
   * Creates an implicit Intent to dial to a telephone number.
   * 
   * @param phoneNumber
   *          the phone number
   * @return the intent
   */
  public static Intent createDialIntent(String phoneNumber) {
    Intent intent = new Intent(Intent.ACTION_DIAL);
    // The number is inserted as given into a tel: URI.
    intent.setData(Uri.parse("tel:" + phoneNumber));
    return intent;
  }

  /**
   * Creates an implicit Intent to send a mail.
   * 
   * @param mailAdress
   *          the mail adress
   * @param subject
   *          the subject
   * @param text
   *          the text
   * @return the intent
   */
  public static Intent createMailIntent(String mailAdress, String subject, String text) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    // EXTRA_EMAIL expects a String array; here it holds the address plus an empty second entry.
    String[] emailAdresses = new String[] {mailAdress, ""};
    intent.putExtra(Intent.EXTRA_EMAIL, emailAdresses);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    intent.setType("plain/html");
    return intent;
  }

  /**
   * Creates an implicit Intent to open a google map with the given address.
   * 
   * @param geoCoordLatitude
   *          the geo coordinate latitude
   * @param geoCoordLongitude
   *          the geo coordinate longitude
   * @param queryWebAddress
   *          the query web address
   * @return the intent
   */
  public static Intent createGeoAddressIntent(String geoCoordLatitude, String geoCoordLongitude,
      String queryWebAddress) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // This builds geo:lat,lng?q=address, for example geo:47.1,8.5?q=Main+Street. The query is
    // inserted as given.
    String coord = geoCoordLatitude + "," + geoCoordLongitude;
    String query = "?q=" + queryWebAddress;
    intent.setData(Uri.parse("geo:" + coord + query));
    return intent;
  }

  /**
   * Start intent with given context and intent.
   * 
   * @param context
   *          the context
   * @param intent
   *          the intent
   */
  public static void startIntent(Context context, Intent intent) {
    // The library's no_activity string resource is used as the toast text.
    String message = context.getString(R.string.no_activity);
    startIntent(context, intent, message);
  }

  /**
   * Start intent with given context and intent, if no avtivity to start, last parametes will be the
   * help message is toasted.
   * 
   * @param context
   *          the context
   * @param intent
   *          the intent
   * @param noAvtivityToStartMessage
   *          the no avtivity to start message
   */
  public static void startIntent(Context context, Intent intent, String noAvtivityToStartMessage) {
    // When no activity can handle the intent, the user sees a short toast instead of a crash. The
    // exception is logged only in debug mode.
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // XXX - use android lint to extract hardcoded strings from code(and add added in strings.xml),
      // too + method toast maybe already there in this utils project
      Toast.makeText(context, noAvtivityToStartMessage, Toast.LENGTH_SHORT).show();
      DebugingUtils.e(IntentUtils.class.getSimpleName(), "No activity", e);
    }
  }
}

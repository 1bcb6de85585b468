package com.selsavik.androidstdlib.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selsavik.androidstdlib.R;

/**
 * The Class DeviceIdentifer - class to identify the device with unique methods.
 */
public class DeviceIdentifer {

  /** The Constant xhdpi. */
  public static final float XHDPI = 2.0f;

  /** The Constant hdpi. */
  public static final float HDPI = 1.5f;

  /** The Constant mdpi. */
  public static final float MDPI = 1.0f;

  /** The Constant RESOLUTION. */
  public static final String RESOLUTION = "{resolution}";

  /**
   * This is added before the int cast so positive values round to the nearest pixel instead of
   * truncating.
   */
  private static final float ROUNDING_PROBLEM_MINIMIZER = 0.5f;

  /**
   * Converts the width and height, given in mdpi to the given resolution.
   * 
   * @param context
   *          the context
   * @param xxxMdpi
   *          the xxx mdpi
   * @return the float
   */
  public static float convert(Context context, float xxxMdpi) {
    // getDimension returns the resource in pixels for the current display metrics, so the factor
    // follows the device density.
    return context.getResources().getDimension(R.dimen.convert_factor) * xxxMdpi;
  }

  /**
   * Gets the density.
   * 
   * @param context
   *          the context
   * @return the density
   */
  public static float getDensity(Context context) {
    WindowManager manger = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    manger.getDefaultDisplay().getMetrics(metrics);
    float density = metrics.density;
    return density;
  }

  /**
   * Gets the density independent pixel.
   * 
   * @param mdpiPixel
   *          the mdpi pixel
   * @param context
   *          the context
   * @return the density independent pixel
   */
  public static int getDensityIndependentPixel(float mdpiPixel, Context context) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // For example, 10 at density 1.5 gives (int)(15.0 + 0.5) = 15, and 11 gives (int)(16.5 + 0.5)
    // = 17.
    int pixels = (int) (mdpiPixel * scale + DeviceIdentifer.ROUNDING_PROBLEM_MINIMIZER);
    return pixels;
  }

  /**
   * Gets the current dpi folder for the device.
   * 
   * @param context
   *          the context
   * @return xhdpi = extra high density 2dp = 1px hdpi = high density 1.5dp = 1px mdpi = medium
   *         density 1dp = 1px
   */
  // XXX - use an enum
  public static String getDPI(Context context) {
    WindowManager manger = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    manger.getDefaultDisplay().getMetrics(metrics);
    String dpi = "mdpi";
    // Exact float comparison: any density other than exactly 1.5 or 2.0, such as 0.75 or 3.0,
    // reports "mdpi".
    if (metrics.density == DeviceIdentifer.HDPI) {
      dpi = "hdpi";
    } else if (metrics.density == DeviceIdentifer.XHDPI) {
      dpi = "xhdpi";
    }
    return dpi;
  }

  /**
   * Checks if is hDPI.
   * 
   * @param context
   *          the context
   * @return true, if is hDPI
   */
  public static boolean isHDPI(Context context) {
    // Exact match, so a density between the constants makes isHDPI, isMDPI and isXHDPI all return
    // false.
    float density = getDensity(context);
    boolean isHDPI = density == DeviceIdentifer.HDPI;
    return isHDPI;
  }

  /**
   * Checks if is mDPI.
   * 
   * @param context
   *          the context
   * @return true, if is mDPI
   */
  public static boolean isMDPI(Context context) {
    float density = getDensity(context);
    boolean isMDPI = density == DeviceIdentifer.MDPI;
    return isMDPI;
  }

  /**
   * Checks if is xhDPI.
   * 
   * @param context
   *          the context
   * @return true, if is xhDPI
   */
  public static boolean isXHDPI(Context context) {
    float density = getDensity(context);
    boolean isXHDPI = density == DeviceIdentifer.XHDPI;
    return isXHDPI;
  }

}

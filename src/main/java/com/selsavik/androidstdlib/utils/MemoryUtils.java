package com.selsavik.androidstdlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * The Class MemoryUtils - methods for memory check
 */
public class MemoryUtils {
  /**
   * 1 MB = 1024 * 1024 = 1,048,576 bytes.
   */
  private final static int MB_IN_BYTES = 1024 * 1024;

  /**
   * Gets the remaining memory in MB internal storage.
   * 
   * @return the remaining memory
   */
  public static double getRemainingMemoryInternal() {
    // This measures the data partition, where the app's internal storage lies.
    StatFs fs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
    // Doubles keep blocks * blockSize from overflowing. For example, 262144 blocks * 4096 bytes /
    // 1048576 = 1024 MB.
    double fsBlocks = fs.getAvailableBlocks();
    double blockSize = fs.getBlockSize();
    double sdAvailableMem = fsBlocks * blockSize / MemoryUtils.MB_IN_BYTES;
    return sdAvailableMem;
  }

  /**
   * Gets the remaining memory in MB external storage.
   * 
   * @return the remaining memory
   */
  public static double getRemainingMemoryExternal() {
    // Returns 0 when there is no external storage directory.
    double sdAvailableMem = 0;
    File externalStorageDir = Environment.getExternalStorageDirectory();
    if (externalStorageDir != null && externalStorageDir.exists()) {
      StatFs fs = new StatFs(externalStorageDir.getAbsolutePath());
      double fsBlocks = fs.getAvailableBlocks();
      double blockSize = fs.getBlockSize();
      sdAvailableMem = fsBlocks * blockSize / MemoryUtils.MB_IN_BYTES;
    }
    return sdAvailableMem;
  }

  /**
   * Gets the device memory class.
   * 
   * @param context
   *          the context
   * @return the device memory class
   */
  public static int getDeviceMemoryClass(Context context) {
    ActivityManager act = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    int memClass = act.getMemoryClass();
    return memClass;
  }
}

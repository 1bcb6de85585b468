package com.selsavik.androidstdlib.core;

import android.app.Application;

/**
 * Base application of apps built on the standard library.
 */
public class KwApplication extends Application {
}

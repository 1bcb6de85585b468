package com.selsavik.androidstdlib.utils;

import android.os.AsyncTask;

/**
 * Background work without parameters, progress or result: subclasses implement doInBackground
 * and may override onPostExecute, which runs on the main thread. Started with execute().
 */
public abstract class Task extends AsyncTask<Void, Void, Void> {
}

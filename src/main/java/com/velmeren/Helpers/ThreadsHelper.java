/*
 * Runs tasks on a shared cached thread pool or posts them to the main looper. RegisterPetTagTask
 * uses both to do its network call off the UI thread and report back on it.
 */
package com.velmeren.Helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadsHelper {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    public static void runOnUiThread(Runnable task) {
        MAIN.post(task);
    }
}

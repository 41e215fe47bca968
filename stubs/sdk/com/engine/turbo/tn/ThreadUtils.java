// Stand-in for the TurboAd ad SDK's thread helper (not served by any registry): a background pool and the main thread.
package com.engine.turbo.tn;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void runOnThreadPool(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void runOnUIThreadByThreadPool(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

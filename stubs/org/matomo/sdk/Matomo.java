// Stand-in for the Matomo Android SDK's Matomo (org.matomo.sdk analytics client): one per process; holds the
// app's package name and the background thread that sends the trackers' hits.
package org.matomo.sdk;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Matomo {
    private static Matomo instance;

    final String packageName;
    final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Matomo-sender");
        thread.setDaemon(true);
        return thread;
    });

    private Matomo(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo(context);
        }
        return instance;
    }
}

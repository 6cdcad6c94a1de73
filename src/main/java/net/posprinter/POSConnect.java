package net.posprinter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the library: holds the application context and the executors
 */
public class POSConnect {

    public static Context appCtx;

    // one serial worker, so that a close and a reconnect run in the order they were asked for
    public static final ExecutorService backgroundThreadExecutor = Executors.newSingleThreadExecutor();

    public static final Executor mainThreadExecutor = command -> new Handler(Looper.getMainLooper()).post(command);

    public static void init(Context context) {
        appCtx = context.getApplicationContext();
    }

    public static Context getAppCtx() {
        return appCtx;
    }

    public static String GetCopyRight() {
        return "Copyright (c) the authors of this library. This printer library drives receipt and label "
                + "printers over its connections; it is provided as is, without warranty of any kind.";
    }
}

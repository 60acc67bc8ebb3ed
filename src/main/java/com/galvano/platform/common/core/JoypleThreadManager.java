/*
 * Runs background work on a lazily created fixed thread pool and posts UI work to the main looper.
 * Both go through one process-wide instance that a holder class creates on the first GetInstance.
 * The pool is built on the first execute and sized to the processor count. shutdown discards it,
 * and the next execute builds a new one.
 */
package com.galvano.platform.common.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JoypleThreadManager {

    private final Executor mMainThread;
    private ExecutorService mExecutorService;
    private JoypleThreadManager(Executor mainThread) {
        mMainThread = mainThread;
    }

    public Executor mainThread() {
        return mMainThread;
    }

    private static final class JoypleThreadManagerHolder {
        public static final JoypleThreadManager INSTANCE = new JoypleThreadManager(new MainThreadExecutor());
    }

    public static JoypleThreadManager GetInstance() {
        return JoypleThreadManagerHolder.INSTANCE;
    }

    /**
     * Runs each command later on the main thread by posting it to a Handler bound to the main
     * looper.
     */
    private static class MainThreadExecutor implements Executor {
        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mainThreadHandler.post(command);
        }
    }

    public synchronized void execute(Runnable runnable) {
        if(mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }

        mExecutorService.execute(runnable);
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. Clearing the field lets a later
     * execute start a fresh pool.
     */
    public synchronized void shutdown() {
        if (mExecutorService != null) {
            Log.d("Test", "JoypleThreadManager : shutdown");
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
    }

}

/*
 * Puts a logging step in front of the platform's default crash handler. Because each new reporter
 * skips over any earlier reporter, repeated installs never build a chain of reporters.
 */
package com.galnofen.itsdolphinbusservice.util;

import android.content.Context;
import android.util.Log;

/**
 * Default uncaught exception handler set by each screen. It logs the crash under the screen's tag
 * and then hands it on to the handler that was in place before the first screen set one.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final String tag;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporter(Context context, String tag) {
        this.tag = tag;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Every screen installs a new reporter; skip the earlier one so crashes are logged once.
        if (previous instanceof CrashReporter) {
            // One level of unwrapping is enough, because every reporter already stores a handler
            // that is not a reporter.
            previous = ((CrashReporter) previous).previousHandler;
        }
        previousHandler = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(tag, "Uncaught exception in thread " + thread.getName(), throwable);
        // When there was no earlier handler, the crash is only logged and nothing else is called.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}

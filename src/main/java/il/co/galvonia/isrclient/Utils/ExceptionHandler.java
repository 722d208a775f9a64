/*
 * Wraps the default uncaught-exception handler. Each uncaught throwable is logged to Crashlytics
 * and then passed on unchanged.
 */
package il.co.galvonia.isrclient.Utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Reports an uncaught exception to Crashlytics, then hands it to the handler that was the
 * default before, so the app ends as it would have.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public ExceptionHandler(Context context) {
        // This is read once, when the handler is built. Later changes to the default handler are
        // not seen.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A new activity installs a new handler; take the one before ours so each exception is
        // reported once.
        defaultHandler = previous instanceof ExceptionHandler ? ((ExceptionHandler) previous).defaultHandler : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Logging happens before the handler is passed on, because the previous handler usually
        // ends the process.
        Crashlytics.logException(throwable);
        // The default is null when no handler was installed before. In that case the trace is
        // printed and the thread simply ends.
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, throwable);
        else
            throwable.printStackTrace();
    }
}

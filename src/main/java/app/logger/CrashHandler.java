/*
 * Forwards every uncaught throwable to Logger.logFatal, which records it and ends the process;
 * Logger installs it on its threads.
 */
package app.logger;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final CrashHandler instance = new CrashHandler();

    private CrashHandler() {}

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        Logger.logFatal(thread, e);
    }
}

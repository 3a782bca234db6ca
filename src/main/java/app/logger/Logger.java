/*
 * Gives a shared logger whose calls return at once, while the work runs on a cached thread pool
 * wrapped as a coroutine dispatcher. log and debugOnly reject null arguments and launch a LogJob
 * or a DebugOnlyLog on that scope without waiting for it. The static enabled flag is read by
 * LogJob when it runs. logFatal is reached through CrashHandler when a logger thread throws; it
 * appends the crash to the log file and exits the process.
 */
package app.logger;

import kotlin.collections.ArraysKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.solnorix.vdv.helper.FsHelper;

public final class Logger {

    public static final Logger instance = new Logger();

    /**
     * Read by each LogJob when it runs, so a change here affects jobs that run after it.
     */
    public static boolean enabled = true;
    public static final ExecutorCoroutineDispatcher dispatcher;
    public static final CoroutineScope scope;

    static {
        // The cached pool makes new threads when all of them are busy and reuses idle ones.
        ExecutorService executor = Executors.newCachedThreadPool((Runnable run) -> {
            Thread thread = new Thread(run, "LoggerDispatcherThread");
            thread.setName("LoggerDispatcherThread");
            // An uncaught throwable in a log job on this thread goes through CrashHandler to
            // logFatal, which ends the process.
            thread.setUncaughtExceptionHandler(CrashHandler.instance);
            return thread;
        });
        dispatcher = ExecutorsKt.from(executor);
        scope = CoroutineScopeKt.CoroutineScope(dispatcher);
    }

    private Logger() {}

    public static void debugOnly$default(Logger logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        // Bit 4 of mask selects the default for importance and bit 8 the default for writeToFile,
        // so mask 12 gives DEFAULT and false, while mask 4 gives DEFAULT and keeps the writeToFile
        // that was passed in.
        logger.debugOnly(tag, message, (mask & 4) != 0 ? Importance.DEFAULT : importance, (mask & 8) != 0 ? false : writeToFile);
    }

    public static void log$default(Logger logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        logger.log(tag, message, (mask & 4) != 0 ? Importance.DEFAULT : importance, (mask & 8) != 0 ? false : writeToFile);
    }

    public final void debugOnly(
        String tag,
        String message,
        Importance importance,
        boolean writeToFile
    ) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(importance, "importance");
        // launch returns at once, and the job runs later on a logger thread.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DebugOnlyLog(importance, tag, message, writeToFile, null));
    }

    public final void log(String tag, String message, Importance importance, boolean writeToFile) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(importance, "importance");
        // The job's completion is null here because launch binds the job to the new coroutine
        // through create.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LogJob(importance, tag, message, writeToFile, null));
    }

    public static void logFatal(Thread thread, Throwable e) {
        try {
            // Builds "LoggerFail!", a newline, the throwable's text, another newline, and then
            // every frame joined by ", ". The -1 limit means the list is never cut short, so "..."
            // never appears.
            String msg = "LoggerFail!\n" + e + "\n" + ArraysKt.joinToString(e.getStackTrace(), ", ", "", "", -1, "...", StackFrameFormatter.instance);
            FsHelper.appendLog(msg);
        } catch (Exception ex) {
            // ignored: the process exits below
        } finally {
            // Runs whether or not appendLog threw, so a crash always ends the process with status
            // 2.
            System.exit(2);
            // Only runs if System.exit returns, so this method never returns normally.
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }
    }

    public enum Importance {
        DEFAULT,
        MEDIUM,
        HIGH
    }
}

/*
 * The body of a coroutine that Logger.log launches on the logger thread pool. When Logger.enabled
 * is true, it writes the message to the Android log at the level picked by importance. When
 * writeToFile is true, it also appends a line of the form prefix, tag, ": " and message through
 * FsHelper.appendLog. For example, HIGH with tag "Net" and message "timeout" logs through Log.e
 * and appends "E/Net: timeout". The file write depends only on writeToFile and not on enabled.
 */
package app.logger;

import android.util.Log;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import ru.solnorix.vdv.helper.FsHelper;

@DebugMetadata(c = "ru.solnorix.vdv.helper.Logger$log$1", f = "Logger.kt", l = {}, m = "invokeSuspend")
public final class LogJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Logger.Importance importance;
    public final String tag;
    public final String message;
    public final boolean writeToFile;

    @Override
    public Object invoke(Object coroutineScope, Object completion) {
        // Runs the body right away on a fresh copy bound to completion, so invoke never suspends.
        LogJob job = new LogJob(this.importance, this.tag, this.message, this.writeToFile, (Continuation) completion);
        // The fresh job's invokeSuspend returns Unit, so the caller receives a finished result.
        return job.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        String categoryPrefix;
        // When logging is disabled, nothing reaches the Android log and the prefix stays empty, so
        // a file line reads like "Net: timeout".
        if (Logger.enabled) {
            // DEFAULT maps to debug, MEDIUM to warning and HIGH to error, each with its one-letter
            // prefix for the file line.
            switch (this.importance) {
                case DEFAULT:
                    Log.d(this.tag, this.message);
                    categoryPrefix = "D/";
                    break;
                case MEDIUM:
                    Log.w(this.tag, this.message);
                    categoryPrefix = "W/";
                    break;
                case HIGH:
                    Log.e(this.tag, this.message);
                    categoryPrefix = "E/";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } else {
            categoryPrefix = "";
        }

        // The file line is built and appended only when the caller asked for it.
        if (this.writeToFile) {
            StringBuilder line = new StringBuilder();
            line.append(categoryPrefix);
            line.append(this.tag);
            line.append(": ");
            line.append(this.message);
            FsHelper.appendLog(line.toString());
        }

        return Unit.INSTANCE;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Copies the stored values onto a new job bound to the given completion for coroutine
        // start-up.
        return (Continuation<Unit>) (Continuation) new LogJob(this.importance, this.tag, this.message, this.writeToFile, (Continuation) completion);
    }

    public LogJob(Logger.Importance importance, String tag, String message, boolean writeToFile, Continuation<? super LogJob> continuation) {
        super(2, (Continuation) continuation);
        this.importance = importance;
        this.tag = tag;
        this.message = message;
        this.writeToFile = writeToFile;
    }
}

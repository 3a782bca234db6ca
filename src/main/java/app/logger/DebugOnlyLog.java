/*
 * A coroutine body that Logger.debugOnly launches on the logger scope. It keeps the importance,
 * tag, message and writeToFile values, but its body reads none of them and simply completes with
 * Unit.
 */
package app.logger;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "ru.solnorix.vdv.helper.Logger$debugOnly$1", f = "Logger.kt", l = {}, m = "invokeSuspend")
public final class DebugOnlyLog extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Logger.Importance importance;
    public final String tag;
    public final String message;
    public final boolean writeToFile;

    // Does no logging: the job only completes.
    @Override
    public final Object invokeSuspend(Object $result) {
        // throwOnFailure rethrows if $result carries a failure; otherwise the job ends.
        ResultKt.throwOnFailure($result);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Copies the four stored values onto a new instance bound to the given completion, which
        // is what coroutine start-up calls to get a runnable body.
        return (Continuation<Unit>) (Continuation) new DebugOnlyLog(this.importance, this.tag, this.message, this.writeToFile, (Continuation) completion);
    }

    @Override
    public Object invoke(Object coroutineScope, Object completion) {
        // The new instance is discarded, and the call always yields Unit.INSTANCE.
        new DebugOnlyLog(this.importance, this.tag, this.message, this.writeToFile, (Continuation) completion);
        ResultKt.throwOnFailure(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    // 2 matches the two arguments of invoke, the scope and completion.
    public DebugOnlyLog(Logger.Importance importance, String tag, String message, boolean writeToFile, Continuation<? super DebugOnlyLog> continuation) {
        super(2, (Continuation) continuation);
        this.importance = importance;
        this.tag = tag;
        this.message = message;
        this.writeToFile = writeToFile;
    }
}

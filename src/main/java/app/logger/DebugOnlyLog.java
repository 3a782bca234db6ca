package app.logger;

import d.w.t;

import g.Unit;
import g.m.Continuation;
import g.m.j.a.DebugMetadata;
import g.m.j.a.SuspendLambda;
import g.o.a.Function2;

/**
 * Carries the arguments of a debugOnly call. None of its fields affect output.
 */
@DebugMetadata(c = "ru.solnorix.vdv.helper.Logger$debugOnly$1", f = "Logger.kt", l = {}, m = "invokeSuspend")
public final class DebugOnlyLog extends SuspendLambda implements Function2 {
    public final Logger.Importance importance;
    public final String tag;
    public final String message;
    public final boolean writeToFile;

    // Does no logging: the job only completes.
    @Override
    public final Object c(Object $result) {
        t.d($result);
        return Unit.a;
    }

    @Override
    public final Continuation<Unit> b(Object value, Continuation<?> completion) {
        // Copies all four fields into a new instance bound to completion. The receiver itself is
        // left unchanged.
        return (Continuation<Unit>) (Continuation) new DebugOnlyLog(this.importance, this.tag, this.message, this.writeToFile, (Continuation) completion);
    }

    @Override
    public Object a(Object coroutineScope, Object completion) {
        // The new instance is discarded, and the call always yields Unit.a.
        new DebugOnlyLog(this.importance, this.tag, this.message, this.writeToFile, (Continuation) completion);
        t.d(Unit.a);
        return Unit.a;
    }

    // 2 matches the two arguments of a, the scope and completion.
    public DebugOnlyLog(Logger.Importance importance, String tag, String message, boolean writeToFile, Continuation<? super DebugOnlyLog> continuation) {
        super(2, (Continuation) continuation);
        this.importance = importance;
        this.tag = tag;
        this.message = message;
        this.writeToFile = writeToFile;
    }
}

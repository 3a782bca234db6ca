/*
 * A function object used by Logger.logFatal that turns one stack frame into its text followed by
 * two tabs and a newline, and Logger.logFatal uses the single shared instance.
 */
package app.logger;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class StackFrameFormatter extends Lambda implements Function1 {
    /* constant */ public static final StackFrameFormatter instance;

    @Override
    public Object invoke(Object obj) {
        // Any argument that isn't a StackTraceElement makes the cast throw ClassCastException.
        return ((StackTraceElement) obj).toString() + "\t\t\n";
    }

    public StackFrameFormatter() {
        // 1 matches the single argument invoke takes.
        super(1);
    }

    static {
        StackFrameFormatter o = new StackFrameFormatter();
        instance = o;
    }
}

/*
 * Runs JavaScript with GraalJS: each call builds a fresh context with host access disabled on one
 * shared engine, uses it and closes it, so no script state survives between calls.
 */
package org.schabi.newpipe.extractor.utils;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/** Shared JavaScript runtime: sandboxed GraalJS contexts over one engine. */
public final class JavaScript {
    private JavaScript() {
    }

    /**
     * Built once when the class loads; the option suppresses Graal's warning about running in
     * interpreter-only mode.
     */
    private static final Engine ENGINE = Engine.newBuilder("js")
            .option("engine.WarnInterpreterOnly", "false").build();

    private static Context context() {
        return Context.newBuilder("js").engine(ENGINE).allowAllAccess(false).build();
    }

    public static void compileOrThrow(final String function) {
        try (Context cx = context()) {
            // Parsing without running lets syntax errors surface as an exception without executing
            // any code.
            cx.parse(Source.create("js", function));
        }
    }

    public static String run(final String function, final String functionName,
            final String... parameters) {
        try (Context cx = context()) {
            cx.eval("js", function);
            Value f = cx.getBindings("js").getMember(functionName);
            Value result = f.execute((Object[]) parameters);
            // Non-string results, such as numbers, come back in their toString form.
            return result.isString() ? result.asString() : result.toString();
        }
    }
}

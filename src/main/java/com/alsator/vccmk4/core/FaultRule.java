/*
 * Decides when drive-loop tick times count as over budget and turns a throwable into a single line
 * for the operator. overBudget keeps a streak counter across calls, so it must be fed every tick's
 * duration in order. summary is stateless: it names the exception, flattens and trims its message,
 * and appends the innermost frame of the package by way of where and simpleName.
 */
package com.alsator.vccmk4.core;

import java.util.Locale;

/**
 * Fault policy for the drive loop: when tick time is over budget, and a
 * one-line summary of a throwable for the operator.
 */
public final class FaultRule {

    /** A single tick at least this long is over budget at once. */
    public static final long STUCK_NANOS = 5_000_000_000L;

    /** A tick at least this long is slow; {@link #SLOW_RUN} of them in a row are over budget. */
    public static final long SLOW_NANOS = 1_000_000_000L;

    /** {@link #SLOW_NANOS} ticks in a row to flag sustained slowness. */
    public static final int SLOW_RUN = 3;

    /** Longest message text kept in a summary. */
    static final int MESSAGE_MAX = 120;

    /**
     * Matched as a prefix, so every class under this package tree counts as its own.
     */
    private static final String OWN_PACKAGE = "com.alsator.";
    /**
     * Also matched as a prefix, so nested and lambda classes of ConsoleFault are skipped as well.
     */
    private static final String SELF = "com.alsator.vccmk4.ConsoleFault";

    // Consecutive slow ticks seen so far.
    private int slowRun;

    /**
     * Whether the last tick puts the operation over budget: one tick of
     * {@link #STUCK_NANOS} or more, or {@link #SLOW_RUN} slow ticks in a row.
     * A tick under {@link #SLOW_NANOS} resets the streak.
     */
    public boolean overBudget(long lastTickNanos) {
        // A stuck tick returns at once and leaves the slow streak as it was.
        if (lastTickNanos >= STUCK_NANOS) return true;
        // Any tick under one second clears the streak entirely.
        if (lastTickNanos < SLOW_NANOS) {
            slowRun = 0;
            return false;
        }
        // Ticks of 1.2 s, 1.5 s and 1.1 s make the third call true. The streak keeps counting, so
        // every further slow tick also returns true.
        return ++slowRun >= SLOW_RUN;
    }

    /** The streak {@link #overBudget} is carrying. */
    public int slowRun() {
        return slowRun;
    }

    /**
     * "ClassName: message" plus the innermost project frame that threw - never
     * a full stack trace.
     */
    public static String summary(Throwable error) {
        // A null throwable still yields readable text rather than an exception.
        if (error == null) return "unknown error";
        StringBuilder out = new StringBuilder(error.getClass().getSimpleName());

        String message = error.getMessage();
        if (message != null && !message.isBlank()) {
            // Strip, then collapse whitespace so a multi-line message stays on one line.
            String flat = message.strip().replaceAll("\\s+", " ");
            // A 200-character message keeps 117 characters plus "...", exactly MESSAGE_MAX.
            if (flat.length() > MESSAGE_MAX) flat = flat.substring(0, MESSAGE_MAX - 3) + "...";
            out.append(": ").append(flat);
        }

        StackTraceElement at = where(error);
        if (at != null) {
            out.append(" at ").append(simpleName(at.getClassName()))
                    .append('.').append(at.getMethodName());
            // Omitted when the frame's line is unknown, which stack frames report as zero or
            // negative.
            if (at.getLineNumber() > 0) out.append(':').append(at.getLineNumber());
        }
        return out.toString();
    }

    /** A tick duration as the operator reads it. */
    public static String seconds(long nanos) {
        // Locale.ROOT keeps a decimal point regardless of the default locale: 1_500_000_000 gives
        // "1.5 s".
        return String.format(Locale.ROOT, "%.1f s", nanos / 1.0e9);
    }

    /**
     * The innermost frame inside our package. If nothing of ours is on the
     * stack the top frame is used; an empty stack gives null.
     */
    private static StackTraceElement where(Throwable error) {
        StackTraceElement[] stack = error.getStackTrace();
        // A throwable created without a stack leaves the " at" part out of the summary.
        if (stack == null || stack.length == 0) return null;

        // Walks from index 0, the innermost frame, so the first match is the deepest package
        // frame.
        for (StackTraceElement frame : stack) {
            String owner = frame.getClassName();
            // ConsoleFault and this class are skipped: blaming the fault
            // handling itself teaches nothing.
            if (owner.startsWith(OWN_PACKAGE)
                    && !owner.startsWith(SELF)
                    && !owner.equals(FaultRule.class.getName())) {
                return frame;
            }
        }
        // The fallback is the innermost frame, even when it lies outside the package.
        return stack[0];
    }

    /** The class's own name, without the package. */
    private static String simpleName(String fqcn) {
        // lastIndexOf gives -1 for a name without a dot, so the whole name is kept.
        String top = fqcn.substring(fqcn.lastIndexOf('.') + 1);
        // A lambda class reads as "Name$$Lambda/0x...": keep only the class name.
        int lambda = top.indexOf("$$");
        // Requiring lambda > 0 leaves a name that starts with "$$" whole.
        return lambda > 0 ? top.substring(0, lambda) : top;
    }
}

/*
 * Checks StackTraces formatting: a short throwable matches printStackTrace exactly, a deep
 * repetitive stack collapses, firstLine and formatStackTrace behave as shown, and reverseBacktrace
 * reverses frames.
 */
package com.lanviza.stacktrace;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class StackTracesTest {

    private static final StackTraceElement A = new StackTraceElement("com.example.A", "run", "A.java", 1);
    private static final StackTraceElement B = new StackTraceElement("com.example.B", "call", "B.java", 2);

    @Test
    public void formatThrowableOfAShortStackIsPrintStackTrace() {
        Throwable e = new RuntimeException("boom", new IllegalStateException("cause"));
        StringWriter expected = new StringWriter();
        e.printStackTrace(new PrintWriter(expected));

        assertEquals(expected.toString(), StackTraces.formatThrowable(e));
    }

    @Test
    public void formatThrowableOfADeepStackPrintsEachFrameOnceThenTheOmittedCount() {
        StackTraceElement[] frames = new StackTraceElement[256];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = i % 2 == 0 ? A : B;
        }
        Throwable e = new RuntimeException("boom", new IllegalStateException("cause"));
        e.setStackTrace(frames);

        // The 256 frames alternate A and B, yet only the two distinct frames print, then 256 − 2 =
        // 254 as the omitted count. Neither the message nor the cause appears in this form.
        assertEquals(A + "\n" + B + "\n        ... 254 more\n", StackTraces.formatThrowable(e));
    }

    @Test
    public void firstLineAndFormatStackTrace() {
        // The text stops at the first newline, and input with no newline comes back whole.
        assertEquals("one", StackTraces.firstLine("one\ntwo\n"));
        assertEquals("one", StackTraces.firstLine("one"));
        assertEquals(A + "\n" + B + "\n", StackTraces.formatStackTrace(new StackTraceElement[]{A, B}));
    }

    @Test
    public void reverseBacktraceReversesOnlyTheLinesAfterTheHeader() {
        // The header line only has to contain "backtrace:". Without such a line, as in the second
        // case, the lines keep their order and gain a trailing newline.
        assertEquals("signal 11\nx backtrace:\n#00\n#01\n#02\n",
                StackTraces.reverseBacktrace("signal 11\nx backtrace:\n#02\n#01\n#00"));
        assertEquals("a\nb\n", StackTraces.reverseBacktrace("a\nb"));
    }
}

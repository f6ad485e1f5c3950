package com.lanviza.stacktrace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class StackTraces {

    private static final int STACK_DEPTH_LIMIT = 256;

    public static String formatThrowable(Throwable e) {
        StringWriter sw = new StringWriter();

        PrintWriter stream = new PrintWriter(sw);
        StackTraceElement[] stackFrames = e.getStackTrace();
        // Stacks of 256 frames or more skip printStackTrace. That path prints only the frames,
        // without the exception message or causes.
        if (stackFrames.length < STACK_DEPTH_LIMIT) {
            // format using traditional formatter, if the stack is small enough
            e.printStackTrace(stream);
        } else {
            // for deep stacks perform custom formatting, removing duplicates & notifying about them
            printUniqueElements(stackFrames, stream);
        }
        return sw.toString();
    }

    /**
     * returns the first line up until the newline, if any
     */
    public static String firstLine(String s) {
        int i = s.indexOf('\n');
        if (i >= 0) {
            return s.substring(0, i);
        }

        return s;
    }

    public static String formatStackTrace(StackTraceElement[] stack) {
        StringWriter sw = new StringWriter();
        PrintWriter stream = new PrintWriter(sw);

        printElements(stack, stream);

        return sw.toString();
    }

    /*
     * Returns the given backtrace with all lines up to and including the
     * "backtrace:" header kept as they are, and the lines after the header
     * in reversed order.
     */
    public static String reverseBacktrace(String backtrace) {
        StringBuilder result = new StringBuilder();
        boolean wroteHeader = false;

        Stack<String> backtraces = new Stack<>();

        // Lines after the header come out in reverse order. For example, "a\nx backtrace:\n1\n2"
        // becomes "a\nx backtrace:\n2\n1\n". Every kept line ends with one newline.
        String[] lines = backtrace.split("\n");

        for (String line : lines) {

            // A later header is appended at once. It therefore lands before all the reversed
            // lines, and the lines on both sides of it are reversed as one block.
            if (line.endsWith("backtrace:")) {
                wroteHeader = true;
                result.append(line);
                result.append('\n');
                continue;
            }

            if (wroteHeader == false) {
                // if backtrace not marked yet, ensure to append line as is
                result.append(line);
                result.append('\n');
            } else {
                backtraces.push(line);
            }
        }

        int numBacktraces = backtraces.size();
        // The size is read once before popping, because each pop shrinks the stack.
        for (int i = 0; i < numBacktraces; i++) {
            String line = backtraces.pop();

            result.append(line);
            result.append('\n');
        }

        return result.toString();
    }

    /**
     * Prints each stack frame on its own line.
     */
    private static void printElements(StackTraceElement[] stackFrames, final PrintWriter stream) {
        for (StackTraceElement el : stackFrames) {
            stream.println(el);
        }
    }

    /**
     * This method contains optimizations for large stacks,
     * such as not printing repeating elements to preserve some space
     */
    private static void printUniqueElements(StackTraceElement[] frames, final PrintWriter stream) {
        // frames already printed, by their string form
        Set<String> elements = new HashSet<>(STACK_DEPTH_LIMIT + 8);
        String frameInfo;
        int numberOfOmittedFrames = 0;

        for (StackTraceElement frame : frames) {
            frameInfo = frame.toString();
            // Frames are compared by their text, so only the first copy is printed and the order
            // is kept.
            if (!elements.contains(frameInfo)) {
                stream.println(frameInfo);
                elements.add(frameInfo);
            } else {
                numberOfOmittedFrames++;
            }
        }

        // display how many stack frames were hidden and marked as "... %d more"
        if (numberOfOmittedFrames > 0) {
            // The count covers all dropped duplicates, wherever they were. The English locale
            // keeps the digits ASCII on any device.
            stream.println(
                    String.format(
                            Locale.ENGLISH,
                            "        ... %d more",
                            numberOfOmittedFrames
                    )
            );
        }
    }
}

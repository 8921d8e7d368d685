package com.soltator.util.proc;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stack of the current thread, taken when this is created; element 0 is the
 * Thread.getStackTrace frame, 1 is this constructor, 2 its caller, and so on.
 */
public class ThreadStack {

    private final StackTraceElement[] stack;

    public ThreadStack() {
        // Depths count from getStackTrace itself, so they shift if this call moves into another
        // method.
        stack = Thread.currentThread().getStackTrace();
    }

    /**
     * The element at that depth, or an element naming "unknown" if the stack is not that deep.
     */
    public StackTraceElement getElementOrUnknownAtDepth(int depth) {
        // A negative depth throws ArrayIndexOutOfBoundsException; only depths past the end give
        // "unknown".
        if (depth < stack.length) return stack[depth];
        // No file name and line -1, so it prints without a source location.
        return new StackTraceElement("unknown", "unknown", null, -1);
    }

    /**
     * The class name without its package; unlike Class.getSimpleName, nested and anonymous
     * classes keep their outer class, e.g. "Outer$Inner" or "Outer$1".
     */
    public static String getSimpleClassName(Class<?> clazz) {
        String name = clazz.getName();
        // A class in the default package has no dot, so lastIndexOf gives -1 and the whole name is
        // kept.
        return name.substring(name.lastIndexOf('.')+1);
    }

    /**
     * Logs the stack of every live thread, as one message.
     */
    public static void dumpAll(Logger log, Level level) {
        // Checked first, so walking every thread's stack is skipped when the message would not be
        // logged.
        if (!log.isLoggable(level)) return;
        StringBuilder result = new StringBuilder("Thread dump:\n");
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            result.append("\"").append(thread.getName()).append("\" ").append(thread.getState()).append(thread.isDaemon() ? " daemon" : "").append("\n");
            for (StackTraceElement element : entry.getValue()) {
                result.append("    at ").append(element).append("\n");
            }
        }
        log.log(level, result.toString());
    }
}

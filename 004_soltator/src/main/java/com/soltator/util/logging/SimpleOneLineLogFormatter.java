package com.soltator.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats each record on one line: time, level, thread id, short logger name, message; a thrown
 * exception follows on the next lines.
 */
public class SimpleOneLineLogFormatter extends Formatter {

    /**
     * SimpleDateFormat is not thread-safe, which is why format is synchronized.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder result = new StringBuilder();
        result.append(dateFormat.format(new Date(record.getMillis())));
        result.append(" ").append(record.getLevel().getName());
        result.append(" ").append(record.getThreadID());
        result.append(" ").append(shortName(record.getLoggerName()));
        // formatMessage fills in the record's parameters and applies its resource bundle.
        result.append(" - ").append(formatMessage(record));
        result.append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            // The stack trace ends with its own line separator, so nothing is appended after it.
            record.getThrown().printStackTrace(new PrintWriter(sw));
            result.append(sw);
        }
        return result.toString();
    }

    private static String shortName(String loggerName) {
        if (loggerName == null) return "";
        int i = loggerName.lastIndexOf('.');
        // e.g. "com.x.Foo" gives "Foo"; a name with no dot is kept whole.
        return (i >= 0) ? loggerName.substring(i + 1) : loggerName;
    }
}

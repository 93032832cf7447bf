/*
 * Bridges java.util.logging to Android logcat. getHandler returns one static handler for the whole
 * process. For each record that passes the handler's level and filter, it formats the message,
 * appends any throwable's stack trace, and writes the result with Log.println under the logger's
 * name. The logcat priority is chosen from the record's level.
 */
package com.belrobex.dixim.android.util;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Hands out one java.util.logging Handler that writes each record to logcat, tagged with the
 * logger's name.
 */
public class LogcatHandlers
{
    private static final Handler handler = new LogcatHandler();

    public static Handler getHandler()
    {
        return handler;
    }

    private static class LogcatHandler extends Handler
    {
        public LogcatHandler()
        {
            setFormatter(new SimpleFormatter());
        }

        @Override
        public void publish(LogRecord record)
        {
            if (!isLoggable(record))
            {
                return;
            }
            String tag = record.getLoggerName() == null ? "" : record.getLoggerName();
            // formatMessage only fills in and localizes the record's message parameters, so the
            // SimpleFormatter's header with time and source never reaches logcat.
            String message = getFormatter().formatMessage(record);
            if (record.getThrown() != null)
            {
                message = message + '\n' + Log.getStackTraceString(record.getThrown());
            }
            Log.println(toPriority(record.getLevel()), tag, message);
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }

        /**
         * Thresholds are tested from the top down, so each level lands in the highest band it
         * reaches. CONFIG (700) is below INFO (800) but not below FINE (500), so it gives DEBUG;
         * FINER (400) and FINEST fall through to VERBOSE.
         */
        private static int toPriority(Level level)
        {
            int value = level.intValue();
            if (value >= Level.SEVERE.intValue())
            {
                return Log.ERROR;
            }
            if (value >= Level.WARNING.intValue())
            {
                return Log.WARN;
            }
            if (value >= Level.INFO.intValue())
            {
                return Log.INFO;
            }
            if (value >= Level.FINE.intValue())
            {
                return Log.DEBUG;
            }
            return Log.VERBOSE;
        }
    }
}

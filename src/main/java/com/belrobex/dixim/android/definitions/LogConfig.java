/*
 * Compile-time logging settings: console output on, file output off with zero limits, level ALL,
 * and a mode of DISABLE_ALWAYS.
 */
package com.belrobex.dixim.android.definitions;

import java.util.logging.Level;

public class LogConfig {
    public enum LoggingMode {
        ENABLE_ALWAYS,
        ENABLE_BY_LOG_LEVEL,
        DISABLE_ALWAYS;
    }

    public static final boolean fileLoggingEnabled = false;

    public static final boolean consoleLoggingEnabled = true;

    public static final int fileCountLimit = 0;

    public static final int fileSizeLimit = 0;

    public static final boolean appendEnabled = false;

    public static final int rotationIndex = 0;

    public static final boolean stackTraceEnabled = true;

    public static final Level logLevel = Level.ALL;

    public static final LoggingMode loggingMode = LoggingMode.DISABLE_ALWAYS;

    /**
     * Copies loggingMode, so changing loggingMode also changes this default; both read
     * DISABLE_ALWAYS.
     */
    public static final LoggingMode defaultLoggingMode = loggingMode;

}

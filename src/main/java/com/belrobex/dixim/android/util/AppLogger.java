/*
 * Hands out java.util.logging loggers that write to logcat, to a log file, or to both. A
 * process-wide AppLogger is built on first use from the app's manifest meta-data, falling back to
 * the DEBUG_LOG developer option and LogConfig.logLevel. Each named logger is set up once with
 * handlers and a level. Every logger from the instance is given the same file base name, so
 * through the handlers cache they all share one file handler.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.util.Log;

import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.definitions.LogConfig;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AppLogger
{
    private static final String LOGCAT_ENABLED_KEY = "LOGGING_LOGCAT_ENABLED";
    private static final String FILE_ENABLED_KEY = "LOGGING_FILE_ENABLED";
    private static final String LEVEL_KEY = "LOGGING_LEVEL";

    /**
     * Created lazily by getInstance and never replaced, so later changes to meta-data or developer
     * options do not take effect in the running process.
     */
    private static AppLogger instance = null;
    private static final String APP_LOGGER_NAME = "application";
    /**
     * Keyed by canonical directory plus base name, so repeated requests reuse one open FileHandler
     * instead of opening a new file each time.
     */
    private static Map<String, Handler> handlers = new HashMap<String, Handler>();

    private final boolean logcatEnabled;
    private final boolean fileEnabled;
    private final Level level;
    private final File logDir;
    private final String loggerName;

    private static synchronized Handler createFileHandler(File logDir, String baseName) throws IOException
    {
        String key = logDir.getCanonicalPath() + File.pathSeparator + baseName;
        Handler handler = handlers.get(key);
        if (handler != null)
            return handler;
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Produces names such as "application_yyyyMMdd_HHmmss.log", stamped with the time the
        // handler is first created.
        File file = new File(logDir, baseName + "_" + dateFormat.format(new Date()) + ".log");
        Handler fileHandler = new FileHandler(file.getAbsolutePath(), true);
        fileHandler.setEncoding("UTF-8");
        fileHandler.setFormatter(new SimpleFormatter());
        handlers.put(key, fileHandler);
        return fileHandler;
    }

    public static Logger getLogger(Context context, String name)
    {
        // The application context is passed so the cached instance holds no reference to an
        // activity.
        return getInstance(context.getApplicationContext()).getNamedLogger(name);
    }

    private static synchronized AppLogger getInstance(Context context)
    {
        if (AppLogger.instance != null)
            return AppLogger.instance;

        ApplicationInfo appInfo = null;
        try
        {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appInfo = null;
        }

        // Defaults used when the package info or its meta-data is missing: logcat follows the
        // developer option, file output is on, and the level comes from LogConfig.
        boolean logcatEnabled = isDebugOptionEnabled();
        Level level = LogConfig.logLevel;
        boolean fileEnabled = true;
        if (appInfo != null && appInfo.metaData != null)
        {
            BaseBundle meta = appInfo.metaData;
            logcatEnabled = meta.getBoolean(AppLogger.LOGCAT_ENABLED_KEY, logcatEnabled);
            fileEnabled = meta.getBoolean(AppLogger.FILE_ENABLED_KEY, true);
            // Level.parse accepts level names such as "FINE" or integer strings, and throws
            // IllegalArgumentException for anything else.
            level = Level.parse(meta.getString(AppLogger.LEVEL_KEY, level.getName()));
        }
        File logDir = new File(context.getExternalFilesDir(null), "log");
        logDir.mkdirs();
        AppLogger.instance = new AppLogger(level, logcatEnabled, fileEnabled, logDir, AppLogger.APP_LOGGER_NAME);
        return AppLogger.instance;
    }

    /** 通常ロガーの出力を有効化するオプション. */
    private static boolean isDebugOptionEnabled()
    {
        return DeveloperOptions.isEnabled(DeveloperOptionDefinitions.Option.DEBUG_LOG);
    }

    public AppLogger(Level level, boolean logcatEnabled, boolean fileEnabled, File logDir, String loggerName)
    {
        this.logcatEnabled = logcatEnabled;
        this.fileEnabled = fileEnabled;
        this.level = level;
        this.logDir = logDir;
        this.loggerName = loggerName;
    }

    public synchronized Logger getNamedLogger(String name)
    {
        // A logger that LogManager already knows is returned unchanged, so handlers are attached
        // only once per name.
        Logger logger = LogManager.getLogManager().getLogger(name);
        if (logger != null)
        {
            return logger;
        }

        logger = Logger.getLogger(name);
        // Stops records from also reaching the root logger's handlers, which would print them
        // twice.
        logger.setUseParentHandlers(false);

        boolean enabled = false;

        if (logcatEnabled) {
            logger.addHandler(LogcatHandlers.getHandler());
            enabled = true;
        }

        if (fileEnabled)
        {
            try {
                logger.addHandler(createFileHandler(logDir, loggerName));
                enabled = true;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Logfile open failed. logDir = " + logDir);
                // Failed to open log file
            }
        }

        // A logger with no handler attached is set to OFF, so its records are dropped without
        // being formatted.
        logger.setLevel(enabled ? level : Level.OFF);

        return logger;
    }
}

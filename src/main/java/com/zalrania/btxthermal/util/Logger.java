package com.zalrania.btxthermal.util;

import android.util.Log;

import com.zalrania.btxthermal.App;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log. Lines go to the console while consoleEnabled is set (debug lines only while
 * debugEnabled is set too), and to log.txt in the app's files dir while file logging is on.
 * beginWrite/write/endWrite append one block to crash.log in the same dir.
 */
public class Logger {
    public static final String LOG_FILE = "log.txt";
    public static final String CRASH_FILE = "crash.log";

    public static volatile boolean consoleEnabled = true;
    public static volatile boolean debugEnabled = true;
    private static volatile boolean fileEnabled = false;
    private static Writer crashWriter;

    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    /** Link (com) traffic. */
    public static void c(String tag, String msg) {
        d(tag, msg);
    }

    /** Link faults. */
    public static void f(String tag, String msg) {
        w(tag, msg);
    }

    private static void print(int level, String tag, String msg) {
        if (consoleEnabled && (level > Log.DEBUG || debugEnabled)) {
            Log.println(level, tag, String.valueOf(msg));
        }
        if (fileEnabled) {
            append(LOG_FILE, tag, msg);
        }
    }

    public static void enableFileLogging() {
        fileEnabled = true;
    }

    public static void disableFileLogging() {
        fileEnabled = false;
    }

    public static boolean isFileEnabled() {
        return fileEnabled;
    }

    private static synchronized void append(String name, String tag, String msg) {
        File file = file(name);
        if (file == null) {
            return;
        }
        try (Writer out = new FileWriter(file, true)) {
            out.write(line(tag, msg));
        } catch (IOException ignored) {
            // a log line that can't be written is dropped
        }
    }

    private static File file(String name) {
        return App.instance == null ? null : new File(App.instance.getFilesDir(), name);
    }

    private static String line(String tag, String msg) {
        synchronized (TIME_FORMAT) {
            return TIME_FORMAT.format(new Date()) + " " + tag + ": " + msg + "\n";
        }
    }

    public static synchronized void beginWrite() {
        File file = file(CRASH_FILE);
        try {
            crashWriter = file == null ? null : new FileWriter(file, true);
        } catch (IOException e) {
            crashWriter = null;
        }
    }

    /** Writes to the block opened by beginWrite, and to the console when console is true. */
    public static synchronized void write(String tag, String msg, boolean console) {
        if (console) {
            e(tag, msg);
        }
        if (crashWriter != null) {
            try {
                crashWriter.write(line(tag, msg));
            } catch (IOException ignored) {
                // the crash block stays incomplete
            }
        }
    }

    public static synchronized void endWrite() {
        if (crashWriter != null) {
            try {
                crashWriter.close();
            } catch (IOException ignored) {
                // nothing more can be done for the crash log
            }
            crashWriter = null;
        }
    }
}

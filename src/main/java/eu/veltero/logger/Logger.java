/*
 * Routes tagged log messages to up to three sinks: Android logcat, an optional text file under the
 * app's external files directory, and Crashlytics once it has been started. init sets up
 * Crashlytics and the file. After that, every addLog/addWarning/addError call goes through the
 * synchronized append, which formats one line and hands it to appendToCrashlytics and
 * appendToFile. Key/value pairs from setString are kept in a shared map, sent to Crashlytics as
 * keys and written to the log as "[KEY]" lines. All state is static, so init should run before the
 * first message if the file is to receive it.
 */
package eu.veltero.logger;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Logger {

    /**
     * Crashlytics is set up before the file, so a failure to find the log directory is already
     * forwarded to Crashlytics. The file is only opened when enableFile is set and a path could be
     * resolved.
     */
    public static void init(Context context, boolean enableFile, boolean enableDebug, boolean enableCrashlytics) {
        if (enableCrashlytics) {
            enableCrashlytics(context);
        }

        isEnabled = enableDebug;
        if (enableFile) {
            logPath = getLogPath(context);
            if (logPath != null) {
                initFile();
            }
        }
    }

    /**
     * A second call leaves Fabric untouched and records an error instead. The nested addError call
     * re-enters the class lock held by this method, which Java allows.
     */
    public static synchronized void enableCrashlytics(Context context) {
        if (crashlyticsInitialized) {
            addError(Tag.App, "Crashlytics already initialized");
            return;
        }

        Fabric.with(context, new Crashlytics());
        crashlyticsInitialized = true;
    }

    /**
     * Returns null when external storage is unavailable, and init then skips file logging
     * entirely.
     */
    public static String getLogPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            addError(Tag.Debug, "Failed to get external files dir");
            return null;
        }
        return dir.getAbsolutePath() + "/logs/maxi_log.log";
    }

    /**
     * This message is logged while isFileInitialized is still false, so it reaches logcat and
     * Crashlytics but not the file.
     */
    private static void initFile() {
        if (logPath == null) return;

        addLog(Tag.Core, "Saving log to file: " + logPath);

        try {
            File f = new File(logPath);
            f.getParentFile().mkdir();

            // Files under MAX_LOG_SIZE are appended to, and larger ones are overwritten. For
            // example, a 600,000-byte log is truncated and restarts with a fresh header.
            boolean append = f.length() < MAX_LOG_SIZE;

            Log.i(TAG, "Created log file: " + f.getAbsoluteFile());
            f.createNewFile();

            try (FileWriter fw = new FileWriter(f, append)) {
                fw.append("\n\n").
                   append("\n---------------------------------------------------------------------\n").
                   append("Log ").append(currentTimeToString()).append(":\n").
                   append("---------------------------------------------------------------------\n\n\n");
                fw.flush();
            }
            // This flag is set only after the header is written, so a failed create or write
            // leaves file logging off for the rest of the process.
            isFileInitialized = true;
        }
        catch (IOException ex) {
            Log.e(TAG, "Failed to create log file");
        }
    }

    /**
     * Priority rises with severity: Log 1, Warning 2, Error 3.
     */
    public enum Type {
        Log (1),
        Warning (2),
        Error (3);

        private final int priority;

        Type(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * The enabled flag gates only Log and Warning messages, because append always passes Error
     * through.
     */
    public enum Tag {
        Obdcon      (0, true),
        Ecu         (1),
        Resources   (2),
        Core        (3),
        ReadWrite   (6, true),
        Network     (7, true),
        Jnipp       (10),
        App         (20, true),
        Cockpit     (21, true),
        Debug       (100, true),

        Unknown     (-1);

        int value;
        boolean enabled;
        private static final SparseArray<Tag> intToTypeMap = new SparseArray<>();
        static {
            for (Tag t : Tag.values()) {
                intToTypeMap.put(t.value, t);
            }
        }
        Tag(int value) {
            this.value = value;
            this.enabled = true;
        }
        Tag(int value, boolean enabled) {
            this.value = value;
            this.enabled = enabled;
        }
        int getValue() {
            return value;
        }
        boolean isEnabled() {
            return enabled;
        }
        /**
         * Values with no matching constant map to Unknown. For example, fromValue(4) returns
         * Unknown, since no tag uses 4.
         */
        public static Tag fromValue(int type) {
            Tag t = intToTypeMap.get(type);
            return t == null ? Unknown : t;
        }
    }

    /**
     * The header goes straight after t.toString() with no newline before it. Only the direct
     * cause's trace is included, not deeper causes, and the Cause heading is written even when
     * there is no cause.
     */
    private static String throwableToString(Throwable t) {
        StackTraceElement[] ste = t.getStackTrace();
        StringBuffer sb = new StringBuffer(t.toString());
        sb.append("--------- Stack trace ---------\n\n");
        for (StackTraceElement e : ste) {
            sb.append("    ").append(e.toString()).append("\n");
        }

        sb.append("\n");
        sb.append("--------- Cause ---------\n\n");

        Throwable c = t.getCause();
        if (c != null) {
            sb.append(c.toString()).append("\n\n");
            for (StackTraceElement e : c.getStackTrace()) {
                sb.append("    ").append(e.toString()).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Returns a copy, so callers can read it without holding the lock or seeing later changes.
     */
    public static synchronized Map<String, String> getInfo() {
        return new HashMap<>(info);
    }
    /**
     * The value is stored in memory, set as a Crashlytics key if Crashlytics is active, and
     * written to the log, all under the class lock.
     */
    public static synchronized void setString(String key, String val) {
        info.put(key, val);
        setStringCrashlytics(key, val);
        setStringFile(key, val);
    }
    public static  synchronized void setLong(String key, long val) {
        setString(key, Long.toString(val));
    }
    public static synchronized void setDouble(String key, double val) {
        setString(key, Double.toString(val));
    }

    public static void addLog(Tag tag, String msg) {
        // Index 0 is this method's own frame, so index 1 is the caller, whose source file name
        // becomes the "fn" field.
        StackTraceElement[] st = new Throwable().getStackTrace();
        String file = st[1].getFileName();
        append(tag, Type.Log, file, msg, null);
    }
    public static void addWarning(Tag tag, String msg) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        String file = st[1].getFileName();
        append(tag, Type.Warning, file, msg, null);
    }
    public static void addError(Tag tag, String msg) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        String file = st[1].getFileName();
        append(tag, Type.Error, file, msg, null);
    }
    public static void addError(Tag tag, String msg, Throwable t) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        String file = st[1].getFileName();
        append(tag, Type.Error, file, msg, t);
    }
    /**
     * The literal "C" stands in for a source file name, because these variants skip the
     * stack-trace lookup.
     */
    public static void addLogC(Tag tag, String msg) {
        append(tag, Type.Log, "C", msg, null);
    }
    public static void addWarningC(Tag tag, String msg) {
        append(tag, Type.Warning, "C", msg, null);
    }
    public static void addErrorC(Tag tag, String msg) {
        append(tag, Type.Error, "C", msg, null);
    }

    /**
     * Synchronized so that entries from different threads are neither interleaved in the file nor
     * reordered between the two sinks.
     */
    private static synchronized void append(Tag tag, Type type, String fn, String msg, Throwable t) {
        if (type != Type.Error && !tag.isEnabled()) {
            return;
        }

        String prepared_msg = prepareLogMsg(tag, type, fn, msg);

        appendToCrashlytics(prepared_msg, t);
        appendToFile(prepared_msg, t);
    }

    /**
     * Null becomes an empty string, and carriage returns and tabs are written as literal backslash
     * escapes, while newlines pass through. For example, an Error on Core from "Main.java" with
     * message "a<TAB>b" gives " > Error [Core] (Main.java) - a\tb".
     */
    private static String prepareLogMsg(Tag tag, Type type, String fn, String msg) {
        String m = msg == null ? "" : msg;
        m = m.replace("\r", "\\r").replace("\t", "\\t");
        return String.format(Locale.ENGLISH, " > %s [%s] (%s) - %s", type.name(), tag.name(), fn, m);
    }

    private static void appendToCrashlytics(String msg, Throwable t) {
        if (!crashlyticsInitialized) return;

        Crashlytics.log(msg);
        if (t != null) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Logcat always gets the message and any stack trace. The file gets it only after initFile
     * succeeded, and it is reopened in append mode for each entry.
     */
    private static void appendToFile(String msg, Throwable t) {
        if (t != null) {
            msg += "\n" + throwableToString(t);
        }

        Log.i(TAG, msg);

        if (isFileInitialized) {
            File f = new File(logPath);
            try (FileWriter fw = new FileWriter(f, true)) {
                // Each entry starts on a new line with " HH:mm:ss" followed directly by the " >
                // ..." text.
                fw
                        .append("\n ")
                        .append(currentTimeToString())
                        .append(msg);

                fw.flush();
            }
            catch (Exception ex) {
                Log.e(TAG, "Failed to write log to file");
            }
        }
    }

    private static void setStringCrashlytics(String key, String val) {
        if (!crashlyticsInitialized) return;
        Crashlytics.setString(key, val);
    }
    private static void setStringFile(String key, String val) {
        appendToFile(String.format(Locale.ENGLISH, "[KEY] %s: '%s'", key, val), null);
    }

    private static String currentTimeToString() {
        // This is built on each call and never shared, since SimpleDateFormat is not thread-safe.
        // It uses the default locale and time zone.
        DateFormat outFormat = new SimpleDateFormat("HH:mm:ss");
        return outFormat.format(Calendar.getInstance().getTime());
    }

    private static final String TAG = "Logger.java";
    /**
     * The limit is in bytes, as compared against File.length().
     */
    private static final long MAX_LOG_SIZE = 500 * 1000;
    private static boolean isEnabled = false;

    /**
     * Guarded by the class lock through the synchronized getInfo and setString.
     */
    private static Map<String, String> info = new HashMap<>();

    private static boolean crashlyticsInitialized;

    private static boolean isFileInitialized = false;
    private static String logPath;
}

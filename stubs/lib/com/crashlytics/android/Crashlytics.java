package com.crashlytics.android;

/**
 * Stand-in for Crashlytics, a crash-reporting service that no registry here serves. It keeps
 * nothing and sends nothing: it has only the members that eu.veltero.logger.Logger calls.
 */
public class Crashlytics {
    public static void log(String msg) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void setString(String key, String value) {
    }
}

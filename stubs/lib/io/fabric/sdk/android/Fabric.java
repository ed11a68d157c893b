package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, which starts the Crashlytics service; no registry here serves it. Starting
 * it does nothing.
 */
public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}

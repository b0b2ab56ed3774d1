/*
 * Hands out one analytics tracker per process, built from the tracker XML configuration on first
 * use; the lock keeps simultaneous first calls from building two.
 */
package com.belvalin.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.belvalin.audioconverter.R;

public class TrackerProvider {
    private static Tracker tracker;

    // Creates the shared tracker once and reuses it afterwards
    public static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.ecommerce_tracker);
        }
        return tracker;
    }
}

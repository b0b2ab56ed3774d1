/*
 * Checks the first launch from the home screen. The launcher intent must resolve to
 * ConversionActivity, and the application must be MyApplication and be what getAppContext returns.
 * The set-up activity must then show its empty view, keep the ad view gone, hold eight
 * options-menu items, and have asked last for storage write permission. The rate prompt's launch
 * counter must read 1.
 */
package com.belvalin.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.belvalin.converters.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherOpensEmptyListWithMenuAndAsksForStorage() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ConversionActivity.class.getName(), launch.getComponent().getClassName());
        ConversionActivity activity = Robolectric.buildActivity(ConversionActivity.class, launch).setup().get();

        assertTrue(app instanceof MyApplication);
        assertEquals(app, MyApplication.getAppContext());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(8, shadowOf(activity).getOptionsMenu().size());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The counter falls back to 0 when the key is absent, so 1 shows that exactly this single
        // launch was counted.
        assertEquals(1, app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));
    }
}

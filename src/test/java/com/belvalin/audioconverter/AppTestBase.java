package com.belvalin.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvalin.directorychooser.filebrowser.DirectoryChooser;
import com.belvalin.directorychooser.model.FileItem;
import com.belvalin.model.MediaFile;
import com.belvalin.model.StorageConfig;
import com.belvalin.services.ConverterService;

import hotchemi.android.rate.AppRate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the device's storage, media made with ffmpeg, and the user's steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String[] TONE = {"-f", "lavfi", "-i", "sine=frequency=440:duration=10"};
    protected static final String[] CLIP = {"-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
            "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "mpeg4", "-c:a", "libmp3lame"};

    protected Application app;
    protected File root;
    protected File storage;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String files = ContextCompat.getExternalFilesDirs(app, null)[0].getPath();
        root = new File(files.substring(0, files.indexOf("/Android/data/")));
        storage = new File(root, "Media Converter");
        // Each test is a fresh start of the app, but the JVM keeps statics from the test before:
        // the default storage folder (under that test's device folder), the chooser's last folder
        // and the rate prompt with that test's context.
        new StorageConfig().setStoragePath(storage.getPath());
        reset(DirectoryChooser.class, "savedDirectory", "");
        reset(AppRate.class, "singleton", null);
        // Android's own chooser, which every device has.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Writes a file into the device's "media" folder with ffmpeg. */
    protected File media(String name, String... args) throws Exception {
        File out = new File(root, "media/" + name);
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    /** ffprobe's answer for a file, such as "stream=codec_name" or "format=duration". */
    protected static String probe(File file, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                file.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim().replace('\n', ',');
        p.waitFor();
        return out;
    }

    /** Runs the main looper until the condition holds, for a minute at most. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the app for a user who allowed storage access at an earlier start. */
    protected ActivityController<ConversionActivity> launch(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ConversionActivity.class, intent).setup();
    }

    protected static AlertDialog waitForDialog() throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the entry of a spinner in the dialog whose text starts with the value. */
    protected static void select(AlertDialog dialog, int spinnerId, String value) {
        Spinner spinner = (Spinner) dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().startsWith(value + " ")
                    || spinner.getItemAtPosition(i).equals(value)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(value + " not offered");
    }

    /** Picks the target format in the format dialog and taps Convert. */
    protected static void convertTo(AlertDialog dialog, String format) {
        select(dialog, R.id.format, format);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps entries of the chooser from where it stands until the target is tapped. */
    protected static void browseTo(DirectoryChooser chooser, String target) throws InterruptedException {
        ListView list = (ListView) chooser.findViewById(R.id.listView);
        String[] path = {""};
        while (!target.equals(path[0])) {
            String tapped = path[0];
            int[] found = {-1};
            waitUntil(() -> {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    String p = ((FileItem) list.getAdapter().getItem(i)).path;
                    if (p.length() > tapped.length() && (target.equals(p) || target.startsWith(p + "/"))) {
                        found[0] = i;
                        path[0] = p;
                        return true;
                    }
                }
                return false;
            });
            shadowOf(list).performItemClick(found[0]);
        }
    }

    /**
     * Chooses a menu item that opens the file chooser, browses from the device list to the file,
     * taps it and hands the chooser's result back, as Android does.
     */
    protected void pick(ConversionActivity activity, int menuItem, File file) throws InterruptedException {
        ShadowActivity main = shadowOf(activity);
        main.clickMenuItem(menuItem);
        ShadowActivity.IntentForResult request = main.getNextStartedActivityForResult();
        main.getNextStartedActivity();
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, request.intent).setup().get();
        browseTo(chooser, file.getPath());
        assertTrue(chooser.isFinishing());
        main.receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Starts the service that the app asked for, as Android does. */
    protected ConverterService startRequestedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ConverterService.class, intent).create().startCommand(0, 1).get();
    }

    /** The intent that the next chooser started from the activity offers. */
    protected static Intent chosen(Activity activity) {
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(started.getAction()));
        return started.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Starts the requested service and waits until the first row reaches the status. */
    protected MediaFile runUntil(ConversionActivity activity, int status) throws InterruptedException {
        startRequestedService();
        MediaFile row = row(activity, 0);
        waitUntil(() -> row.status == status);
        return row;
    }

    protected static MediaFile row(ConversionActivity activity, int position) {
        return (MediaFile) ((ListView) activity.findViewById(R.id.listView)).getAdapter().getItem(position);
    }
}

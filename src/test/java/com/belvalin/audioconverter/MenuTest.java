/*
 * Drives the main screen's options menu through Robolectric shadows: the storage chooser, the
 * converted-files browser, the about dialog, and the rate and support links. Each test launches
 * ConversionActivity with no intent, clicks one item with clickMenuItem, and then inspects the
 * dialog it opened or the intent it started.
 */
package com.belvalin.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.belvalin.directorychooser.filebrowser.DirectoryChooser;
import com.belvalin.directorychooser.model.FileItem;
import com.belvalin.model.StorageConfig;
import com.belvalin.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class MenuTest extends AppTestBase {

    @Test
    public void storageChoiceIsSavedAtOnceAndOutputsGoUnderIt() {
        // A different path is saved first, so the later check proves that the dialog click set the
        // storage path rather than a leftover value.
        new StorageConfig().setStoragePath(new File(root, "elsewhere").getPath());
        ConversionActivity activity = launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.menu_storage);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Internal Storage: " + storage.getPath(), dialog.getItems()[0].toString());

        // The choice must be persisted on this single click with no confirm step, because the next
        // assertion reads it back through a fresh StorageConfig instance.
        dialog.clickOnItem(0);
        assertEquals(storage.getPath(), new StorageConfig().getStoragePath());
        // Output paths follow the saved storage, not the source folder: /sdcard/song.wav with mp3
        // becomes storage/Audio/song.mp3, while an avi source converted to mp4 lands in
        // storage/Video instead.
        assertEquals(storage + "/Audio/song.mp3", FileUtils.buildOutputPath("/sdcard/song.wav", "mp3"));
        assertEquals(storage + "/Video/clip.mp4", FileUtils.buildOutputPath("/sdcard/clip.avi", "mp4"));
    }

    @Test
    public void convertedFilesOpenFoldersGoBackAndOpenFiles() throws Exception {
        File song = new File(storage, "Audio/song.mp3");
        song.getParentFile().mkdirs();
        // One byte is enough because only the file's name and its place in the folder tree are
        // looked at.
        Files.write(song.toPath(), new byte[1]);
        ConversionActivity activity = launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.menu_converted_files);
        // The chooser is built from the exact intent the menu click started, so it gets whatever
        // ConversionActivity put in it, and its path bar must begin at the storage folder.
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.listView);
        assertEquals(storage.getPath(), ((TextView) chooser.findViewById(R.id.pathBar)).getText().toString());

        // Opening a file must hand back a content URI from FileProvider with the package name as
        // authority, and it must leave the chooser open.
        browseTo(chooser, song.getPath());
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName(), song), chosen(chooser).getData());
        assertFalse(chooser.isFinishing());
        // The first back press climbs from the file's folder to its parent, where Audio is the
        // first row; only the second press, made at the storage root, finishes the chooser.
        chooser.onBackPressed();
        assertEquals("Audio", ((FileItem) list.getAdapter().getItem(0)).name);
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void aboutShowsVersionCopyrightAndIconCredit() {
        ConversionActivity activity = launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0\n" + app.getString(R.string.copyright) + "\n\nicon credit: http://www.flaticon.com",
                ((TextView) dialog.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void rateOpensTheStoreOrElseItsPageAndSupportOpensItsLink() throws Exception {
        // checkActivities(true) makes startActivity fail when no installed activity matches, so
        // which link the rate item can open depends on the viewers that handle installs.
        shadowOf(app).checkActivities(true);
        // With only an https viewer present, the rate item must fall back to the store's web page.
        handle("https");
        ConversionActivity activity = launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals("https://play.google.com/store/apps/details?id=com.belvalin.audioconverter",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Once a market viewer is also present, the same item must prefer the store's market link.
        handle("market");
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals("market://details?id=com.belvalin.audioconverter",
                shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_support);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // Only the prefix is checked, so the page id after it may change without breaking this.
        assertTrue(support.getDataString().startsWith("https://www.messenger.com/t/"));
    }

    /** Installs an app that views links of the scheme. */
    private void handle(String scheme) throws Exception {
        // Each scheme gets its own fake package, so both viewers can exist together when handle
        // runs twice.
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity must be registered first, because adding a filter to an unknown component
        // throws NameNotFoundException.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}

/*
 * Drives the directory chooser activity directly over a device folder. It checks what the chooser
 * lists, how Back climbs out, and what Choose and Cancel return. The first test writes one-byte
 * files, so only names and extensions matter. The second checks that a chosen folder is reopened
 * next time and refused once it is gone. AppTestBase clears the remembered folder before each
 * test, so each test begins at the device list.
 */
package com.belvalin.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belvalin.directorychooser.filebrowser.DirectoryChooser;
import com.belvalin.directorychooser.model.FileItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ChooserTest extends AppTestBase {

    @Test
    public void listsDevicesFoldersAndOnlyAcceptedVisibleFiles() throws Exception {
        File media = new File(root, "media");
        // A wav, a video, a hidden wav, a text file and a wav in a subfolder each test one rule of
        // the listing.
        for (String name : new String[]{"song.wav", "Clip.avi", ".hidden.wav", "notes.txt", "sub/a.wav"}) {
            new File(media, name).getParentFile().mkdirs();
            Files.write(new File(media, name).toPath(), new byte[1]);
        }
        // file.formats limits listed files to wav. The chooser opens at the device list because no
        // folder is remembered yet.
        DirectoryChooser chooser = open(new Intent().putExtra("file.formats", new String[]{"wav"}));
        assertEquals("Devices", pathBar(chooser));
        FileItem device = (FileItem) list(chooser).getAdapter().getItem(0);
        assertEquals("Internal Storage", device.name);
        assertEquals(root.getPath(), device.path);

        // In sub only a.wav shows. Back to media must list just song.wav and sub: Clip.avi is no
        // wav, .hidden.wav is hidden and notes.txt is not accepted.
        browseTo(chooser, new File(media, "sub").getPath());
        waitUntil(() -> list(chooser).getCount() == 1);
        chooser.onBackPressed();
        waitUntil(() -> list(chooser).getCount() == 2);
        assertEquals("song.wav", ((FileItem) list(chooser).getAdapter().getItem(0)).name);
        assertEquals("sub", ((FileItem) list(chooser).getAdapter().getItem(1)).name);
        assertEquals(media.getPath(), pathBar(chooser));
        // Two Backs go from media to the device folder and then to the device list, and a Back
        // there finishes the chooser.
        chooser.onBackPressed();
        chooser.onBackPressed();
        assertEquals("Devices", pathBar(chooser));
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void chooseReturnsAWritableFolderThatTheNextPickReopens() throws Exception {
        File folder = new File(root, "music");
        folder.mkdirs();
        DirectoryChooser chooser = open(new Intent());
        browseTo(chooser, folder.getPath());
        // Choose finishes with the folder as the result's data Uri.
        chooser.findViewById(R.id.choose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(folder.getPath(), shadowOf(chooser).getResultIntent().getData().getPath());

        // The next opening starts at the folder chosen last, not at the device list.
        DirectoryChooser next = open(new Intent());
        assertEquals(folder.getPath(), pathBar(next));
        // Once the folder is deleted, Choose refuses it with a toast instead of finishing.
        assertTrue(folder.delete());
        next.findViewById(R.id.choose).performClick();
        assertEquals("Cannot write into this directory, permission denied", ShadowToast.getTextOfLatestToast());
        // Cancel gives RESULT_CANCELED and forgets the folder, so the next opening is back at the
        // device list, where Choose does nothing.
        next.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(next).getResultCode());
        DirectoryChooser devices = open(new Intent());
        assertEquals("Devices", pathBar(devices));
        devices.findViewById(R.id.choose).performClick();
        assertFalse(devices.isFinishing());
    }

    private static DirectoryChooser open(Intent intent) {
        return Robolectric.buildActivity(DirectoryChooser.class, intent).setup().get();
    }

    private static ListView list(DirectoryChooser chooser) {
        return (ListView) chooser.findViewById(R.id.listView);
    }

    private static String pathBar(DirectoryChooser chooser) {
        return ((TextView) chooser.findViewById(R.id.pathBar)).getText().toString();
    }
}

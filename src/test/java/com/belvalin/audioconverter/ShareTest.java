/*
 * Covers files shared into ConversionActivity with ACTION_SEND, either at launch or through a
 * later intent. A shared file must open the format dialog, and choosing a format queues a row
 * that, once run, writes the converted file under storage/Audio. A content URI is turned into a
 * file path by querying its provider. A URI that resolves to no path is dropped with no dialog and
 * no toast.
 */
package com.belvalin.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ShareTest extends AppTestBase {

    @Test
    public void sharedFileOpensTheFormatDialogAndConverts() throws Exception {
        File song = media("song.wav", TONE);
        ConversionActivity activity = launch(share(Uri.fromFile(song))).get();
        AlertDialog dialog = waitForDialog();
        convertTo(dialog, "aac");
        runUntil(activity, 3);
        assertEquals("aac", probe(new File(storage, "Audio/song.aac"), "stream=codec_name"));
    }

    @Test
    public void sharedFileWithoutExtensionConverts() throws Exception {
        // The trailing -f wav names the container, because the output file has no extension for
        // ffmpeg to infer it from.
        File recording = media("recording", "-f", "lavfi", "-i", "sine=duration=2", "-f", "wav");
        ConversionActivity activity = launch(share(Uri.fromFile(recording))).get();
        convertTo(waitForDialog(), "mp3");
        // A name with no dot is kept whole as the base name, so the output becomes recording.mp3.
        assertEquals("recording", row(activity, 0).nameWithoutExtension);
        runUntil(activity, 3);
        assertEquals("mp3", probe(new File(storage, "Audio/recording.mp3"), "stream=codec_name"));
    }

    @Test
    public void laterSharesResolveContentUrisAndIgnoreUnresolvableOnes() throws Exception {
        File clip = media("clip.avi", CLIP);
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        ActivityController<ConversionActivity> controller = launch(null);

        controller.newIntent(share(Uri.parse("https://example.com/clip.avi")));
        // These null checks hold only because nothing earlier in this test has shown a dialog or a
        // toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        // The URI's path is the clip's absolute path, which MediaProvider echoes back in its data
        // column, so the queued row's path must equal the file's path.
        controller.newIntent(share(Uri.parse("content://media.test" + clip.getPath())));
        AlertDialog dialog = waitForDialog();
        convertTo(dialog, "mkv");
        assertEquals(clip.getPath(), row(controller.get(), 0).path);
        assertEquals("mkv", row(controller.get(), 0).outputExtension);
    }

    private static Intent share(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, uri);
    }

    /** Another app's provider that reports each file's path in the MediaStore data column. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

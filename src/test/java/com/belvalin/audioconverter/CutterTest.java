/*
 * Checks the audio cutter both through the app and on its own. The first test picks a song from
 * the cutter menu, checks the ACTION_EDIT request and saves a cut from 2 to 5 seconds. It then
 * hands the editor's result back, which must open the format dialog. The second test opens the
 * editor directly with an end before the start, so ffmpeg fails. openEditor accepts whatever name
 * the save dialog proposes.
 */
package com.belvalin.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.belvalin.audiocutter.activites.RingdroidEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CutterTest extends AppTestBase {

    @Test
    public void cutIsSavedAndOpensTheFormatDialog() throws Exception {
        File song = media("song.wav", TONE);
        ConversionActivity activity = launch(null).get();
        pick(activity, R.id.menu_cutter, song);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        RingdroidEditActivity editor = openEditor(edit.intent, "2", "5");

        waitUntil(editor::isFinishing);
        // The proposed name gives song_trimmed.wav, whose duration must be 3 seconds within 0.05.
        File cut = new File(storage, "Audio/song_trimmed.wav");
        assertEquals(3.0, Double.parseDouble(probe(cut, "format=duration")), 0.05);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's result, carrying the new path, reaches the main activity as Android would
        // deliver it.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(waitForDialog().isShowing());
    }

    @Test
    public void failedCutKeepsTheEditorOpenAndBackReturnsNothing() throws Exception {
        File song = media("song.wav", TONE);
        // The editor reads only the data's path, so a Uri parsed from the plain path is enough.
        Intent edit = new Intent(Intent.ACTION_EDIT, android.net.Uri.parse(song.getPath()));
        // Start 5 after end 2 makes ffmpeg fail.
        RingdroidEditActivity editor = openEditor(edit, "5", "2");
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Cannot cut this file", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // Back finishes with RESULT_CANCELED because the failed save set no result.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    /** Opens the editor, sets the cut in seconds and saves it under the proposed name. */
    private static RingdroidEditActivity openEditor(Intent intent, String start, String end) {
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.start_time)).setText(start);
        ((EditText) editor.findViewById(R.id.end_time)).setText(end);
        editor.findViewById(R.id.save).performClick();
        // The first click opened the name dialog. Its own save button keeps the proposed name and
        // starts the cut.
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.save).performClick();
        return editor;
    }
}

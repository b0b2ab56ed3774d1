/*
 * Exercises the mute menu item. A video with sound must queue one row and, once run, write a copy
 * whose stream the probe reports as mpeg4. A file lacking either a video or an audio stream must
 * instead show a toast, and it must queue nothing and start no service.
 */
package com.belvalin.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MuteTest extends AppTestBase {

    @Test
    public void mutedCopyOfTheVideoHasNoAudio() throws Exception {
        File clip = media("clip.avi", CLIP);
        ConversionActivity activity = launch(null).get();
        pick(activity, R.id.menu_mute, clip);
        waitUntil(() -> ((ListView) activity.findViewById(R.id.listView)).getCount() == 1);
        runUntil(activity, 3);
        // The muted copy goes to the Audio folder even though it is a video, with _no_audio added
        // before the source's avi extension.
        assertEquals("mpeg4", probe(new File(storage, "Audio/clip_no_audio.avi"), "stream=codec_name"));
    }

    @Test
    public void filesWithoutVideoOrAudioAreRefused() throws Exception {
        File voice = media("voice.mp4", TONE);
        // The lavfi test pattern has no audio input, so this mp4 holds a video stream only.
        File silent = media("silent.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120");
        ConversionActivity activity = launch(null).get();

        pick(activity, R.id.menu_mute, voice);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Not a video file", ShadowToast.getTextOfLatestToast());
        // Without this reset, the next wait would end at once on the first toast, and the
        // assertion would read that stale message.
        ShadowToast.reset();
        pick(activity, R.id.menu_mute, silent);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Audio stream not found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        // No service start shows that neither refused file got as far as conversion.
        assertNull(shadowOf(app).getNextStartedService());
    }
}

/*
 * Runs real conversions end to end. ffmpeg makes the input media, the test picks it through the
 * chooser and selects a format in the dialog. It then starts the service the app asked for and
 * checks the written files with ffprobe. Some tests call AudioConverter directly with a listener
 * that records every progress report, to check stream choice, bitrates and the reported figures.
 * Status 3 is waited on for a finished row and status 2 for a failed one, alongside the
 * notifications Conversion complete and Conversion failed.
 */
package com.belvalin.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvalin.converters.AudioConverter;
import com.belvalin.converters.ConversionListener;
import com.belvalin.model.MediaFile;
import com.belvalin.services.ConverterService;
import com.belvalin.util.FileUtils;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConvertTest extends AppTestBase {

    @Test
    public void convertsPickedFileAndOpensTheFinishedRow() throws Exception {
        File song = media("song.wav", TONE);
        ConversionActivity activity = launch(null).get();
        pick(activity, R.id.menu_convert, song);
        AlertDialog dialog = waitForDialog();
        // For a wav source the dialog offers exactly these five formats, in this order.
        assertEquals(Arrays.asList("aac   [slow]", "mp3   [slow]", "m4a   [slow]", "flac   [slow]", "aiff   [fast]"),
                entries((Spinner) dialog.findViewById(R.id.format)));
        convertTo(dialog, "mp3");
        // peek leaves the request queued, so runUntil can still start the service from it. The
        // extras carry the source's codecs, here pcm_s16le audio and an empty video codec.
        Intent request = shadowOf(app).peekNextStartedService();
        assertEquals("pcm_s16le", request.getStringExtra("extra.a.codec"));
        assertEquals("", request.getStringExtra("extra.v.codec"));
        MediaFile row = runUntil(activity, 3);
        File output = new File(storage, "Audio/song.mp3");
        assertEquals("mp3", probe(output, "stream=codec_name"));
        assertEquals(100, row.progress);
        // The row's reported size may differ from the written file by up to 1024 bytes.
        assertTrue(Math.abs(row.outputSize - output.length()) <= 1024);
        assertTrue(notified("Conversion complete"));

        // Tapping a finished row offers the file through a chooser with a FileProvider Uri. Called
        // directly, createFileIntent gives the plain file: Uri instead.
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(0);
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName(), output), chosen(activity).getData());
        Intent beforeN = FileUtils.createFileIntent(output, "Open via").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(output), beforeN.getData());
    }

    @Test
    public void copiesStreamsTheTargetAcceptsAndEncodesTheRest() throws Exception {
        File clip = media("clip.avi", CLIP);
        File song = media("song.wav", TONE);
        launch(null);

        // With Auto, mkv ends up with the clip's own mpeg4 and mp3 streams, while 3gp gets mpeg4
        // with aac audio.
        convert(clip, "mkv", "Auto");
        assertEquals("mpeg4,mp3", probe(new File(storage, "Video/clip.mkv"), "stream=codec_name"));
        convert(clip, "3gp", "Auto");
        assertEquals("mpeg4,aac", probe(new File(storage, "Video/clip.3gp"), "stream=codec_name"));
        // A chosen bitrate is applied: 320k shows as 320000 bit/s.
        convert(song, "mp3", "320k");
        assertEquals("mp3,320000", probe(new File(storage, "Audio/song.mp3"), "stream=codec_name,bit_rate"));
        convert(song, "wav", "Auto");
        assertEquals("pcm_s16le", probe(new File(storage, "Audio/song.wav"), "stream=codec_name"));
        // An audio target from a video source lands in Audio with the sound stream only.
        convert(clip, "aiff", "Auto");
        assertEquals("pcm_s16le", probe(new File(storage, "Audio/clip.aiff"), "stream=codec_name"));

        // A caller may leave out the listener.
        File flac = new File(storage, "Audio/song.flac");
        // With a null listener nothing can signal the end, so the wait is on the file existing and
        // ffmpeg being idle.
        AudioConverter.getInstance().convert(song.getPath(), "flac", "Auto", null, null);
        waitUntil(() -> flac.exists() && !FFmpeg.getInstance(app).isFFmpegCommandRunning());
        // This idle runs the callbacks posted at the end, which must cope with the missing
        // listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("flac", probe(flac, "stream=codec_name"));
    }

    @Test
    public void readsDurationSizeProgressAndSpeedFromFfmpeg() throws Exception {
        // 20.5 seconds gives ffprobe a fractional duration to compare against.
        File clip = media("long.avi", "-f", "lavfi", "-i", "testsrc=duration=20.5:size=160x120:rate=10",
                "-c:v", "mpeg4");
        launch(null);
        List<Object[]> progress = convert(clip, "mp4", "Auto");

        // Expected duration in ms is ffprobe's seconds rounded to hundredths. 20.5 gives
        // round(2050.0) * 10 = 20500.
        long duration = Math.round(Double.parseDouble(probe(clip, "format=duration")) * 100) * 10;
        File output = new File(storage, "Video/long.mp4");
        // The final report is 100. The one before carries ffmpeg's last statistics: at least 95
        // percent, size within 1024 bytes, the source duration and a speed such as 1.2e+03x.
        Object[] lastStats = progress.get(progress.size() - 2);
        assertTrue((int) lastStats[0] >= 95);
        assertEquals(100, progress.get(progress.size() - 1)[0]);
        assertTrue(Math.abs((long) lastStats[1] - output.length()) <= 1024);
        assertEquals(duration, lastStats[2]);
        assertTrue(((String) lastStats[4]).matches("[0-9.e+]+x"));
        // Across all reports the percentage never falls and never exceeds 100.
        int previous = 0;
        for (Object[] figures : progress) {
            assertTrue((int) figures[0] >= previous && (int) figures[0] <= 100);
            previous = (int) figures[0];
        }
    }

    @Test
    public void unreadableFileAndFailedConversionAreReported() throws Exception {
        // notes.mp3 has an audio extension but holds text, so the chooser shows it. The app then
        // refuses it with a toast, no dialog and no row.
        File notes = new File(root, "media/notes.mp3");
        File song = media("song.wav", TONE);
        java.nio.file.Files.write(notes.toPath(), "not audio".getBytes());
        ConversionActivity activity = launch(null).get();

        pick(activity, R.id.menu_convert, notes);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unsupported files", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());

        pick(activity, R.id.menu_convert, song);
        AlertDialog dialog = waitForDialog();
        // Deleting the source after the dialog opened makes the conversion fail once Convert is
        // tapped, giving status 2.
        assertTrue(song.delete());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(activity, 2);
        assertTrue(notified("Conversion failed"));
    }

    @Test
    public void cancelAllEndsTheRunningConversion() throws Exception {
        // A 60-second 640x480 mpeg2 video takes long enough that the conversion is still running
        // while the test acts.
        File video = media("long.mkv", "-f", "lavfi", "-i", "testsrc=duration=60:size=640x480:rate=25",
                "-c:v", "mpeg2video");
        File song = media("song.wav", TONE);
        ConversionActivity activity = launch(null).get();
        pick(activity, R.id.menu_convert, video);
        AlertDialog dialog = waitForDialog();
        convertTo(dialog, "mp4");
        ConverterService service = startRequestedService();
        MediaFile row = row(activity, 0);
        waitUntil(() -> row.progress > 0);

        // While a conversion runs, the menu and a new share are both refused with the same toast,
        // and no chooser starts.
        shadowOf(activity).clickMenuItem(R.id.menu_convert);
        assertEquals("Conversion in progress, please wait until finish", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowToast.reset();
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video)));
        assertEquals("Conversion in progress, please wait until finish", ShadowToast.getTextOfLatestToast());

        // A second convert command arrives during the first, then cancel.all. The row must fail
        // below 100, ffmpeg go idle and the service stop itself, and no Conversion complete may
        // appear for either file.
        service.onStartCommand(new Intent(app, ConverterService.class).setAction("cmd.convert")
                .putExtra("extra.path", song.getPath()).putExtra("extra.format", "mp3"), 0, 2);
        service.onStartCommand(new Intent(app, ConverterService.class).setAction("cmd.cancel.all"), 0, 3);
        waitUntil(() -> row.status == 2);
        assertTrue(row.progress < 100);
        assertFalse(FFmpeg.getInstance(app).isFFmpegCommandRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(notified("Conversion failed"));
        assertFalse(notified("Conversion complete"));
    }

    /** Runs one conversion through AudioConverter and returns the progress figures it reported. */
    private List<Object[]> convert(File input, String format, String bitrate) throws InterruptedException {
        // Reports are kept in arrival order as percent, size, duration, remaining and speed, which
        // the duration test reads at indexes 0 to 4.
        List<Object[]> progress = new ArrayList<>();
        boolean[] done = {false};
        AudioConverter.getInstance().convert(input.getPath(), format, bitrate, null, new ConversionListener() {
            @Override
            public void onProgress(int percent, long size, long duration, long remaining, String speed) {
                progress.add(new Object[]{percent, size, duration, remaining, speed});
            }

            @Override
            public void onError(int code, String message, String inputPath, String[] codecs, String format, long size) {
                // An error report fails the run. Otherwise done would stay false and waitUntil
                // would only time out after a minute.
                throw new AssertionError(message);
            }

            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
        return progress;
    }

    private static List<Object> entries(Spinner spinner) {
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.add(spinner.getItemAtPosition(i));
        }
        return entries;
    }

    /**
     * True when any notification posted so far has exactly this text, including ones from earlier
     * steps of the same test.
     */
    private boolean notified(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Finds which audio and video codecs a media file holds by running ffmpeg with only an input and
 * reading the stream lines it prints. probe starts the run and returns at once, and the result
 * arrives through ProbeCallback when ffmpeg finishes. The parsing keeps the word after "Audio: "
 * or "Video: " from the last such line and strips commas and hyphens.
 */
package com.belvalin.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.util.ArrayList;
import java.util.List;

public class MediaInfoProbe {

    private final Context context;

    public MediaInfoProbe(Context context) {
        this.context = context;
    }

    /**
     * If another ffmpeg command is already running, the exception is only printed and the callback
     * is never called.
     */
    public void probe(String inputPath, final ProbeCallback callback){

        List<String> cmd = new ArrayList<>();
        cmd.add("-hide_banner");
        cmd.add("-i");
        cmd.add(inputPath);
        String[] commands = cmd.toArray(new String[0]);

        try {
            FFmpeg.getInstance(context).execute(commands, new ExecuteBinaryResponseHandler() {
                // These fields keep the last codec seen for each kind between progress lines. An
                // empty string means no such stream line appeared.
                String audioCodec = "";
                String videoCodec = "";
                @Override
                public void onFailure(String s) {
                }

                @Override
                public void onSuccess(String s) {
                }

                @Override
                public void onProgress(String s) {
                    int pos = s.indexOf("Audio: ");
                    if(pos >=0){
                        String afterAudio = s.substring(pos);
                        String[] tokens = afterAudio.split(" ");
                        audioCodec = tokens[1].trim().toLowerCase();
                    }

                    // For example, "Stream #0:1: Video: h264 (High), yuv420p" gives "h264".
                    pos = s.indexOf("Video: ");
                    if(pos >=0){
                        String afterVideo = s.substring(pos);
                        String[] tokens = afterVideo.split(" ");
                        videoCodec = tokens[1].trim().toLowerCase();
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    audioCodec = audioCodec.replaceAll(",", "");
                    audioCodec = audioCodec.replaceAll("-","");

                    videoCodec = videoCodec.replaceAll(",", "");
                    videoCodec = videoCodec.replaceAll("-", "");
                    Log.e("acodec", audioCodec);
                    Log.e("vcodec", videoCodec);

                    // When neither stream is reported, onProbeError gets empty text and code 404.
                    // Otherwise one codec may still be "", as with an audio-only file giving
                    // ("mp3", "").
                    if (audioCodec.isEmpty() && videoCodec.isEmpty()) {
                        callback.onProbeError("", 404);
                    } else {
                        callback.onProbeResult(audioCodec, videoCodec);
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }


    public interface ProbeCallback{
        void onProbeResult(String audioCodec, String videoCodec);
        void onProbeError(String errorText, int errorCode);
    }
}

/*
 * Converts media files with an ffmpeg binary wrapper through a single shared instance. getOrCreate
 * builds that instance and loads the binary, reporting the load result to a listener. convert
 * stores the job parameters in fields and starts a probe run whose printed stream lines yield the
 * input's audio and video codec names. When the probe ends, runConversion has buildCommand choose,
 * per target format, between stream copy and re-encoding, runs that command and turns ffmpeg's
 * progress lines into percent, size, remaining time and speed for the listener. Job state lives in
 * instance fields, and the library throws if a command is already running, so jobs must not
 * overlap.
 */
package com.belvalin.converters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.belvalin.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioConverter {


    /**
     * convert sets these, and the asynchronous probe and conversion callbacks read them later, so
     * they must stay unchanged until the job reports back.
     */
    private ConversionListener listener;
    private String inputPath;
    private String format;
    private String bitrate;
    private Context context;
    private String outputDirectory;

    public static enum ContainerFormat {
        MP4, FLV, MKV, MOV, X3GP, AVI
    }

    public static enum AudioFormat {
        AAC, MP3, M4A, WAV, FLAC, AIFF
    }

    private static Map<String, String[]> audioCodecCache = new HashMap<>();
    private static Map<String, String[]> videoCodecCache = new HashMap<>();
    private static AudioConverter instance;

    private static boolean ffmpegLoaded;

    /**
     * Returns lowercased enum names, giving X3GP as "3gp" because a Java identifier cannot start
     * with a digit. The order is mp4, flv, mkv, mov, 3gp, avi, which are the strings buildCommand
     * compares against.
     */
    public Collection<? extends String> getContainerFormats() {
        List<String> formats = new ArrayList<>();
        for (ContainerFormat f : ContainerFormat.values()) {
            if (f.name().equals("X3GP")) {
                formats.add("3gp");
                continue;
            }
            formats.add(f.name().toLowerCase());
        }
        return formats;
    }

    public Collection<? extends String> getAudioFormats() {
        List<String> formats = new ArrayList<>();
        for (AudioFormat f : AudioFormat.values()) {
            formats.add(f.name().toLowerCase());
        }
        return formats;
    }

    /**
     * True while the shared FFmpeg instance runs any command, including the probe.
     */
    public boolean isRunning() {
        return FFmpeg.getInstance(context).isFFmpegCommandRunning();
    }

    private AudioConverter(Context context, ConversionListener listener) {
        // Keeps the application context, so the static singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        loadFfmpeg(listener);
    }

    /**
     * Only the first call constructs and loads. Later calls with a listener get onComplete at
     * once, without waiting for or checking the load.
     */
    public static AudioConverter getOrCreate(Context context, ConversionListener listener) {
        if (instance == null) {
            instance = new AudioConverter(context, listener);
        } else if(listener != null) {
            listener.onComplete();
        }
        return instance;
    }

    /**
     * Returns null until getOrCreate has run.
     */
    public static AudioConverter getInstance(){
        return instance;
    }

    /**
     * The load result arrives asynchronously. Success sets ffmpegLoaded and calls onComplete. A
     * failure callback, or an exception from loadBinary itself, clears it and calls onError with
     * code -1 and null path, codecs and format.
     */
    private void loadFfmpeg(final ConversionListener listener) {
        try {
            FFmpeg.getInstance(context).loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    ffmpegLoaded = false;
                    if (listener != null) {
                        listener.onError(-1, "Failed to load ffmpeg library", null, null, null, 0);
                    }
                }

                @Override
                public void onSuccess() {
                    ffmpegLoaded = true;
                    if (listener != null) {
                        listener.onComplete();
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (Exception e) {
            ffmpegLoaded = false;
            if (listener != null) {
                listener.onError(-1, "Failed to load ffmpeg library", null, null, null, 0);
            }
        }
    }

    /**
     * Runs ffmpeg with an input and no output, which makes it print the stream descriptions and
     * exit with an error. That is why conversion starts from onFinish rather than onSuccess.
     */
    private void probeInput(String inputPath) {

        List<String> cmd = new ArrayList<>();
        cmd.add("-hide_banner");
        cmd.add("-i");
        cmd.add(inputPath);
        String[] commands = cmd.toArray(new String[0]);

        try {
            FFmpeg.getInstance(context).execute(commands, new ExecuteBinaryResponseHandler() {
                // codecs[0] holds the audio codec and codecs[1] the video codec. Each stays ""
                // when no matching stream line appears.
                final String[] codecs = new String[]{"", ""};
                @Override
                public void onFailure(String s) {

                }

                @Override
                public void onSuccess(String s) {
                }

                @Override
                public void onProgress(String s) {
                    // Takes the word after "Audio: ". For example, "Stream #0:0: Audio: aac (LC),
                    // 44100 Hz" gives "aac", and "Audio: mp3, 44100 Hz" gives "mp3,". A later
                    // stream line overwrites an earlier one.
                    int pos = s.indexOf("Audio: ");
                    if (pos >= 0) {
                        String afterAudio = s.substring(pos);
                        String[] tokens = afterAudio.split(" ");
                        codecs[0] = tokens[1].trim().toLowerCase();
                    }

                    pos = s.indexOf("Video: ");
                    if (pos >= 0) {
                        String afterVideo = s.substring(pos);
                        String[] tokens = afterVideo.split(" ");
                        codecs[1] = tokens[1].trim().toLowerCase();
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    // Strips commas and hyphens, so "mp3," becomes "mp3" before buildCommand
                    // compares it with exact codec names.
                    codecs[0] = codecs[0].replaceAll(",", "");
                    codecs[0] = codecs[0].replaceAll("-", "");

                    codecs[1] = codecs[1].replaceAll(",", "");
                    codecs[1] = codecs[1].replaceAll("-", "");
                    Log.e("acodec", codecs[0]);
                    Log.e("vcodec", codecs[1]);

                    runConversion(codecs);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            if (listener != null) {
                // The probe never started, so the listener gets code -1 with empty codecs and the
                // input file's size.
                listener.onError(-1, e.toString(), inputPath, new String[]{"", ""}, format, new File(inputPath).length());
            }
        }
    }

    /**
     * Argument order is overwrite flag, input, optional audio bitrate, codec choices, thread
     * count, then output. Only a bitrate ending in "k" is used: "128k" adds "-b:a 128k", while
     * "128000" adds nothing.
     */
    private String[] buildCommand(String inputPath, String[] codecs, String containerFormat, String bitrate, String outputPath) {
        List<String> cmd = new ArrayList<>();
        cmd.add("-y");
        cmd.add("-i");
        cmd.add(inputPath);
        if (!TextUtils.isEmpty(bitrate)) {
            if (bitrate.endsWith("k")) {
                cmd.add("-b:a");
                cmd.add(bitrate);
            }
        }

        String acodec = codecs[0];
        String vcodec = codecs[1];
        // Each branch copies a stream whose probed codec already fits the target and otherwise
        // names an encoder. For example, target mp3 with probed "mp3" gives "-acodec copy", and
        // probed "aac" gives "-acodec mp3". With no format, "-c copy -an" copies the streams and
        // drops audio.
        if (!TextUtils.isEmpty(containerFormat)) {
            if (containerFormat.equals("aac")) {
                cmd.add("-acodec");
                if (acodec.equals("aac")) {
                    cmd.add("copy");
                } else {
                    cmd.add("aac");
                }
            } else if (containerFormat.equals("mp3")) {
                cmd.add("-acodec");
                if (acodec.equals("mp3")) {
                    cmd.add("copy");
                } else {
                    cmd.add("mp3");
                }
            } else if (containerFormat.equals("wav") || containerFormat.equals("aiff")) {
                // wav and aiff both use signed 16-bit little-endian PCM, copied only when the
                // input already has it.
                cmd.add("-acodec");
                if (acodec.equals("pcm_s16le")) {
                    cmd.add("copy");
                } else {
                    cmd.add("pcm_s16le");
                }
            } else if (containerFormat.equals("mp4")
                    || containerFormat.equals("mov")
                    || containerFormat.equals("mkv")
                    || containerFormat.equals("flv")) {
                // mp4, mov, mkv and flv copy h264 or mpeg4 video and aac or mp3 audio. Anything
                // else is encoded to h264 and aac.
                cmd.add("-vcodec");
                if (vcodec.equals("h264") || vcodec.equals("mpeg4")) {
                    cmd.add("copy");
                } else {
                    cmd.add("h264");
                }

                cmd.add("-acodec");
                if (acodec.equals("aac") || acodec.equals("mp3")) {
                    cmd.add("copy");
                } else {
                    cmd.add("aac");
                }
            } else if (containerFormat.equals("3gp")) {
                cmd.add("-vcodec");
                if (vcodec.equals("h264") || vcodec.equals("mpeg4")) {
                    cmd.add("copy");
                } else {
                    cmd.add("h264");
                }

                cmd.add("-acodec");
                if (acodec.equals("aac")) {
                    cmd.add("copy");
                } else {
                    cmd.add("aac");
                }
            } else if (containerFormat.equals("3gp")) {
                cmd.add("-vcodec");
                if (vcodec.equals("mpeg4")) {
                    cmd.add("copy");
                } else {
                    cmd.add("mpeg4");
                }

                cmd.add("-acodec");
                if (acodec.equals("aac")) {
                    cmd.add("copy");
                } else {
                    cmd.add("aac");
                }
            } else if (containerFormat.equals("m4a")) {
                cmd.add("-acodec");
                if (acodec.equals("aac")) {
                    cmd.add("copy");
                } else {
                    cmd.add("aac");
                }
            } else if (containerFormat.equals("flac")) {
                cmd.add("-acodec");
                if (acodec.equals("flac")) {
                    cmd.add("copy");
                } else {
                    cmd.add("flac");
                }
            }

        } else {
            //copy
            cmd.add("-c");
            cmd.add("copy");
            cmd.add("-an");
        }

        cmd.add("-threads");
        cmd.add("4");
        cmd.add(outputPath);
        return cmd.toArray(new String[0]);
    }

    private void runConversion(final String[] codecs) {

        final String outputPath = FileUtils.buildOutputPath(inputPath, format);
        String[] commands = buildCommand(inputPath, codecs, format, bitrate, outputPath);

        try {
            FFmpeg.getInstance(context).execute(commands, new ExecuteBinaryResponseHandler() {
                // These handler fields carry the last known values between lines, because each
                // line updates only what it contains. Every line, even one that is not parsed,
                // re-reports all of them.
                long duration = 0;
                long remaining = 0;
                int progress = 0;
                String speed = "0.0x";
                long size = 0;

                @Override
                public void onProgress(String message) {
                    Log.e("ffmpeg", "progress " + message);
                    if (!TextUtils.isEmpty(message)) {
                        message = message.trim();
                        // "Duration: 00:03:20.50, start: 0.0" yields the text between "Duration: "
                        // and the first comma, "00:03:20.50". That parses to 200*1000 + 50*10 =
                        // 200500 ms.
                        if (message.startsWith("Duration:")) {
                            int pos = message.indexOf("Duration: ");
                            pos += "Duration: ".length();
                            int pos2 = message.indexOf(",");
                            String timecode = message.substring(pos, pos2);
                            duration = parseTimecode(timecode);
                        } else if (message.startsWith("size=")) {
                            //size=     960kB time=00:00:38.04 bitrate= 206.7kbits/s speed=35.5x
                            String[] items = message.split("=");
                            // "size=N/A" while the output size is not known keeps the last size.
                            if (items[1].contains("kB")) {
                                // Splitting the sample line on "=" gives items[1] "     960kB
                                // time", items[2] "00:00:38.04 bitrate" and items[4] "35.5x". The
                                // kB figure becomes 960 * 1024 = 983040 bytes.
                                String sizeStr = items[1].substring(0, items[1].indexOf("kB")).trim();
                                size = Long.parseLong(sizeStr) * 1024L;
                            }

                            if (items.length > 2) {
                                String[] tokens = items[2].split(" ");
                                String timecode = tokens[0];
                                long time = parseTimecode(timecode);
                                // Time 00:00:38.04 is 38040 ms. With duration 200500, progress is
                                // 3804000 / 200500 = 18 by integer division, and remaining is
                                // 162460 ms.
                                if (duration > 0) {
                                    progress = (int) ((time * 100) / duration);
                                    remaining = duration - time;
                                } else {
                                    // Without a positive duration, progress takes the duration
                                    // value itself, which is 0 before any Duration line.
                                    progress = (int) duration;
                                }
                            }

                            if (items.length > 4) {
                                speed = items[4].trim();
                            }
                        } else if (message.startsWith("frame=")) {
                            //  frame=  881 fps=104 q=-1.0 Lsize=   11427kB time=00:00:29.36 bitrate=3189.8kbits/s dup=1 drop=19 speed=3.46x
                            String[] items = message.split("=");

                            // Splitting the frame sample on "=" puts "   11427kB time" in items[4]
                            // and "00:00:29.36 bitrate" in items[5]. remaining is not updated on
                            // frame lines and keeps its last value.
                            if (items.length > 4) {
                                if (items[4].contains("kB")) {
                                    String sizeStr = items[4].substring(0, items[4].indexOf("kB")).trim();
                                    size = Long.parseLong(sizeStr) * 1024L;
                                }
                            }

                            if (items.length > 5) {
                                String[] tokens = items[5].split(" ");
                                String timecode = tokens[0];
                                long time = parseTimecode(timecode);
                                if (duration > 0) {
                                    progress = (int) ((time * 100) / duration);
                                } else {
                                    progress = (int) duration;
                                }
                            }

                            // Speed comes last, after dup= and drop= when ffmpeg reports them.
                            if (items.length > 7) {
                                speed = items[items.length - 1].trim();
                            }
                        }
                    }
                    // Called for every progress line, parsed or not.
                    if (listener != null) {
                        listener.onProgress(progress, size, duration, remaining, speed);
                    }
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("ffmpeg", "finish");

                    if (listener != null) {
                        listener.onProgress(100, size, 0, 0, speed);
                        listener.onComplete();
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure(String message) {
                    Log.e("ffmpeg", "failure " + message);
                    if (listener != null) {
                        listener.onError(-2, message, inputPath, codecs, format, new File(inputPath).length());
                    }
                }

            });


        } catch (Exception e) {
            if (listener != null) {
                listener.onError(-1, e.toString(), inputPath, codecs, format, new File(inputPath).length());
            }
        }
    }

    /**
     * Returns at once, and the results arrive only through the listener. The parameters must be
     * set before probeInput, because its callbacks read the fields.
     */
    public void convert(String inputPath, String format, String bitrate, String outputDirectory, ConversionListener listener) {

        this.inputPath = inputPath;
        this.format = format;
        this.bitrate = bitrate;
        this.listener = listener;
        this.outputDirectory = outputDirectory;

        probeInput(inputPath);
    }

    /**
     * Kills whichever command is running, probe or conversion, and does not notify the listener
     * itself.
     */
    public void cancel() {
        if (FFmpeg.getInstance(context).isFFmpegCommandRunning()) {
            FFmpeg.getInstance(context).killRunningProcesses();
        }
    }

    /**
     * "HH:MM:SS.cc" is converted to ms when a fraction is present and to seconds when it is not.
     * "00:01:02.50" gives 62*1000+50*10 = 62500: the fraction is in hundredths of a second.
     * A parse failure returns -1 or a partial sum.
     */
    private static long parseTimecode(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }

        // Stays -1 if the hours field fails to parse.
        long value = -1;
        try {
            String[] parts = str.trim().split(":");

            value = Integer.parseInt(parts[0]) * 3600;
            value += Integer.parseInt(parts[1]) * 60;

            String secondsStr = parts[2];
            String[] secondsParts = secondsStr.split("\\.");
            value += Integer.parseInt(secondsParts[0]);

            if (secondsParts.length == 2) {
                value = value * 1000 + Integer.parseInt(secondsParts[1]) * 10;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }
}

/*
 * A static table of the target formats the app offers, giving for each format the video and audio
 * codecs that fit it and the default codec. The two maps are filled once in the static block and
 * afterwards only read through the getters. A getter returns null for a format with no entry of
 * that kind, so getVideoCodecs("mp3") gives null, because audio-only formats have no video entry.
 * The format arrays list the same names AudioConverter reports and compares.
 */
package com.belvalin.ffmpeg;

import com.belvalin.model.CodecChoice;

import java.util.HashMap;
import java.util.Map;

public class FormatCodecs {

    public static final String[] audioFormats = new String[]{"aac", "mp3", "m4a", "wav", "flac", "aiff"};
    public static final String[] videoFormats = new String[]{"mp4", "flv", "mkv", "mov", "3gp", "avi"};


    private static final Map<String, CodecChoice> videoCodecsByFormat = new HashMap<>();
    private static final Map<String, CodecChoice> audioCodecsByFormat = new HashMap<>();

    static {
        //video codecs
        videoCodecsByFormat.put("3gp", new CodecChoice(new String[]{"h264", "mpeg4"}, "h264"));
        audioCodecsByFormat.put("3gp", new CodecChoice(new String[]{"aac"}));
        videoCodecsByFormat.put("mov", new CodecChoice(new String[]{"h264"}));
        videoCodecsByFormat.put("mp4", new CodecChoice(new String[]{"h264"}));
        videoCodecsByFormat.put("mkv", new CodecChoice(new String[]{"h264"}));
        videoCodecsByFormat.put("flv", new CodecChoice(new String[]{"h264"}));

        //audio codecs

        audioCodecsByFormat.put("mov", new CodecChoice(new String[]{"aac", "mp3"}, "aac"));
        audioCodecsByFormat.put("mp4", new CodecChoice(new String[]{"aac", "mp3"}, "aac"));
        audioCodecsByFormat.put("mkv", new CodecChoice(new String[]{"aac", "mp3"}, "aac"));
        audioCodecsByFormat.put("flv", new CodecChoice(new String[]{"aac", "mp3"}, "aac"));
        audioCodecsByFormat.put("m4a", new CodecChoice(new String[]{"aac"}));
        audioCodecsByFormat.put("aac", new CodecChoice(new String[]{"aac"}));
        audioCodecsByFormat.put("mp3", new CodecChoice(new String[]{"mp3"}));
        // wav and aiff both use signed 16-bit PCM, matching the pcm_s16le branch in
        // AudioConverter.buildCommand.
        audioCodecsByFormat.put("wav", new CodecChoice(new String[]{"pcm_s16le"}));
        audioCodecsByFormat.put("aiff", new CodecChoice(new String[]{"pcm_s16le"}));

        audioCodecsByFormat.put("flac", new CodecChoice(new String[]{"flac"}));

        //avi
        videoCodecsByFormat.put("avi", new CodecChoice(new String[]{"mpeg4"}));
        audioCodecsByFormat.put("avi", new CodecChoice(new String[]{"mp3"}));
    }


    /**
     * Keys are lowercase format names, so "MP4" finds nothing.
     */
    public static CodecChoice getVideoCodecs(String format){
        return videoCodecsByFormat.get(format);
    }

    public static CodecChoice getAudioCodecs(String format){
        return audioCodecsByFormat.get(format);
    }
}

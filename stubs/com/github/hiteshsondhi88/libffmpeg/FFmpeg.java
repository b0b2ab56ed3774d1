// Stand-in for the ffmpeg Android library (its binaries run only on Android): runs Debian's
// `ffmpeg` from the PATH with the given arguments, with only the members this app calls.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private Process process;
    private boolean running;

    /**
     * The context is ignored in this stub, whereas the library keeps it to locate and run its
     * bundled binary.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Answers onSuccess when `ffmpeg -version` runs, else onFailure. */
    public void loadBinary(LoadBinaryResponseHandler handler) {
        // The check runs synchronously here, with every handler method called on the caller's
        // thread before returning; the library instead loads its binary in a background task and
        // throws FFmpegNotSupportedException on an unsupported CPU.
        handler.onStart();
        boolean ok;
        try {
            ok = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null")).start().waitFor() == 0;
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    /**
     * Runs ffmpeg on a worker thread. Each output line goes to onProgress on the main thread,
     * then onSuccess or onFailure (by exit code) with the whole output, then onFinish. The command
     * counts as running until its process has ended.
     */
    public synchronized void execute(String[] args, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        final List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.addAll(Arrays.asList(args));
        final Handler main = new Handler(Looper.getMainLooper());
        running = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                int exitCode = -1;
                try {
                    Process started = new ProcessBuilder(cmd).redirectErrorStream(true)
                            .redirectInput(new File("/dev/null")).start();
                    synchronized (FFmpeg.this) {
                        process = started;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progressLine = line;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progressLine);
                            }
                        });
                    }
                    exitCode = started.waitFor();
                } catch (Exception e) {
                    output.append(e).append('\n');
                }
                final boolean success = exitCode == 0;
                synchronized (FFmpeg.this) {
                    process = null;
                    running = false;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return running;
    }

    public synchronized boolean killRunningProcesses() {
        if (process == null) {
            return false;
        }
        process.destroy();
        return true;
    }
}

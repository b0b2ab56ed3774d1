/*
 * Runs as a foreground service that queues conversion jobs from start commands and runs them one
 * at a time through the AudioConverter singleton. "cmd.convert" and "cmd.mute.audio" each add a
 * ConversionTask to jobs, and "cmd.cancel.all" clears the queue and cancels the converter. Each
 * running task holds a partial wake lock, updates a progress notification and posts MediaFile
 * events to EventBus subscribers, then on error or completion posts a notification on the
 * high-importance channel and calls finish(). When a task's onFinished runs, onJobFinished removes
 * it and starts the next queued job or stops the service.
 */
package com.belvalin.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belvalin.audioconverter.ConversionActivity;
import com.belvalin.audioconverter.R;
import com.belvalin.converters.AudioConverter;
import com.belvalin.converters.ConversionListener;
import com.belvalin.model.BackgroundTask;
import com.belvalin.model.MediaFile;
import com.belvalin.util.FileUtils;
import com.belvalin.util.TrackerProvider;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ConverterService extends Service {
    /**
     * Channel for the ongoing notifications, both the foreground one and per-job progress; created
     * with low importance in onCreate.
     */
    private static String CHANNEL_ID = "com.audioconvert.channel";
    private static String progressChannelName = "PROGRESS";
    /**
     * Channel for the final success or failure notices, created with high importance and read
     * through getCompletedChannelId.
     */
    private static String completedChannelId = "com.audioconvert.channel.completed";
    private static String completedChannelName = "COMPLETED";
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;
    /**
     * Queue of pending and running jobs; index 0 is the job onJobFinished starts next. Created in
     * onCreate, so it exists before any command arrives.
     */
    private List<BackgroundTask> jobs;

    static String getCompletedChannelId() {
        return completedChannelId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals("cmd.convert")) {

            // Missing extras arrive as null; path must be present, since ConversionTask builds a
            // File from it.
            String path = intent.getStringExtra("extra.path");
            String format = intent.getStringExtra("extra.format");
            String bitrate = intent.getStringExtra("extra.bitrate");
            String aCodec = intent.getStringExtra("extra.a.codec");
            String vCodec = intent.getStringExtra("extra.v.codec");
            BackgroundTask conversion = new ConversionTask(path, format, bitrate, aCodec, vCodec);
            jobs.add(conversion);
            // A job is started here only when isRunning() is false; otherwise it just
            // waits in jobs, and only onJobFinished starts jobs.get(0).
            if (!AudioConverter.getInstance().isRunning()) {
                conversion.doWork();
            }

        } else if (intent != null && intent.getAction() != null && intent.getAction().equals("cmd.mute.audio")) {
            String path = intent.getStringExtra("extra.path");
            // A mute job carries only the path; format, bitrate and codecs stay null and are
            // passed to convert as such.
            BackgroundTask conversion = new ConversionTask(path, null, null, null, null);
            jobs.add(conversion);
            if (!AudioConverter.getInstance().isRunning()) {
                conversion.doWork();
            }

        } else if (intent != null && intent.getAction() != null && intent.getAction().equals("cmd.cancel.all")) {
            // Queued jobs are dropped too, so none starts once the running one ends.
            jobs.clear();
            // Stops whatever the converter is running at the moment.
            AudioConverter.getInstance().cancel();
        }
        // Runs for every command, including a null intent or unknown action, re-posting the
        // foreground notification under the same id.
        showForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called from a task's onFinished. If cancel-all already cleared the list, remove finds
     * nothing, the list is empty and the service stops.
     */
    private void onJobFinished(ConversionTask task) {
        jobs.remove(task);
        if (jobs.size() == 0) {
            stopSelf();
        } else {
            // The finished task was removed first, so index 0 is the oldest waiting job.
            jobs.get(0).doWork();
        }

    }

    private void showForegroundNotification() {
        Intent target = new Intent(this, ConversionActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                target, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Converter")
                .setContentText("Conversion service")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentIntent(pendingIntent)
                .build();
        // The same id 1214 is what doWork's progress updates notify and the end callbacks cancel,
        // so they replace and then remove this notification.
        startForeground(1214, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes sure the singleton exists before onStartCommand calls getInstance().
        AudioConverter.getOrCreate(this, null);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older releases NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, progressChannelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            NotificationChannel completedChannel = new NotificationChannel(completedChannelId, completedChannelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(completedChannel);
        }
        PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is taken per job and
        // released by the end callbacks and onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Converter");
        jobs = new ArrayList<>();
    }

    private void reportResult(final String sourcePath, final String targetFormat,
                              final String bitrate, final long elapsedMs, final boolean success,
                              final String audioCodec, final String videoCodec, final long sourceSize) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        // Cancels any conversion still running when the service goes away.
        if (AudioConverter.getInstance() != null) {
            AudioConverter.getInstance().cancel();
        }
        Log.e("service", "destroyed");
    }

    private void acquireWakeLock() {
        // Checking isHeld keeps the lock from being taken twice across jobs, so a single release
        // frees it.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * One queued conversion: doWork starts it, and the listener callbacks report progress, failure
     * or completion.
     */
    private class ConversionTask extends BackgroundTask {
        private final String inputPath;
        private final String format;
        private final String bitrate;
        private final String fileName;
        private final String audioCodec;
        private final String videoCodec;
        /**
         * Holds the start time in milliseconds until an end callback overwrites it with the
         * elapsed time, e.g. start 10000 and end 25000 leave 15000.
         */
        private long startTime;

        public ConversionTask(String path, String format, String bitrate, String aCodec, String vCodec) {
            inputPath = path;
            this.format = format;
            this.bitrate = bitrate;
            fileName = new File(path).getName();
            audioCodec = aCodec;
            videoCodec = vCodec;
        }

        @Override
        public void onFinished() {
            super.onFinished();
            onJobFinished(this);
        }

        @Override
        public void doWork() {
            Intent target = new Intent(ConverterService.this, ConversionActivity.class);
            // SINGLE_TOP reuses the conversion screen if it is already on top instead of stacking
            // another one.
            target.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(ConverterService.this, 0,
                    target, PendingIntent.FLAG_UPDATE_CURRENT);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(ConverterService.this, CHANNEL_ID)
                    .setContentTitle(fileName)
                    .setContentText("Conversion in progress")
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentIntent(pendingIntent);
            // Taken before convert starts; only onError, onComplete or onDestroy release it.
            acquireWakeLock();

            startTime = System.currentTimeMillis();
            // The output directory depends on the format, which is null for a mute job.
            AudioConverter.getInstance().convert(inputPath, format, bitrate,
                    FileUtils.getOutputDirectory(format),
                    new ConversionListener() {
                        @Override
                        public void onError(int errCode, String errMessage,
                                            String sourcePath, String[] codecs,
                                            String targetFormat, long sourceSize) {
                            releaseWakeLock();
                            // Turns the stored start time into elapsed milliseconds for
                            // reportResult.
                            startTime = System.currentTimeMillis() - startTime;
                            // codecs must have at least two entries, or indexing it throws.
                            reportResult(sourcePath, targetFormat, bitrate,
                                    startTime, false, codecs[0],
                                    codecs[1], sourceSize);
                            try {
                                // Waits one second on the callback's thread before the final
                                // notification; an interrupt is only printed.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Locking on the task serialises the final notification and finish()
                            // with onComplete, which locks the same object.
                            synchronized (ConversionTask.this) {
                                builder.setContentText("Conversion failed")
                                        .setProgress(0, 0, false);
                                builder.setAutoCancel(true);
                                // Removes the progress notification before the failure notice is
                                // posted.
                                notificationManager.cancel(1214);
                                Intent target = new Intent();
                                PendingIntent pendingIntent = PendingIntent.getActivity(ConverterService.this, 0,
                                        target, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder completionBuilder = new NotificationCompat.Builder(ConverterService.this, getCompletedChannelId())
                                        .setContentTitle(fileName)
                                        .setContentText("Conversion failed")
                                        .setSmallIcon(R.drawable.ic_stat_notification)
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true);
                                // A new random id per notice keeps finished jobs' notifications
                                // from replacing each other, unlike the fixed progress id.
                                notificationManager.notify(new Random().nextInt(),
                                        completionBuilder.build());

                                // Subscribers get a MediaFile with progress and size zeroed and
                                // status set to 2 on this failure path.
                                if (EventBus.getDefault().hasSubscriberForEvent(MediaFile.class)) {
                                    //signal the application
                                    MediaFile media = new MediaFile(inputPath, targetFormat);
                                    media.progress = 0;
                                    media.outputSize = 0L;
                                    media.status = 2;
                                    EventBus.getDefault().post(media);
                                }
                                finish();
                            }

                            // Analytics runs after finish(); any exception from the tracker is
                            // caught and printed, so it cannot break the callback.
                            try {
                                Tracker tracker = TrackerProvider.getTracker(ConverterService.this);
                                String errorMsg = "Conversion failed " + errCode + " "
                                        + audioCodec + ":" + videoCodec + " "
                                        + targetFormat + " " + bitrate
                                        + " " + FileUtils.getFileSizeText(inputPath) + " " + errMessage + " "
                                        + inputPath;
                                tracker.setScreenName(errorMsg);
                                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onProgress(int progress, long sizeBytes, long durationMs, long remainingMs, String speed) {
                            // -1 shows an indeterminate bar; any other value fills a bar out of
                            // 100, so 42 shows 42 of 100.
                            if (progress == -1) {
                                builder.setProgress(100, progress, true);
                            } else {
                                builder.setProgress(100, progress, false);
                            }
                            builder.setContentText("speed " + speed);
                            Log.e("time remained ", "" + remainingMs);
                            // Reusing id 1214 makes each update replace the previous one.
                            notificationManager.notify(1214, builder.build());


                            if (EventBus.getDefault().hasSubscriberForEvent(MediaFile.class)) {
                                // The event carries the task's own format, while the error path
                                // uses the callback's targetFormat.
                                MediaFile fileDetails = new MediaFile(inputPath, format);
                                fileDetails.progress = progress;
                                fileDetails.outputSize = sizeBytes;
                                fileDetails.duration = durationMs;
                                fileDetails.remainingTime = remainingMs;
                                fileDetails.speed = speed;
                                EventBus.getDefault().post(fileDetails);
                            }
                        }

                        @Override
                        public void onComplete() {
                            releaseWakeLock();
                            startTime = System.currentTimeMillis() - startTime;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            synchronized (ConversionTask.this) {
                                builder.setContentText("Conversion complete")
                                        .setProgress(0, 0, false);
                                builder.setAutoCancel(true);
                                notificationManager.cancel(1214);

                                // The output path is rebuilt from the input path and format to
                                // find the converted file.
                                String outputPath = FileUtils.buildOutputPath(inputPath, format);
                                File conversion = new File(outputPath);
                                Intent audioIntent;
                                // From Android N, handing a file URI to another app raises an
                                // exception, so a FileProvider content URI is used with the
                                // package name as authority.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri contentUri = FileProvider.getUriForFile(ConverterService.this, getPackageName(), conversion);
                                    audioIntent = FileUtils.createChooserIntent(ConverterService.this, contentUri, "Open via");
                                } else {
                                    audioIntent = FileUtils.createFileIntent(conversion, "Open via");
                                }
                                // Tapping the completion notice opens the converted file through
                                // the intent built above.
                                PendingIntent pendingIntent = PendingIntent.getActivity(ConverterService.this, 0,
                                        audioIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder completionBuilder = new NotificationCompat.Builder(ConverterService.this, getCompletedChannelId())
                                        .setContentTitle(conversion.getName())
                                        .setContentText("Conversion complete")
                                        .setSmallIcon(R.drawable.ic_stat_notification)
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true);
                                notificationManager.notify(new Random().nextInt(),
                                        completionBuilder.build());
                                finish();
                            }
                        }
                    });
        }
    }
}

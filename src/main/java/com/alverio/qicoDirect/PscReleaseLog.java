/*
 * Timber tree that appends WARN and ERROR messages to psc/psc_log.txt under the app cache
 * directory, keeping the file near 4 MB. Every log call is queued on one single-thread scheduled
 * executor. The same executor runs a truncation task 3 s after construction and then every 86400 s
 * (24 h). The file channel is opened lazily by the first queued log task and shared with the
 * truncation task under streamLock.
 */
package com.alverio.qicoDirect;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * 限制轉出log的大小
 */
public final class PscReleaseLog extends Timber.Tree {

    /**
     * 4 × 1024 × 1024 = 4194304 bytes.
     */
    private static final long MAX_LOG_SIZE = 4L * 1024L * 1024L; // 4MB

    private final PscApplication app;

    private final ScheduledExecutorService service;
    private final Object streamLock;
    private FileChannel fileOutputChannel;

    public PscReleaseLog(final PscApplication app) {
        this.app = app;
        this.streamLock = new Object();

        this.fileOutputChannel = null;

        service = Executors.newSingleThreadScheduledExecutor();
        service.scheduleAtFixedRate(() -> {
            // Limit log size, truncate if too large
            synchronized (streamLock) {
                if (this.fileOutputChannel != null) {
                    try {
                        // truncate only cuts a file larger than the limit, keeping its first
                        // 4194304 bytes; a channel position past the limit moves back to it, so
                        // later writes grow the file again until the next run.
                        fileOutputChannel.truncate(MAX_LOG_SIZE);
                    } catch (IOException e) {
                        // Ignore
                        e.printStackTrace();
                    }
                }
            }

        }, 3, 86400, TimeUnit.SECONDS);
    }

    @Override
    protected void log(final int priority, @Nullable final String tag, @NonNull String message, @Nullable final Throwable t) {
        service.submit(() -> {
            synchronized (streamLock) {

                if (this.fileOutputChannel == null) {
                    final File cacheDir = app.getCacheDir();
                    final File logDir = new File(cacheDir, "psc");
                    if (!logDir.exists()) {
                        // If the directory or file cannot be created, opening the stream below
                        // throws FileNotFoundException and the channel stays null. The message is
                        // then dropped, and the next log call tries again.
                        logDir.mkdir();
                    }

                    final File logFile = new File(logDir, "psc_log.txt");
                    if (!logFile.exists()) {
                        try {
                            logFile.createNewFile();
                        } catch (IOException e) {
                            // Do nothing
                            e.printStackTrace();
                        }
                    }

                    try {
                        // FileOutputStream without append empties an existing file, so the first
                        // log call in each process starts the file afresh.
                        this.fileOutputChannel = new FileOutputStream(logFile).getChannel();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                        // No need to cache if fail
                        if (this.fileOutputChannel != null) {
                            try {
                                fileOutputChannel.close();
                            } catch (IOException e2) {
                                // Ignore
                                e2.printStackTrace();
                            }

                            this.fileOutputChannel = null; // Note: It has to be null
                        }
                    }
                }

            }

            // Double check, sometimes it can fail when create
            if (this.fileOutputChannel == null) {
                return;
            }

            // Lines read like "p: 6, tag, message" for ERROR (6) or "p: 5, tag, message" for WARN
            // (5); a null tag prints as null.
            if (priority == Log.ERROR || priority == Log.WARN) {
                final ByteBuffer sendBuf = ByteBuffer.wrap((
                        "p: " + priority + ", "
                                + tag + ", "
                                + message + "\n"
                ).getBytes());

                try {
                    fileOutputChannel.write(sendBuf);
                } catch (IOException e) {
                    // Ignore
                    e.printStackTrace();
                }
            }

        });

    }
}

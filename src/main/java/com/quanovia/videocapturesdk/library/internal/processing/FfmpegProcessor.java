/*
 * Checks a captured file and queues ffmpeg processing of it on a single background thread, one job
 * at a time. process reports failure at once on the caller's thread for a null path or mime, a
 * timestamp of -1, or a missing or empty file. Otherwise it submits an FfmpegTask and returns that
 * task's Future, and returns null in every failure case. shutdown stops the executor from
 * accepting new jobs.
 */
package com.quanovia.videocapturesdk.library.internal.processing;

import android.content.res.AssetManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FfmpegProcessor {

    private final AssetManager assets;
    private final File workDir;
    private final ExecutorService executor;

    public FfmpegProcessor(AssetManager assets, File workDir) {
        this.assets = assets;
        this.workDir = workDir;
        // A single-thread executor runs queued tasks in order, so two jobs never share the work
        // directory at once.
        executor = Executors.newSingleThreadExecutor();
    }

    public Future<?> process(String sourceFile, String mime, double timestamp, ProcessCallback callback) {
        if (sourceFile == null || mime == null || timestamp == -1) {
            callback.onFailure();
            return null;
        }
        final File captureFile = new File(sourceFile);
        if (captureFile.exists() && captureFile.length() != 0) {
            return executor.submit(new FfmpegTask(assets, workDir, captureFile, callback));
        } else {
            callback.onFailure();
            return null;
        }
    }

    public void shutdown() {
        executor.shutdown();
    }

    public interface ProcessCallback {
        void onSuccess(File file, String mime);
        void onFailure();
    }

}

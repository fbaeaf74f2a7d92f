/*
 * Runs on the processor's executor thread. It copies an ffmpeg binary that matches the device's
 * ABI from assets into workDir, makes it executable, then runs it on the capture to produce the
 * detection file. The capture is deleted afterwards, whether or not processing succeeded. The
 * result is posted to the main looper, where the callback fires at most once and is then cleared;
 * if the thread was interrupted, nothing is posted.
 */
package com.quanovia.videocapturesdk.library.internal.processing;

import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quanovia.videocapturesdk.library.internal.constants.FfmpegConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

class FfmpegTask implements Runnable {

    private final File workDir;
    private final File captureFile;
    private final AssetManager assets;
    private FfmpegProcessor.ProcessCallback callback;
    private Handler mainHandler;

    FfmpegTask(AssetManager assets, File workDir, File captureFile,
                      FfmpegProcessor.ProcessCallback callback) {
        this.assets = assets;
        this.workDir = workDir;
        this.captureFile = captureFile;
        this.callback = callback;
        // Bound to the main looper, so the callback runs on the UI thread even though run()
        // executes on the executor thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        // Stays false unless preparation and detection both succeed.
        boolean jobSuccess = false;
        try {
            if (prepareFfmpeg()) {
                jobSuccess = runDetection(captureFile.getAbsolutePath());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the check below skips the callback.
            Thread.currentThread().interrupt();
        }
        if (!captureFile.delete()) {
            Log.e("VID_PORC_JOB", "Unable to delete file " + captureFile.getAbsolutePath());
        }

        if (!Thread.currentThread().isInterrupted()) {
            final boolean succeeded = jobSuccess;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        if (succeeded) {
                            callback.onSuccess(
                                    new File(workDir, FfmpegConstants.DETECTION_FILE_NAME),
                                    FfmpegConstants.MOV_MIME_TYPE);
                        } else {
                            callback.onFailure();
                        }
                        // Clearing the field drops the reference after the single delivery.
                        callback = null;
                    }
                }
            });
        } else {
            callback = null;
        }
    }

    /**
     * Extraction, then chmod 744 (owner can read, write and execute; others can read) through the
     * system chmod binary, then a canExecute check, because chmod can exit 0 without the file
     * becoming executable.
     */
    private boolean prepareFfmpeg() throws InterruptedException {
        if (!extractFfmpeg()) {
            return false;
        }
        if (!runCommand(File.separator + "system" + File.separator + "bin"
                + File.separator + "chmod 744 " + new File(workDir, FfmpegConstants.FFMPEG_TEMP_PREFIX).getAbsolutePath())) {

            Log.e("VID_PORC_JOB", "chmod failed");
            return false;
        }

        final File ffmpegBinary = new File(workDir, FfmpegConstants.FFMPEG_TEMP_PREFIX);
        if (!ffmpegBinary.canExecute()) {
            Log.e("VID_PORC_JOB", "chmod failed");
            return false;
        }
        return true;
    }

    private boolean extractFfmpeg() {
        // Deletes every name in FFMPEG_BINARY_NAMES before the existence check, so whether a
        // binary is reused depends on that list.
        deleteTempFiles();
        final File ffmpegBinary = new File(workDir, FfmpegConstants.FFMPEG_TEMP_PREFIX);
        // An existing non-empty binary is reused even when it is not executable, because
        // prepareFfmpeg runs chmod next anyway.
        if (ffmpegBinary.exists() && ffmpegBinary.length() > 0) {
            Log.i("VID_PORC_JOB", "FFMPEG already exists");
            if (!ffmpegBinary.canExecute()) {
                Log.i("VID_PORC_JOB", "FFMPEG exists, but isn't executable!");
            }
            return true;
        }
        String asset = pickAssetName();
        if (asset == null) {
            return false;
        }
        // The copy takes the binary's name only once it is whole, so a copy that fails midway is
        // never reused as the binary.
        final File partialBinary = new File(workDir, FfmpegConstants.FFMPEG_TEMP_PREFIX + ".part");
        try {
            final InputStream ffmpegData = assets.open(asset);
            final OutputStream ffmpegFile = new FileOutputStream(partialBinary);
            copyStream(ffmpegData, ffmpegFile);
            ffmpegData.close();
            ffmpegFile.flush();
            ffmpegFile.close();
        } catch (IOException e) {
            Log.e("VID_PORC_JOB", "Failed to copy asset file: " + FfmpegConstants.FFMPEG_TEMP_PREFIX, e);
            return false;
        }
        // A failed rename returns false and leaves the .part file to be overwritten on the next
        // attempt.
        return partialBinary.renameTo(ffmpegBinary);
    }

    /**
     * exec(String) splits the command on whitespace, so no path or argument may contain spaces.
     * Success means stderr, then stdout, are read to the end and the process exits with 0.
     */
    private boolean runCommand(String command) throws InterruptedException {
        try {

            final Process process = Runtime.getRuntime().exec(command);
            final BufferedReader buffReader =
                    new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while (buffReader.readLine() != null) {
            }
            final BufferedReader buffReader2 =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (buffReader2.readLine() != null) {
            }
            buffReader.close();
            buffReader2.close();
            process.getOutputStream().close();
            return process.waitFor() == 0;
        } catch (InterruptedException e) {
            // The interrupt is rethrown so run() can restore the flag, while any other failure
            // just returns false.
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean runDetection(String file) throws InterruptedException {
        File tempFile = new File(workDir, FfmpegConstants.DETECTION_FILE_NAME);
        // A leftover output from an earlier job is deleted first, so it cannot count as success.
        // The job succeeds only on exit 0 with a new non-empty output file.
        deleteFile(tempFile);
        return runCommand(new File(workDir, FfmpegConstants.FFMPEG_TEMP_PREFIX).getAbsolutePath()
                + FfmpegConstants.FFMPEG_INPUT_FLAG + file
                + FfmpegConstants.FFMPEG_FILTER_ARGS + tempFile.getAbsolutePath())
                && tempFile.exists()
                && tempFile.length() > 0;
    }

    private String pickAssetName() {
        // Before API 21 only the two legacy ABI fields are checked; from API 21, SUPPORTED_ABIS is
        // walked in preference order and the first ABI with an asset wins.
        String[] abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        }
        Log.i("VID_PORC_JOB", "CPU supported Abis: " + Arrays.toString(abis)
                + ", SDK: " + Build.VERSION.SDK_INT);
        for (String abi: abis) {
            final String asset = assetForAbi(abi);
            if (asset != null) {
                Log.i("VID_PORC_JOB", "Src file found for supported ABI: " + abi
                        + " file: " + asset);
                return asset;
            }
        }
        Log.e("VID_PORC_JOB", "No asset for CPU: " + Arrays.toString(abis)
                + ", SDK: " + Build.VERSION.SDK_INT);
        return null;
    }

    private String assetForAbi(String abi) {
        // Substring matches: "arm64-v8a" maps to the arm asset, "x86_64" contains "x86" and maps
        // to the x86 asset, and plain "armeabi" maps to null, so the search moves on.
        if (abi.contains("armeabi-v7") || abi.contains("arm64-v8a")) {
            return "ffmpeg-arm";
        } else if (abi.contains("x86")) {
            return "ffmpeg-x86";
        } else {
            return null;
        }
    }

    private void copyStream(InputStream from, OutputStream to) throws IOException {
        // Copies in 1 KB chunks until read() returns -1, writing only the bytes actually read on
        // each pass.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = from.read(buffer)) != -1) {
            to.write(buffer, 0, length);
        }
    }

    private void deleteTempFiles() {
        for (String file : FfmpegConstants.FFMPEG_BINARY_NAMES) {
            deleteFile(new File(workDir, file));
        }
    }

    private void deleteFile(File file) {
        // A missing file is a no-op, and a failed delete is only logged.
        if (file.exists() && !file.delete()) {
            Log.e("VID_PORC_JOB", "Unable to delete file " + file.getAbsolutePath());
        }
    }
}

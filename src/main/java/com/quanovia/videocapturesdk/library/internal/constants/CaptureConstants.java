/*
 * Gathers fixed capture settings: sizes, durations, timeouts, a timestamp pattern, the audio
 * bitrate and the video MIME type.
 */
package com.quanovia.videocapturesdk.library.internal.constants;

public final class CaptureConstants {

    /**
     * Private and throwing, so no instance can be made, not even through reflection.
     */
    private CaptureConstants() {
        throw new AssertionError();
    }

    public static final int IMAGE_MAX_SIZE = 1600;

    public static final long MIN_DURATION_SECONDS = 30L;

    public static final int CAPTURE_TIMEOUT_MS = 3000;

    public static final String DATE_PATTERN = "yyyyMMdd_HHmmss";

    public static final int AUDIO_BITRATE_KBPS = 128;

    public static final long MIN_CAPTURE_MS = 3000L;

    public static final int MAX_WIDTH = 1920;

    public static final int MAX_HEIGHT = 1080;

    public static final String VIDEO_MIME_TYPE = "video/mp4";

    public static final String EMPTY_STRING = "";

    public static final boolean DEBUG_ENABLED = false;
}

/*
 * Holds the ffmpeg command fragments, binary names, output file name and time limits for
 * conversion.
 */
package com.quanovia.videocapturesdk.library.internal.constants;

/**
 * Values for ffmpeg-related methods.
 */
public final class FfmpegConstants {

    private FfmpegConstants() {
        throw new AssertionError();
    }

    public static final String MOV_MIME_TYPE = "video/mov";

    public static final String DETECTION_FILE_NAME = "detection" + ".mov";

    /**
     * Rotates the video 90 degrees clockwise, scales it to 480 px wide, crops 480 by 640 from the
     * bottom, keeps 5 frames per second and drops audio; the spaces at each end let it be joined
     * to other fragments.
     */
    public static final String FFMPEG_FILTER_ARGS = " -loglevel debug -vf transpose=1:portrait,scale=480:-1,crop=480:640:0:in_h-640,fps=fps=5 -an -vsync 0  ";

    public static final String FFMPEG_INPUT_FLAG = " -i ";

    public static final String[] FFMPEG_BINARY_NAMES = { "ffmpeg", "ffmpeg-5.0" };

    public static final String FFMPEG_TEMP_PREFIX = "ffmpeg-" + "5f63ab70";

    public static final long CONVERT_TIMEOUT_MS = 30000L;

    public static final long CONVERT_MIN_MS = 3000L;
}

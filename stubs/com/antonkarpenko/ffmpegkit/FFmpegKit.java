// Working replacement for FFmpegKit (not served): runs Debian's ffmpeg / ffprobe with the same
// arguments. Only the members the project calls.
package com.antonkarpenko.ffmpegkit;

public class FFmpegKit {
    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession("ffmpeg", arguments);
        session.run();
        return session;
    }

    /** Runs on its own thread, then calls the callback. */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession("ffmpeg", arguments);
        new Thread(() -> {
            session.run();
            completeCallback.apply(session);
        }).start();
        return session;
    }
}

// Working replacement for FFmpegKit (not served): runs Debian's ffmpeg / ffprobe with the same
// arguments. Only the members the project calls.
package com.antonkarpenko.ffmpegkit;

public class FFprobeKit {
    public static FFprobeSession executeWithArguments(String[] arguments) {
        FFprobeSession session = new FFprobeSession(arguments);
        session.run();
        return session;
    }
}

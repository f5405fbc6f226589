// Working replacement for FFmpegKit (not served): runs Debian's ffmpeg / ffprobe with the same
// arguments. Only the members the project calls.
package com.antonkarpenko.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}

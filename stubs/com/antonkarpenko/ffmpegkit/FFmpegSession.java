// Working replacement for FFmpegKit (not served): runs Debian's ffmpeg / ffprobe with the same
// arguments. Only the members the project calls.
package com.antonkarpenko.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One run of the program: its output, and its exit status as the return code. */
public class FFmpegSession {
    private final List<String> command = new ArrayList<>();
    private Process process = null;
    private boolean cancelled = false;
    private ReturnCode returnCode = null;
    private String output = "";

    FFmpegSession(String program, String[] arguments) {
        command.add(program);
        command.addAll(Arrays.asList(arguments));
    }

    void run() {
        int status;
        try {
            synchronized (this) {
                if (cancelled) {
                    returnCode = new ReturnCode(ReturnCode.CANCEL);
                    return;
                }
                process = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(bytes);
            }
            status = process.waitFor();
            output = bytes.toString();
        } catch (IOException | InterruptedException e) {
            output = e.toString();
            status = 1;
        }
        synchronized (this) {
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : status);
        }
    }

    public synchronized ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }
}

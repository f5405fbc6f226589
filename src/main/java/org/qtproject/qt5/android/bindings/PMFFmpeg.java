/*
 * Runs FFmpeg and FFprobe commands for a native caller. Each command string becomes an argument
 * array by splitting it on single spaces. Synchronous runs report success as a boolean, and probe
 * returns FFprobe's output text. Asynchronous runs report completion later through the two static
 * native callbacks, each carrying the stored native pointer. initialize has to be called before
 * executeAsync, or the callbacks receive 0. _session holds the running async session until its
 * completion callback clears it, and cancelAsync reads it.
 */
package org.qtproject.qt5.android.bindings;

import android.util.Log;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegSession;
import com.antonkarpenko.ffmpegkit.FFmpegSessionCompleteCallback;
import com.antonkarpenko.ffmpegkit.FFprobeKit;
import com.antonkarpenko.ffmpegkit.FFprobeSession;
import com.antonkarpenko.ffmpegkit.ReturnCode;

public class PMFFmpeg {
    private static final String TAG = "PMFFmpeg";
    /**
     * Opaque native handle, only logged and passed back to commandSucceeded/commandFailed; 0 until
     * initialize is called.
     */
    private long _cppClassPointer;
    private FFmpegSession _session;

    public PMFFmpeg() {
        _cppClassPointer = 0;
        _session = null;
    }

    public void initialize(long cppClassPointer) {
        _cppClassPointer = cppClassPointer;
        Log.i(TAG, String.format("Cpp class pointer 1 rc=%d.", _cppClassPointer));
    }

    public boolean execute(String command) {
        // Splitting on one space turns "-i in.mp4 out.gif" into ["-i","in.mp4","out.gif"]. Two
        // spaces in a row yield an empty argument, and no quoting is honoured.
        FFmpegSession session = FFmpegKit.executeWithArguments(command.split(" "));
        ReturnCode returnCode = session.getReturnCode();
        if (returnCode.isValueSuccess()) {
            return true;
        }
        return false;
    }

    public void executeAsync(String command) {
        String[] arguments = command.split(" ");
        Log.i(TAG, String.format("Cpp class pointer 2 rc=%d.", _cppClassPointer));
        _session = FFmpegKit.executeWithArgumentsAsync(arguments, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                // Cleared before reporting, so a cancelAsync after completion finds null and does
                // nothing.
                PMFFmpeg.this._session = null;
                ReturnCode returnCode = session.getReturnCode();
                if (returnCode.isValueSuccess()) {
                    Log.i(TAG, "Async command execution succeeded successfully.");
                    // _cppClassPointer is read when the callback runs, not when the command
                    // started, so a later initialize changes which native object is told.
                    commandSucceeded(_cppClassPointer);
                } else if (returnCode.isValueCancel()) {
                    Log.i(TAG, "Async command execution cancelled by user.");
                    commandFailed(_cppClassPointer);
                } else {
                    Log.i(TAG, String.format("Async command execution failed with rc=%d.", returnCode.getValue()));
                    commandFailed(_cppClassPointer);
                }
            }
        });
    }

    public void cancelAsync() {
        // Copied to a local so the completion callback clearing _session between the null check
        // and cancel() cannot cause a NullPointerException.
        FFmpegSession session = _session;
        if (session != null) {
            session.cancel();
        }
    }

    public String probe(String command) {
        // Any non-success return code yields "", so callers cannot tell a failed probe from one
        // with empty output.
        String output = "";
        FFprobeSession session = FFprobeKit.executeWithArguments(command.split(" "));
        ReturnCode returnCode = session.getReturnCode();
        if (returnCode.isValueSuccess()) {
            output = session.getOutput();
        }

        return output;
    }

    private static native void commandSucceeded(long cppClassPointer);
    private static native void commandFailed(long cppClassPointer);
}

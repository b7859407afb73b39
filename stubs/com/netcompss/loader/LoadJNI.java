// Stand-in for ffmpeg4android's LoadJNI: instead of the bundled native ffmpeg it runs the
// system's ffmpeg binary with the same arguments, in workFolder, and waits for it. ffmpeg's
// output goes to workFolder/vk.log as it runs.
package com.netcompss.loader;

import android.content.Context;
import android.util.Log;

import com.netcompss.ffmpeg4android.CommandValidationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadJNI {
    private static final String TAG = "LoadJNI";
    /** The binary run for a command whose first argument is "ffmpeg". */
    public static final String FFMPEG_BINARY = "ffmpeg";
    public static final String LOG_FILE_NAME = "vk.log";

    private volatile int lastExitCode = -1;

    /**
     * Runs args (args[0] is "ffmpeg") and waits for it to end. Interrupting the calling thread
     * stops ffmpeg. A run that fails is logged; the exit code is kept in getLastExitCode().
     */
    public void run(String[] args, String workFolder, Context ctx) throws CommandValidationException {
        if (args == null || args.length < 2) {
            throw new CommandValidationException("empty ffmpeg command");
        }
        for (String a : args) {
            if (a == null) {
                throw new CommandValidationException("null argument in " + Arrays.toString(args));
            }
        }
        if (!"ffmpeg".equals(args[0]) && !args[0].endsWith("/ffmpeg")) {
            throw new CommandValidationException("not an ffmpeg command: " + args[0]);
        }
        File dir = new File(workFolder == null || workFolder.isEmpty() ? "." : workFolder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new CommandValidationException("work folder cannot be made: " + dir);
        }
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.set(0, FFMPEG_BINARY);
        File log = new File(dir, LOG_FILE_NAME);
        ProcessBuilder pb = new ProcessBuilder(command)
                .directory(dir)
                .redirectErrorStream(true)
                .redirectOutput(log)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Log.i(TAG, "run " + command);
        lastExitCode = -1;
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            throw new CommandValidationException("cannot start ffmpeg: " + e.getMessage());
        }
        try {
            lastExitCode = p.waitFor();
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
            Log.w(TAG, "ffmpeg interrupted, stopped");
            return;
        }
        if (lastExitCode != 0) {
            Log.w(TAG, "ffmpeg exited with " + lastExitCode + ", see " + log);
        } else {
            Log.i(TAG, "ffmpeg done");
        }
    }

    /** ffmpeg's exit code from the last run, -1 when it did not finish. */
    public int getLastExitCode() {
        return lastExitCode;
    }
}

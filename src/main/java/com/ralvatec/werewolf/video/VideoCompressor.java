/*
 * Runs an ffmpeg compression of one video off the main thread and reports progress, success or
 * failure to a listener through a main-looper Handler. compress hands the work to a new worker
 * thread. compressNow checks the inputs, prepares the destination, builds the ffmpeg argument list
 * and starts a watcher thread. The watcher polls ffmpeg's -progress file and turns out_time, set
 * against the source's length, into a percent. The worker and the watcher share a one-element done
 * flag that serves as both lock and wait monitor, so the watcher stops as soon as ffmpeg returns.
 * Success is then judged from the output file itself: its MP4 header length, or ffmpeg's final
 * progress=end.
 */
package com.ralvatec.werewolf.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netcompss.loader.LoadJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Compresses a video with ffmpeg (ffmpeg4android's LoadJNI) on a worker thread, with the same
 * settings as MainActivity.pyqVideoCompress: the given size, 25 fps MPEG-4 video at 1800 kbit/s,
 * stereo audio at 48 kbit/s and 22050 Hz. Progress comes from ffmpeg's "-progress" report set
 * against the source's length. The listener is called on the main thread.
 */
public class VideoCompressor {

    private static final String TAG = "VideoCompressor";
    /**
     * How long the watcher waits between reads of the progress file; a notifyAll on done cuts the
     * wait short.
     */
    private static final long POLL_MS = 250;

    /**
     * Only the static methods are used; no instance is ever made.
     */
    private VideoCompressor() {
    }

    /**
     * @param context    any context of the app
     * @param srcPath    the source video: a file path or a file:// URI
     * @param listener   told of progress (0..100), then of success or failure
     * @param destPath   where the compressed MP4 is written (its folder is made if missing)
     * @param resolution the output size, "WIDTHxHEIGHT"
     */
    public static void compress(final Context context, final String srcPath, final VideoCompressListener listener,
                                final String destPath, final String resolution) {
        // The application context is kept rather than the caller's, so the worker thread, which
        // may outlive an activity, does not hold it; the given context is used only when none is
        // returned.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Every listener call is posted through this handler, so callbacks run on the main thread
        // in the order they were posted.
        final Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                compressNow(appContext, srcPath, listener, destPath, resolution, main);
            }
        }, "VideoCompressor");
        // compress returns at once; results arrive only through the listener.
        worker.start();
    }

    private static void compressNow(Context context, String srcPath, final VideoCompressListener listener,
                            final String destPath, final String resolution, Handler main) {
        // A file: URI is reduced to its path; a plain path passes through unchanged.
        String src = toPath(srcPath);
        // Input checks fail early and return before any file is touched or ffmpeg runs; the
        // listener still gets onFail on the main thread.
        if (src == null || !new File(src).isFile()) {
            fail(main, listener, "source not found: " + srcPath);
            return;
        }
        if (destPath == null || destPath.length() == 0) {
            fail(main, listener, "no destination");
            return;
        }
        // Only digits, 'x', digits passes, e.g. 640x360; 640X360 or a value with spaces is
        // refused.
        if (resolution == null || !resolution.matches("\\d+x\\d+")) {
            fail(main, listener, "bad resolution: " + resolution);
            return;
        }
        final File dest = new File(destPath);
        // The absolute form comes first so a bare name like out.mp4 still has a parent folder to
        // create.
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An old output is removed so the completeness check below cannot pass on a previous run's
        // file.
        if (dest.exists()) {
            dest.delete();
        }
        File workFolder = context.getFilesDir();
        workFolder.mkdirs();
        // System.nanoTime in the name gives each run its own progress file in practice.
        final File progressFile = new File(workFolder, "compress_progress_" + System.nanoTime() + ".txt");
        // Read before ffmpeg starts; 0 means unknown, and then the watcher never reports above 0.
        final long durationUs = durationUs(context, src);

        // -progress makes ffmpeg append key=value blocks (out_time_us, progress=continue or end)
        // to progressFile; the output path must come last.
        String[] command = {
                "ffmpeg", "-y",
                "-progress", progressFile.getAbsolutePath(),
                "-i", src,
                "-strict", "experimental",
                "-s", resolution,
                "-r", "25",
                "-vcodec", "mpeg4",
                "-b", "1800k",
                "-ab", "48000",
                "-ac", "2", "-ar", "22050", dest.getAbsolutePath()
        };

        // 0 is posted first, so the listener sees a start even when the length is unknown.
        progress(main, listener, 0);
        // A one-element array lets the anonymous watcher read a flag that the finally block sets;
        // the array is also the lock and the monitor for wait and notifyAll.
        final boolean[] done = {false};
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                int last = 0;
                while (true) {
                    // done is checked before and after the wait, both under the lock, so a
                    // notifyAll from the finally block ends the loop without one more file read.
                    synchronized (done) {
                        if (done[0]) {
                            return;
                        }
                        try {
                            // wait releases the lock and returns after POLL_MS or on notifyAll,
                            // whichever comes first.
                            done.wait(POLL_MS);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (done[0]) {
                            return;
                        }
                    }
                    // The file is read outside the lock, so the worker's finally block never waits
                    // on file I/O.
                    int percent = readPercent(progressFile, durationUs);
                    // Only rises are posted, so reads of 12, 12, 30 post 12 and then 30, and a
                    // lower read is never passed on.
                    if (percent > last) {
                        last = percent;
                        progress(main, listener, percent);
                    }
                }
            }
        }, "VideoCompressor-progress");
        watcher.start();

        String error = null;
        try {
            // Blocks this worker thread until ffmpeg returns or throws; the work folder's path and
            // the context are passed along with the arguments.
            new LoadJNI().run(command, workFolder.getAbsolutePath(), context);
        } catch (Throwable e) {
            Log.e(TAG, "ffmpeg failed", e);
            error = String.valueOf(e.getMessage());
        } finally {
            // Runs whether ffmpeg succeeded or not, so the watcher is stopped before the result is
            // judged.
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
            try {
                // Waits at most 2 seconds for the watcher, so a slow progress read cannot hold up
                // the result indefinitely.
                watcher.join(2000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed.
                Thread.currentThread().interrupt();
            }
        }
        // Read before the progress file is deleted on the next line.
        boolean ended = progressEnded(progressFile);
        progressFile.delete();
        // An MP4 gets its header (moov) when ffmpeg closes it, so a readable length means a whole
        // file; for other containers ffmpeg's own "progress=end" has to do.
        boolean complete = dest.isFile() && dest.length() > 0
                && (mp4DurationUs(dest.getAbsolutePath()) > 0 || (error == null && ended));
        // E.g. an MP4 whose mvhd gives a length counts as complete even if ffmpeg threw; another
        // container counts only with no error and progress=end.
        if (complete) {
            // The size is read here on the worker, so the posted callback reports the length at
            // completion.
            final long size = dest.length();
            // 100 is posted only here, because readPercent caps running progress at 99.
            progress(main, listener, 100);
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(dest.getAbsolutePath(), resolution, size);
                }
            });
        } else {
            // A partial output is deleted before onFail, so a failed run leaves no file at
            // destPath.
            if (dest.exists()) {
                dest.delete();
            }
            // The thrown message wins; without one, the generic text is used.
            fail(main, listener, error != null ? error : "ffmpeg wrote no output");
        }
    }

    private static void progress(Handler main, final VideoCompressListener listener, final int percent) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percent);
            }
        });
    }

    private static void fail(Handler main, final VideoCompressListener listener, final String message) {
        Log.w(TAG, "compress failed: " + message);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(message);
            }
        });
    }

    /**
     * Only a "file:" prefix is treated as a URI; null stays null, which the caller reports as
     * source not found.
     */
    private static String toPath(String srcPath) {
        if (srcPath == null) {
            return null;
        }
        if (srcPath.startsWith("file:")) {
            return Uri.parse(srcPath).getPath();
        }
        return srcPath;
    }

    /**
     * Percent done from ffmpeg's progress report (its last out_time_us, in microseconds), 0 to 99
     * while running; 0 when the source's length is unknown.
     */
    private static int readPercent(File progressFile, long durationUs) {
        // Without a known length no percent can be formed; before ffmpeg creates the file the
        // result is also 0.
        if (durationUs <= 0 || !progressFile.isFile()) {
            return 0;
        }
        // The whole file is scanned and the last value that parses is kept, because ffmpeg appends
        // a new block for each report.
        long outUs = -1;
        try (BufferedReader reader = new BufferedReader(new FileReader(progressFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // out_time_ms is in microseconds as well; older builds write only that one
                if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                    try {
                        // Takes the text after the first '='.
                        outUs = Long.parseLong(line.substring(line.indexOf('=') + 1).trim());
                    } catch (NumberFormatException e) {
                        // "N/A" before the first frame
                    }
                }
            }
        } catch (IOException e) {
            return 0;
        }
        // outUs stays -1 when no line parsed and is 0 at the very start; both give 0.
        if (outUs <= 0) {
            return 0;
        }
        // E.g. 15,000,000 µs out of 60,000,000 gives 25; running past the source's length is held
        // at 99.
        return (int) Math.max(0, Math.min(99, outUs * 100 / durationUs));
    }

    private static boolean progressEnded(File progressFile) {
        if (!progressFile.isFile()) {
            return false;
        }
        // The last progress= value wins: ffmpeg writes continue in each block and end only in its
        // final one.
        String lastState = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(progressFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("progress=")) {
                    lastState = line.substring("progress=".length()).trim();
                }
            }
        } catch (IOException e) {
            return false;
        }
        // A missing, unreadable or cut-off file gives false.
        return "end".equals(lastState);
    }

    /** The source's length in microseconds, or 0 when unknown. */
    private static long durationUs(Context context, String path) {
        // The platform retriever is tried first; its duration metadata is in milliseconds, hence
        // the × 1000.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing or zero value falls through to the header read below; a non-numeric one
            // throws and is caught by the Throwable handler.
            if (ms != null && Long.parseLong(ms) > 0) {
                return Long.parseLong(ms) * 1000;
            }
        } catch (Throwable e) {
            // fall back to the file's own header
        } finally {
            try {
                // Released in finally, including after a failed setDataSource.
                retriever.release();
            } catch (Throwable e) {
                // nothing to release
            }
        }
        // Also 0 for files without an MP4 header, which keeps progress at 0.
        return mp4DurationUs(path);
    }

    /**
     * Reads the length from an MP4/3GP/MOV header (moov/mvhd: time scale and duration); 0 when
     * the file has none.
     */
    private static long mp4DurationUs(String path) {
        // Walks boxes in order: each starts with a 4-byte big-endian size and a 4-byte type.
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long end = file.length();
            long pos = 0;
            while (pos + 8 <= end) {
                file.seek(pos);
                // The size is read as unsigned 32-bit; 1 means a 64-bit size follows the type, and
                // 0 means the box runs to the end.
                long size = file.readInt() & 0xffffffffL;
                String type = readType(file);
                long header = 8;
                if (size == 1) {
                    size = file.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                // A size smaller than its own header would never move pos forward and would loop
                // forever, so it ends the search.
                if (size < header) {
                    return 0;
                }
                // moov is entered instead of skipped: end shrinks to moov's end and pos moves past
                // its header, so the next box read is moov's first child.
                if (type.equals("moov")) {
                    // step into moov's children
                    end = Math.min(end, pos + size);
                    pos += header;
                    continue;
                }
                // mvhd body: a version byte and 3 flag bytes, then creation and modification times
                // (8 bytes each in version 1, 4 otherwise), then the time scale and the duration.
                if (type.equals("mvhd")) {
                    int version = file.readUnsignedByte();
                    file.skipBytes(3);
                    long timescale;
                    long duration;
                    if (version == 1) {
                        file.skipBytes(16);
                        timescale = file.readInt() & 0xffffffffL;
                        duration = file.readLong();
                    } else {
                        file.skipBytes(8);
                        timescale = file.readInt() & 0xffffffffL;
                        duration = file.readInt() & 0xffffffffL;
                    }
                    if (timescale <= 0 || duration <= 0) {
                        return 0;
                    }
                    // Converted to microseconds, e.g. a duration of 90,000 at a time scale of
                    // 1,000 gives 90,000,000.
                    return duration * 1000000L / timescale;
                }
                // Any other box is skipped whole.
                pos += size;
            }
        } catch (IOException e) {
            // not readable as MP4
        }
        // 0 when no mvhd is found, the file ends early or a read fails.
        return 0;
    }

    private static String readType(RandomAccessFile file) throws IOException {
        byte[] type = new byte[4];
        file.readFully(type);
        // ISO-8859-1 maps each byte to one char, so four-byte box codes compare as plain strings.
        return new String(type, "ISO-8859-1");
    }
}

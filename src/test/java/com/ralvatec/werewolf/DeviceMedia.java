package com.ralvatec.werewolf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The device's media store and media framework for the host: the pictures and videos on the device
 * (what a picker lists), and a video's or a sound's duration, bit rate and first frame, read from the
 * file with Debian's ffprobe and ffmpeg as the device's decoders would; it also plays VideoViews.
 */
public class DeviceMedia extends ContentProvider {
    private static final List<File> files = new ArrayList<>();
    private static final Map<String, Long> recordings = new HashMap<>();
    /** The device's player of each VideoView: {its video, the clock when last looked at}. */
    private static final Map<VideoView, Object[]> players = new WeakHashMap<>();

    static void install() {
        files.clear();
        recordings.clear();
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(source), 0));
    }

    static void add(File file) {
        files.add(0, file);
        describe(file);
    }

    /** Hands the media framework a video's or a sound's duration, bit rate and first frame. */
    static void describe(File file) {
        String name = file.getName().toLowerCase();
        if (!name.endsWith(".mp4") && !name.endsWith(".mp3")) {
            return;
        }
        String path = file.getAbsolutePath();
        String[] info = run("ffprobe", "-v", "quiet", "-show_entries", "format=duration,bit_rate",
                "-of", "default=nw=1:nk=1", path).trim().split("\\s+");
        String duration = info.length > 0 && !info[0].isEmpty() ? String.valueOf((long) (Double.parseDouble(info[0]) * 1000)) : "0";
        String bitRate = info.length > 1 ? info[1] : "0";
        Bitmap frame = null;
        if (name.endsWith(".mp4")) {
            File jpg = new File(file.getParentFile(), "." + file.getName() + ".jpg");
            run("ffmpeg", "-y", "-v", "error", "-i", path, "-frames:v", "1", jpg.getAbsolutePath());
            frame = BitmapFactory.decodeFile(jpg.getAbsolutePath());
            jpg.delete();
        }
        for (String source : new String[]{path, "file://" + path, Uri.fromFile(file).toString()}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, bitRate);
            if (frame != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + frame.getWidth());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + frame.getHeight());
                ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
                // getFrameAtTime() without a time asks Robolectric's retriever for the frame at 1 us.
                ShadowMediaMetadataRetriever.addFrame(source, 1, frame);
            }
        }
    }

    /**
     * Describes the sounds the app records itself (MP3s under dir, each time one has grown), so the
     * media framework reads their bit rate and length from the file as the device would.
     */
    static void describeRecordings(File dir) {
        File[] list = dir.listFiles();
        for (File f : list == null ? new File[0] : list) {
            if (f.isDirectory()) {
                describeRecordings(f);
            } else if (f.getName().endsWith(".mp3") && f.length() > 0
                    && !Long.valueOf(f.length()).equals(recordings.put(f.getPath(), f.length()))) {
                describe(f);
            }
        }
    }

    /**
     * Plays the VideoViews under root as the device's player would: a view given a video is
     * prepared with the file's length (its onPrepared listener runs); while started, its position
     * follows the clock, and at the end it stops, goes back to the start and its onCompletion
     * listener runs.
     */
    static void playVideos(View root) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                playVideos(((ViewGroup) root).getChildAt(i));
            }
        }
        if (!(root instanceof VideoView)) {
            return;
        }
        VideoView view = (VideoView) root;
        ShadowVideoView video = Shadows.shadowOf(view);
        String source = video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
        if (source == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        Object[] player = players.put(view, new Object[]{source, now});
        if (player == null || !source.equals(player[0])) {
            video.setDuration(durationOf(source));
            if (video.getOnPreparedListener() != null) {
                video.getOnPreparedListener().onPrepared(mediaPlayer(source));
            }
        } else if (video.getCurrentVideoState() == ShadowVideoView.START) {
            int position = (int) Math.min(view.getDuration(), view.getCurrentPosition() + now - (long) player[1]);
            view.seekTo(position);
            if (position >= view.getDuration()) {
                view.stopPlayback();
                view.seekTo(0);
                if (video.getOnCompletionListener() != null) {
                    video.getOnCompletionListener().onCompletion(mediaPlayer(source));
                }
            }
        }
    }

    /** A player prepared on the video, as the one a VideoView hands its listeners. */
    private static MediaPlayer mediaPlayer(String source) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(source);
            mp.prepare();
        } catch (Exception e) {
            // an unreadable source: the listener gets the idle player
        }
        return mp;
    }

    private static int durationOf(DataSource source) {
        // DataSource keeps the path or URI it was made from in this field (its toString is Object's).
        return durationOf((String) ReflectionHelpers.getField(source, "dataSource"));
    }

    private static int durationOf(String s) {
        String path = s.startsWith("file://") ? Uri.parse(s).getPath() : s;
        if (!new File(path).isFile()) {
            return 1000;
        }
        String out = run("ffprobe", "-v", "quiet", "-show_entries", "format=duration", "-of", "default=nw=1:nk=1", path).trim();
        return out.isEmpty() ? 1000 : (int) (Double.parseDouble(out) * 1000);
    }

    static String run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            return out;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        boolean video = uri.getPath().contains("video");
        MatrixCursor c = new MatrixCursor(projection);
        long id = files.size();
        for (File f : files) {
            id--;
            if (f.getName().toLowerCase().endsWith(".mp4") != video) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = id; break;
                    case MediaStore.MediaColumns.DATA: row[i] = f.getAbsolutePath(); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = f.getName(); break;
                    case MediaStore.MediaColumns.DATE_ADDED: row[i] = id; break;
                    case MediaStore.MediaColumns.SIZE: row[i] = f.length(); break;
                    default: row[i] = null;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

// Stand-in for the dmcbig media picker's PickerActivity. There is no picking screen: it lists the
// device's media through MediaStore (pictures, or pictures and videos), takes the newest ones up
// to "max_select_count" whose total size stays within "max_select_size", and returns them as
// "select_result" with result code 19901026; with nothing to pick that list is empty.
package com.dmcbig.mediapicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.dmcbig.mediapicker.entity.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PickerActivity extends Activity {
    private static final String TAG = "PickerActivity";

    public static final String SELECT_MODE = "select_mode";
    public static final String MAX_SELECT_SIZE = "max_select_size";
    public static final String MAX_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_RESULT = "select_result";
    public static final int PICKER_IMAGE = 100;
    public static final int PICKER_IMAGE_VIDEO = 101;
    public static final int RESULT_CODE = 19901026;
    public static final long DEFAULT_MAX_SIZE = 188743680L;
    public static final int DEFAULT_MAX_COUNT = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        int mode = in.getIntExtra(SELECT_MODE, PICKER_IMAGE_VIDEO);
        long maxSize = in.getLongExtra(MAX_SELECT_SIZE, DEFAULT_MAX_SIZE);
        int maxCount = in.getIntExtra(MAX_SELECT_COUNT, DEFAULT_MAX_COUNT);

        List<Media> all = new ArrayList<>();
        all.addAll(query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        if (mode == PICKER_IMAGE_VIDEO) {
            all.addAll(query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        Collections.sort(all, new Comparator<Media>() {
            @Override
            public int compare(Media a, Media b) {
                return Long.compare(b.time, a.time);
            }
        });

        ArrayList<Media> selected = new ArrayList<>();
        long total = 0;
        for (Media m : all) {
            if (selected.size() >= maxCount) {
                break;
            }
            if (total + m.size > maxSize) {
                Log.i(TAG, "skipped, over the size limit: " + m);
                continue;
            }
            selected.add(m);
            total += m.size;
        }

        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_RESULT, selected);
        setResult(RESULT_CODE, result);
        finish();
    }

    /** The media behind uri that still exist on disk; null or failing queries give none. */
    private List<Media> query(Uri uri, int mediaType) {
        List<Media> list = new ArrayList<>();
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.SIZE,
        };
        ContentResolver resolver = getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(uri, projection, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (c == null) {
                return list;
            }
            int idCol = c.getColumnIndex(MediaStore.MediaColumns._ID);
            int dataCol = c.getColumnIndex(MediaStore.MediaColumns.DATA);
            int nameCol = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int dateCol = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
            int sizeCol = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
            if (dataCol < 0) {
                return list;
            }
            while (c.moveToNext()) {
                String path = c.getString(dataCol);
                if (path == null) {
                    continue;
                }
                File f = new File(path);
                if (!f.isFile()) {
                    continue;
                }
                String name = nameCol >= 0 && c.getString(nameCol) != null ? c.getString(nameCol) : f.getName();
                long time = dateCol >= 0 ? c.getLong(dateCol) : f.lastModified() / 1000;
                long size = sizeCol >= 0 ? c.getLong(sizeCol) : 0;
                if (size <= 0) {
                    size = f.length();
                }
                int id = idCol >= 0 ? c.getInt(idCol) : 0;
                list.add(new Media(path, name, time, mediaType, size, id));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "query " + uri + " failed: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
}

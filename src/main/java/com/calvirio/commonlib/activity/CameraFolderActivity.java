/*
 * Lists the files kept on the phone for one camera and keeps the list and a summary header in step
 * with what is on disk. loadFiles rebuilds the shared files list from every folder type. It drops
 * pictures that are a video's thumbnail, sorts the rest by modification time and counts photos and
 * videos for the header. Finally it notifies FileAdapter, which reads files by position. initView
 * must run before loadFiles, because loadFiles uses the adapter. After a confirmed delete,
 * loadFiles runs again so the header and the list are rebuilt together.
 */
package com.calvirio.commonlib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.FolderInfoModel;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.LocalPichModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The pictures and videos kept on the phone for one camera (camera_uid): every file of the
 * camera's folders TwsTools.getFilePath(uid, 0..3) (list snapshot, event thumbnails, photos,
 * recordings), newest first. A tap opens the file in the phone's viewer, a long tap deletes it.
 */
public class CameraFolderActivity extends BaseActivity {

    /**
     * This list is shared by loadFiles, both click listeners and FileAdapter, and a list position
     * indexes it directly.
     */
    private final List<LocalPichModel> files = new ArrayList<>();
    private FileAdapter adapter;
    /**
     * Folder paths are built from this uid even when no matching camera object exists.
     */
    private String dev_uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only local files are shown; the camera need not be connected.
        needConnect = false;
        // needConnect must be set before this call, because BaseActivity reads it inside onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_folder);
        // The camera_uid extra is required here: getExtras() is used without a null check.
        dev_uid = getIntent().getExtras().getString("camera_uid");
        setTitle(getString(R.string.layout_files));
        // initView creates the adapter that loadFiles notifies, so it must run first.
        initView();
        loadFiles();
    }

    @Override
    protected void initView() {
        super.initView();
        adapter = new FileAdapter();
        ListView list = (ListView) findViewById(R.id.listview_files);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(files.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                delete(files.get(position));
                // Returning true consumes the long tap, so no ordinary click follows it.
                return true;
            }
        });
    }

    /** Reads the four folders again and shows the summary and the list. */
    private void loadFiles() {
        // The list is cleared first so that reloading after a delete does not duplicate entries.
        files.clear();
        for (int type = TwsTools.PATH_SNAPSHOT_LIVEVIEW; type <= TwsTools.PATH_VIDEO; type++) {
            File[] list = new File(TwsTools.getFilePath(dev_uid, type)).listFiles();
            // listFiles returns null for a missing or unreadable folder; that folder is skipped,
            // and subfolders are skipped by the isFile test.
            if (list == null) {
                continue;
            }
            for (File f : list) {
                if (f.isFile()) {
                    files.add(new LocalPichModel(f.getAbsolutePath(), type));
                }
            }
        }
        // A video's thumbnail picture belongs to the video, not to the list.
        List<String> thumbs = new ArrayList<>();
        for (LocalPichModel m : files) {
            if (m.isVideo()) {
                thumbs.add(m.thumbPath);
            }
        }
        // Removing from the end keeps the indexes not yet visited unchanged. For example, removing
        // index 2 leaves indexes 0 and 1 where they were.
        for (int i = files.size() - 1; i >= 0; i--) {
            if (!files.get(i).isVideo() && thumbs.contains(files.get(i).path)) {
                files.remove(i);
            }
        }
        Collections.sort(files, new Comparator<LocalPichModel>() {
            @Override
            public int compare(LocalPichModel a, LocalPichModel b) {
                // b is compared before a, so the order is descending: a file changed at 200 sorts
                // ahead of one changed at 100, newest first.
                return Long.compare(new File(b.path).lastModified(), new File(a.path).lastModified());
            }
        });

        int photoCount = 0;
        int videoCount = 0;
        // Because the list is already sorted, the first non-video found is the newest picture, and
        // it becomes the folder thumbnail.
        String thumbPath = null;
        for (LocalPichModel m : files) {
            if (m.isVideo()) {
                videoCount++;
            } else {
                photoCount++;
                if (thumbPath == null) {
                    thumbPath = m.path;
                }
            }
        }
        // When the uid matched no known camera, the uid itself is shown as the name.
        String cameraName = camera != null ? camera.getNickName() : dev_uid;
        showFolderInfo(new FolderInfoModel(thumbPath, dev_uid, cameraName, photoCount, videoCount));
        adapter.notifyDataSetChanged();
    }

    private void showFolderInfo(FolderInfoModel info) {
        ((TextView) findViewById(R.id.txt_folder_info)).setText(getString(R.string.folder_info_counts,
                info.cameraName, info.photoCount, info.videoCount));
        ImageView img = (ImageView) findViewById(R.id.img_folder_thumb);
        // When there is no picture, or decoding fails, the default bg_video drawable is shown.
        Bitmap bmp = info.thumbPath == null ? null : decode(info.thumbPath);
        if (bmp != null) {
            img.setImageBitmap(bmp);
        } else {
            img.setImageResource(R.drawable.bg_video);
        }
        // The "no result" text shows only when no file is left.
        findViewById(R.id.txt_no_result).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** A small copy of a picture, for the list. */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 8 shrinks each side to one eighth, so a 1920x1080 picture decodes as
        // 240x135 (1/64 of the pixels).
        options.inSampleSize = 8;
        return BitmapFactory.decodeFile(path, options);
    }

    private void open(LocalPichModel model) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type follows isVideo, so the system offers a video viewer or an image viewer as
        // fitting.
        intent.setDataAndType(TwsTools.getShareUri(this, new File(model.path)), model.isVideo() ? "video/*" : "image/*");
        // This grants the receiving app read access to the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            // no viewer for the file on this phone
            TwsToast.showToast(this, e.getMessage());
        }
    }

    private void delete(final LocalPichModel model) {
        showYesNoDialog(getString(R.string.dialog_msg_delete_local_pic_confirm), "", getString(R.string.delete),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Delete button acts; Cancel leaves the files alone.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            new File(model.path).delete();
                            if (model.isVideo()) {
                                // The thumbnail is removed with its video. Otherwise the next
                                // loadFiles would no longer see it as a thumbnail and would list
                                // it as a photo.
                                new File(model.thumbPath).delete();
                            }
                            // Reloading rebuilds the list, the counts and the header picture from
                            // disk.
                            loadFiles();
                        }
                    }
                });
    }

    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because files has no stable ids of its own.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A row is built only when there is no recycled view. The ImageView must stay child 0
            // and the TextView child 1, because the binding below fetches them by index.
            if (view == null) {
                LinearLayout row = new LinearLayout(CameraFolderActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // Padding is 8dp top and bottom and 16dp at the sides; the thumbnail is 80x45dp.
                int padding = TwsTools.dip2px(CameraFolderActivity.this, 8);
                row.setPadding(padding * 2, padding, padding * 2, padding);
                ImageView img = new ImageView(CameraFolderActivity.this);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(img, new LinearLayout.LayoutParams(TwsTools.dip2px(CameraFolderActivity.this, 80),
                        TwsTools.dip2px(CameraFolderActivity.this, 45)));
                TextView name = new TextView(CameraFolderActivity.this);
                name.setPadding(padding * 2, 0, 0, 0);
                name.setTextColor(getResources().getColor(R.color.gray_21));
                // A width of 0 with weight 1 lets the name fill the space left after the
                // thumbnail.
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                view = row;
            }
            LocalPichModel model = files.get(position);
            ImageView img = (ImageView) ((LinearLayout) view).getChildAt(0);
            // The thumbnail is decoded again on every bind. When it is missing, videos show the
            // play icon and pictures show bg_video.
            Bitmap bmp = new File(model.thumbPath).exists() ? decode(model.thumbPath) : null;
            if (bmp != null) {
                img.setImageBitmap(bmp);
            } else {
                img.setImageResource(model.isVideo() ? R.drawable.playback_play : R.drawable.bg_video);
            }
            ((TextView) ((LinearLayout) view).getChildAt(1)).setText(new File(model.path).getName());
            return view;
        }
    }
}

/*
 * Shows the saved cameras in a ListView and switches between that list and the events and profile
 * fragments. cameraItems is shared with the adapter and is rebuilt in place from
 * TwsDataValue.cameraList() on resume, on the two camera broadcasts, on the sync callback, after
 * the cloud load, and when the camera tab is chosen. Row buttons come back through onButtonClick,
 * which either reconnects the camera in place or opens a screen with the camera's UID. On the
 * first run onCreate hands over to the guide and finishes before setting anything up, so adapter
 * stays null; onResume and onDestroy check adapter for that case.
 */
package com.calvirio.commonlib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.activity.AddCameraNavigationTypeActivity;
import com.calvirio.commonlib.activity.GuideActivity;
import com.calvirio.commonlib.activity.account.SyncServerDataUtils;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.DgLiveViewActivity;
import com.calvirio.commonlib.activity.hichip.Fish_LiveView_HichipActivity;
import com.calvirio.commonlib.adapter.VideoViewAdapter;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.HichipCamera;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.fragment.EventFragment;
import com.calvirio.commonlib.fragment.ProfileFragment;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.HeaderView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: the camera list, the cloud events tab and the profile tab, switched by the bar at the
 * bottom. The first run shows the guide first.
 */
public class MainActivity extends BaseAppCompatActivity implements VideoViewAdapter.OnButtonClickListener {
    private final List<Map<String, Object>> cameraItems = new ArrayList<>();
    private VideoViewAdapter adapter;
    private View tabBar;
    private Fragment eventFragment, profileFragment;

    /** 0 hides the tab bar (EventFragment's select mode), 1 shows it again. */
    public Handler navigationBarhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any value other than 0 shows the bar, not just 1.
            tabBar.setVisibility(msg.what == 0 ? View.GONE : View.VISIBLE);
        }
    };

    private final BroadcastReceiver cameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions rebuild the list; camera_init_end also reloads the account's cameras
            // from the cloud, and that load refreshes the list again when it answers.
            if ("camera_init_end".equals(intent.getAction())) loadAccountCameras();
            refreshCameraList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag defaults to false, so the guide opens whenever it has never been set.
        if (!SPUtils.getInstance().getBoolean("IS_SHOW_GUIDE", false)) {
            Intent guide = new Intent(this, GuideActivity.class);
            // The launch intent's data URI is passed on, so a link that opened the app still
            // reaches the guide.
            guide.setData(getIntent().getData());
            startActivity(guide);
            // Returning before setContentView leaves adapter null and the receiver unregistered.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        HeaderView header = findViewById(R.id.header);
        header.setTitle(getString(R.string.app_name));
        header.setRightText(getString(R.string.title_add_camera), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add flow starts from the camera's UID (printed on its label).
                final EditText uid = new EditText(MainActivity.this);
                uid.setHint(R.string.lab_device_info_uid);
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.title_add_camera).setView(uid)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The UID is trimmed; an empty field still starts the flow, with
                                // an empty string.
                                startActivity(new Intent(MainActivity.this, AddCameraNavigationTypeActivity.class)
                                        .putExtra("camera_uid", uid.getText().toString().trim()));
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });
        tabBar = findViewById(R.id.ll_tab_bar);
        findViewById(R.id.tab_camera).setSelected(true);
        // cameraItems is given by reference, so refreshCameraList changes the adapter's data by
        // clearing and refilling this same list.
        adapter = new VideoViewAdapter(this, cameraItems, R.layout.camera_main_item, new String[0], new int[0]);
        adapter.setOnButtonClickListener(this);
        ListView list = findViewById(R.id.lst_camera);
        list.setEmptyView(findViewById(R.id.txt_no_camera));
        list.setAdapter(adapter);
        IntentFilter filter = new IntentFilter("camera_init_end");
        filter.addAction("camera_refresh_one_item");
        // Registered only after adapter exists, matching the adapter check in onDestroy.
        registerReceiver(cameraReceiver, filter);
        SyncServerDataUtils.registeSyncCallBack(new SyncServerDataUtils.SyncCallBack() {
            @Override
            public void callBack() {
                // The sync callback may not come on the UI thread, and refreshCameraList touches
                // the adapter, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCameraList();
                    }
                });
            }
        });
        // The local list is shown at once; the cloud load below refreshes it again when it
        // answers.
        refreshCameraList();
        loadAccountCameras();
        // The row's message button starts a new MainActivity with this extra, which lands straight
        // on the events tab.
        if (getIntent().getBooleanExtra("event", false)) {
            doClick(findViewById(R.id.tab_event));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter is null when onCreate redirected to the guide.
        if (adapter != null) refreshCameraList();
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) unregisterReceiver(cameraReceiver);
        super.onDestroy();
    }

    /** With an account, its cameras (own and shared) come from the cloud, as login loads them. */
    private void loadAccountCameras() {
        // Without a saved account there is nothing to load from the cloud.
        if (new DatabaseManager(this).getAccount() == null) return;
        SyncServerDataUtils.getDataFromCloud(this, false, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel result) {
                // The list is rebuilt whatever the result.
                refreshCameraList();
            }
        });
    }

    /**
     * Rebuilds every row: one map per camera, holding it under "object"; 3 cameras give 3 rows. It
     * touches the adapter, so it needs the UI thread and a created adapter; every caller here runs
     * only after onCreate has created it.
     */
    void refreshCameraList() {
        cameraItems.clear();
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            Map<String, Object> item = new HashMap<>();
            item.put("object", camera);
            cameraItems.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    public void doClick(View v) {
        int id = v.getId();
        // The camera tab shows the list and hides the fragment container; any other id does the
        // reverse.
        findViewById(R.id.ll_camera_list).setVisibility(id == R.id.tab_camera ? View.VISIBLE : View.GONE);
        findViewById(R.id.fl_tab_content).setVisibility(id == R.id.tab_camera ? View.GONE : View.VISIBLE);
        for (int tab : new int[]{R.id.tab_camera, R.id.tab_event, R.id.tab_profile}) {
            findViewById(tab).setSelected(tab == id);
        }
        if (id == R.id.tab_event) {
            // Each fragment is created on first use and reused afterwards; commitNow swaps it in
            // right away.
            if (eventFragment == null) eventFragment = new EventFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_tab_content, eventFragment).commitNow();
        } else if (id == R.id.tab_profile) {
            if (profileFragment == null) profileFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_tab_content, profileFragment).commitNow();
        } else {
            refreshCameraList();
        }
    }

    @Override
    public void onButtonClick(int id, IMyCamera camera) {
        // Every screen opened from a row receives the camera's UID.
        Intent intent = new Intent();
        intent.putExtra("camera_uid", camera.getUid());
        // Reconnect and wake-up open nothing; the list is refreshed so the row shows the new
        // connection state.
        if (id == R.id.btn_reconnect || id == R.id.btn_wakeup) {
            camera.connect();
            refreshCameraList();
            return;
        } else if (id == R.id.btn_item_setting || id == R.id.btn_modifyPassword) {
            intent.setClass(this, DeviceSetting_DgActivity.class);
        } else if (id == R.id.btn_item_msg) {
            // The events tab of this camera alone, with a back button (EventFragment reads both extras).
            intent.putExtra("event", true);
            intent.setClass(this, MainActivity.class);
        } else if (camera instanceof HichipCamera) {
            intent.setClass(this, Fish_LiveView_HichipActivity.class);
        } else if (camera instanceof DgCamera) {
            intent.setClass(this, DgLiveViewActivity.class);
        } else {
            intent.setClass(this, DeviceSetting_DgActivity.class);
        }
        startActivity(intent);
    }
}

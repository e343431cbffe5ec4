/*
 * Asks the camera for its Wi-Fi scan when the screen opens and whenever the header's refresh is
 * tapped. It fills ssids and encTypes from each 833 reply and shows the names in the list. Tapping
 * a row opens a password dialog; confirming sends the set command for the camera's P2P type, with
 * that row's SSID and encryption type. ssids and encTypes are parallel lists indexed by list
 * position and are rebuilt together on every reply. All replies pass from receiveIOCtrlData to
 * handler, and isSetting lets only a set reply that follows a pending request be acted on.
 */
package com.calvirio.commonlib.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.hichip.content.HiChipDefines;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks the camera sees and moves it to the one picked, with the Wi-Fi commands
 * of the hotspot setup (AddDeviceApWirelessSettingActivity). The list reply is 833 for every camera
 * (HiChip answers its 16645 under that number, TUTK cameras are asked with 832): a little-endian
 * count, then entries of HiChipDefines.SWifiAp size from byte 4, SSID in the first 32 bytes and the
 * encryption type at byte 33. Setting: HiChip 16644 HI_P2P_S_WIFI_PARAM, TUTK 834
 * SMsgAVIoctrlSetWifiReq (reply 835).
 */
public class WiFiListActivity extends BaseActivity implements IIOTCListener {

    private ItemListAdapter adapter;
    /**
     * Entry i is row i of the adapter; empty names and repeated names are left out.
     */
    private final List<String> ssids = new ArrayList<>();
    /**
     * Encryption byte of the SSID at the same index; it is sent back unchanged in the set command.
     */
    private final List<Byte> encTypes = new ArrayList<>();
    /**
     * True from sending a set command until its reply; the set-reply branch acts only while it is
     * set.
     */
    private boolean isSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        setTitle(getString(R.string.layout_wifi));
        initView();
        // Registered before the first search, so its 833 reply is delivered.
        camera.registerIOTCListener(this);
        searchWifi();
    }

    @Override
    protected void initView() {
        super.initView();
        HeaderView header = (HeaderView) findViewById(R.id.header);
        // Refresh repeats the search; the list is replaced when the reply arrives.
        header.setRightText(getString(R.string.layout_refresh), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchWifi();
            }
        });
        adapter = new ItemListAdapter(this, new String[0]);
        // No row is highlighted; a click opens the password dialog instead of marking a row.
        adapter.setPos(-1);
        ListView list = (ListView) findViewById(R.id.listview_itemlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                inputPassword(position);
            }
        });
    }

    private void searchWifi() {
        // Dismissed by the 833 reply, which also replaces the list.
        showLoadingProgress();
        //query wifi list
        camera.sendIOCtrl(0, camera.getP2PType() == IMyCamera.CameraP2PType.HichipP2P ? HiChipDefines.CMD_GET_WIFI_LIST : 832, new byte[4]);
    }

    private void inputPassword(final int position) {
        // A new field is created for each dialog and read only when OK is pressed; Cancel sends
        // nothing.
        final EditText edit = new EditText(this);
        edit.setHint(R.string.layout_hint_password);
        edit.setSingleLine(true);
        // Masked text input; an empty password is accepted and sent as entered, without trimming.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(ssids.get(position))
                .setView(edit)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setWifi(position, edit.getText().toString());
                    }
                })
                .show();
    }

    private void setWifi(int position, String password) {
        // Reads both lists at the same index, which works because the 833 branch always adds to
        // them in pairs.
        String selectedSsid = ssids.get(position);
        byte encType = encTypes.get(position);
        // The SSID and password are sent as bytes from String.getBytes(), which uses the
        // platform's default charset.
        if (camera.getP2PType() == IMyCamera.CameraP2PType.HichipP2P) {
            //set wifi param
            camera.sendIOCtrl(0, HiChipDefines.CMD_SET_WIFI_PARAM, HiChipDefines.HI_P2P_S_WIFI_PARAM.parseContent(0, 0, (byte) 0, encType,
                    selectedSsid.getBytes(), password.getBytes()));
        } else {
            //set wifi request
            camera.sendIOCtrl(0, 834, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(selectedSsid.getBytes(),
                    password.getBytes(), (byte) 0, encType));
        }
        // Setting the flag after sending is enough, because the reply is handled through a queued
        // message that runs only after this method returns.
        isSetting = true;
        // Only the set reply dismisses this dialog.
        showLoadingProgress(getString(R.string.process_setting));
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = msg.getData().getByteArray("data");
            switch (msg.what) {
                case 833: { // wifi list response
                    dismissLoadingProgress();
                    // Both lists are cleared together so their indexes stay aligned.
                    ssids.clear();
                    encTypes.clear();
                    // A null payload or one shorter than 4 bytes counts as zero networks, which
                    // shows the no-result text.
                    int count = data != null && data.length >= 4 ? Packet.byteArrayToInt_Little(data, 0) : 0;
                    int itemSize = HiChipDefines.SWifiAp.getTotalSize();
                    for (int i = 0; i < count; i++) {
                        // Entry i starts after the 4-byte count; for example, with a stride of 36,
                        // entry 2 starts at 4 + 2 × 36 = 76, and the check below needs the reply
                        // to reach byte 109.
                        int offset = 4 + i * itemSize;
                        // The count is not trusted past the end of the reply.
                        if (offset + 34 > data.length) {
                            break;
                        }
                        // The SSID field is a fixed 32 bytes, and TwsTools.getString turns it into
                        // the displayed name.
                        byte[] ssid = new byte[32];
                        System.arraycopy(data, offset, ssid, 0, 32);
                        String name = TwsTools.getString(ssid);
                        // For a repeated SSID only the first entry is kept, together with that
                        // entry's encryption type.
                        if (name.length() > 0 && !ssids.contains(name)) {
                            ssids.add(name);
                            encTypes.add(data[offset + 33]);
                        }
                    }
                    // The adapter gets a fresh array on each reply, so it shows exactly the lists
                    // as rebuilt here.
                    adapter.setSource(ssids.toArray(new String[0]));
                    adapter.notifyDataSetChanged();
                    // An empty result, including a short or missing reply, shows the no-result
                    // text.
                    findViewById(R.id.txt_no_result).setVisibility(ssids.isEmpty() ? View.VISIBLE : View.GONE);
                    break;
                }
                case 835: // set wifi response (TUTK)
                // Both replies share one branch; msg.what tells which camera family answered.
                case HiChipDefines.CMD_SET_WIFI_PARAM: // set wifi param response (HiChip: result in arg1)
                    // A set reply with no pending request, such as a second reply to the same
                    // command, is ignored.
                    if (!isSetting) {
                        break;
                    }
                    isSetting = false;
                    dismissLoadingProgress();
                    // HiChip's result is in arg1, copied from sessionChannel in receiveIOCtrlData;
                    // the TUTK result is the first payload byte, and a missing payload counts as
                    // failure.
                    boolean ok = msg.what == HiChipDefines.CMD_SET_WIFI_PARAM ? msg.arg1 == 0 : data != null && data.length > 0 && data[0] == 0;
                    if (ok) {
                        // The camera now joins the new network; the settings hub shows it once the
                        // camera reports it.
                        TwsToast.showToast(WiFiListActivity.this, getString(R.string.success));
                        finish();
                    } else {
                        // The list stays as it was, so another network or password can be tried.
                        alert(getString(R.string.alert_setting_fail));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this screen as a listener so the camera stops delivering replies to a destroyed
        // activity.
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Each reply is posted to handler, so list parsing and view updates run on its thread.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        // arg1 must carry the session channel, because the HiChip set-reply check reads its result
        // from there.
        msg.arg1 = sessionChannel;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The remaining IIOTCListener callbacks are not needed on this screen and do nothing.
     */
    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int recordingTime, String path) {
    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean result) {
    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] rgb, int width, int height) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] buf, int length, byte[] infoArray, int infoLength) {
    }
}

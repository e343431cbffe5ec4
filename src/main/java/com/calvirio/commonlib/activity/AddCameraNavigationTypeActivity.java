/*
 * Lets the user pick a camera model and a Wi-Fi setup method before adding a camera, then hands
 * both to the next screen. On creation it builds a shared try-connect camera for the UID in the
 * intent, and the model, taken from the intent or from a grid dialog, is written onto that camera.
 * checkConfig turns the model's capabilities into the list of offered methods and selects the
 * first one. setRightAndVideo then shows the chosen method in the header and points the
 * install-video player at it. The header opens a popup for switching method, and Continue passes
 * model, UID and method to AddCameraNoteActivity.
 */
package com.calvirio.commonlib.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.adapter.CameraModelItemListAdapter;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.InstallVideoView;
import com.calvirio.commonlib.view.HeaderView;
import com.calvirio.commonlib.view.TwsListView;

import java.util.ArrayList;

public class AddCameraNavigationTypeActivity extends com.calvirio.commonlib.activity.BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Setup method codes stored in configType and passed on as the "configType" extra; checkConfig
     * lists them in the order QR, wireless, wired, AP, so a list position is not the same as a
     * code.
     */
    final public static int SCAN_QRCODE = 0;
    final public static int WIRELESS = 1;
    final public static int AP = 2;
    final public static int WIRED = 3;

    TextView txt_camera_model;

    public ImageView img_setup_guide;

    CameraModel cameraModel;

    private LinearLayout ll_model;

    /**
     * Code of the selected setup method; after checkConfig runs it is one of the values held in
     * configSource.
     */
    private int configType;

    /**
     * Pairs a display label with a setup method code so the popup's list positions can be mapped
     * back to codes.
     */
    public class AddCameraConfigType {
        public String name;
        public int value;

        public AddCameraConfigType(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Methods the current model supports, rebuilt from scratch by each checkConfig call;
     * configSourceStrs holds the same labels in the same order for the popup adapter.
     */
    private ArrayList<AddCameraConfigType> configSource = new ArrayList<AddCameraConfigType>();

    String[] configSourceStrs;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera_navigation_type);
        initView();
    }


    /**
     * Plays the install video for the selected method; QR scanning falls into the default branch
     * and plays nothing here, while setRightAndVideo covers it for the guide image tap.
     */
    public void clickVideoPlay() {
        switch (configType) {
            case WIRELESS:
                InstallVideoView.SingleInstance().setModelName(cameraModel.getModelName(), InstallVideoView.InstallVideoType.wireless);
                InstallVideoView.SingleInstance().playVideo();
                break;
            case AP:
                InstallVideoView.SingleInstance().setModelName(cameraModel.getModelName(), InstallVideoView.InstallVideoType.ap);
                InstallVideoView.SingleInstance().playVideo();
                break;
            case WIRED:
                InstallVideoView.SingleInstance().setModelName(cameraModel.getModelName(), InstallVideoView.InstallVideoType.wired);
                InstallVideoView.SingleInstance().playVideo();
                break;
            default:
                break;
        }
    }

    @Override
    public void initView() {
        super.initView();

        // 选择型号
        ll_model = (LinearLayout) findViewById(R.id.ll_model);
        txt_camera_model = (TextView) findViewById(R.id.txt_camera_model);
        // Underlines the model name so it reads as tappable; the click itself is handled by the
        // enclosing ll_model row.
        txt_camera_model.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txt_camera_model.getPaint().setAntiAlias(true);
        ll_model.setOnClickListener(this);

        uid = getIntent().getStringExtra("camera_uid");
        img_setup_guide = (ImageView) findViewById(R.id.img_setup_guide);

        // The camera must be created before setModelName runs below, because setModelName writes
        // the name onto the shared try-connect camera that this call stores.
        tryConnectUID(uid);
        String model = getIntent().getStringExtra("camera_model");
        cameraModel = CameraModel.getCameraModelByName(model);
        // With no model extra the method list is built from whatever model the lookup returned;
        // with one, the name is first stored on the shared camera and then the list is built.
        if (model == null || model.isEmpty())
            checkConfig();
        else
            setModelName(model);

        txt_camera_model.setText(cameraModel.getModelName());
        // Selects the first supported method, the same default checkConfig has already chosen.
        configType = configSource.get(0).value;
    }

    MehodListAdapter adapter;
    AlertDialog chooseCameraModelDialog;


    /**
     * checkConfig rebuilds the list and resets configType to the first entry, so the chosen
     * position is applied afterwards. Example: a model supporting wireless, wired and AP yields
     * codes [1, 3, 2]; picking position 2 sets configType to 2 (AP). The popup's adapter is then
     * moved to the new position.
     */
    private void changeMothd(int pos) {
        checkConfig();
        configType = configSource.get(pos).value;

        setRightAndVideo();

        if (adapter != null) {
            adapter.setPos(pos);
            adapter.notifyDataSetChanged();

        }
    }

    //弹窗
    public void showPopupWindow() {
        try {
            // Skips showing when the activity is no longer alive, and when the method labels have
            // not been built yet.
            if (!this.isLiving())
                return;

            if (configSourceStrs == null)
                return;

            View view = findViewById(android.R.id.content);
            View contentView = LayoutInflater.from(this).inflate(R.layout.pop_window_connection_method, null);
            final PopupWindow popupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            TwsListView listView = (TwsListView) contentView.findViewById(R.id.listview_itemlist);
            contentView.findViewById(R.id.ll_bg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    popupWindow.dismiss();
                }
            });

            // Finds the list position of the current code so the popup opens with it checked; if
            // no entry matches, position 0 is highlighted.
            int pos = 0;
            for (int i = 0; i < configSource.size(); i++)
                if (configSource.get(i).value == configType)
                    pos = i;
            adapter = new MehodListAdapter(configSourceStrs, pos);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item position indexes configSource directly because the adapter was
                    // built from configSourceStrs in the same order.
                    changeMothd(position);
                    popupWindow.dismiss();
                }
            });

            // 设置弹出窗体可点击
            popupWindow.setTouchable(true);
            // A background drawable together with outside-touchable lets touches outside the
            // content close the popup.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            popupWindow.setOutsideTouchable(true);

            popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    return false;
                    // 这里如果返回true的话，touch事件将被拦截
                    // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
                }
            });
            popupWindow.showAtLocation(view, Gravity.LEFT + Gravity.TOP, 0, 0);
        } catch (RuntimeException e) {
            // Errors while building or showing the window are only logged, so the screen stays up.
            e.printStackTrace();
        }
    }

    /**
     * List adapter for the method popup: one row per label, with the row at settedPos drawn in the
     * primary color and showing the check icon.
     */
    class MehodListAdapter extends BaseAdapter {
        private String[] sourceList;
        private LayoutInflater mInflater;
        private int settedPos;

        public MehodListAdapter(String[] sourceList, int pos) {
            this.mInflater = LayoutInflater.from(AddCameraNavigationTypeActivity.this);
            this.settedPos = pos;
            this.sourceList = sourceList;
        }

        public void setSource(String[] sourceList) {
            this.sourceList = sourceList;
        }

        public void setPos(int pos) {
            settedPos = pos;
        }

        public int getPos() {
            return settedPos;
        }

        @Override
        public int getCount() {
            return sourceList.length;
        }

        @Override
        public Object getItem(int position) {

            return sourceList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (sourceList == null || sourceList.length < position - 1)
                return null;

            if (sourceList[position] == null)
                return null;

            ViewHolder holder = null;

            // Rows are recycled: a new row gets its views looked up once and stored as the tag,
            // and reused rows read them back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pop_method_list_item_result, null);
                holder = new ViewHolder();
                holder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.img_checked = (ImageView) convertView.findViewById(R.id.img_checked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                holder.txt_title.setText(sourceList[position]);
                // Each row sets both color and icon visibility because recycled views keep the
                // state of the row they last showed.
                if (position == settedPos) {
                    holder.txt_title.setTextColor(getResources().getColor(R.color.colorPrimary));
                    holder.img_checked.setVisibility(View.VISIBLE);
                } else {
                    holder.txt_title.setTextColor(getResources().getColor(R.color.gray_33));
                    holder.img_checked.setVisibility(View.GONE);
                }
            }
            return convertView;
        }


        public final class ViewHolder {
            public TextView txt_title;
            public ImageView img_checked;
        }
    }


    /**
     * Stores the name on the shared try-connect camera, which onClick and AddCameraNoteActivity
     * read later, then rebuilds the method list.
     */
    private void setModelName(String modelName) {
        TwsDataValue.getTryConnectcamera().setModelName(modelName);
        checkConfig();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            Intent intent = new Intent();
            intent.putExtra("model", TwsDataValue.getTryConnectcamera().getModelName());
            intent.putExtra("camera_uid", uid);
            intent.putExtra("configType", configType);
            // The same code goes out under two keys; the note screen reads "configType" and passes
            // its received intent on for the wired and reset paths, so the second key travels with
            // it.
            intent.putExtra("configType_backup", configType);
            intent.setClass(this, AddCameraNoteActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.ll_model) {
            // Opens the model picker; it does nothing when the UID is 23 characters long.
            showChooseModelDialog(true);
        }
    }

    /**
     * Builds the offered methods from the model's flags in a fixed order: QR code, wireless (audio
     * or smartlink), wired, then AP. Example: a model with QR and AP support gives [QR 0, AP 2],
     * so configType becomes 0. The first entry becomes the selection, and the header and guide
     * image are refreshed.
     */
    private void checkConfig() {
        configSource.clear();
        if (cameraModel.isSupportQrCode()){

            configSource.add(new AddCameraConfigType(getResources().getString(R.string.title_config_qrcode), 0));

        }
        if (cameraModel.isSupportAudioConfigWiFi() || cameraModel.isSupportSmartlinkConfigWiFi()){
            configSource.add(new AddCameraConfigType(getResources().getString(R.string.title_config_wireless), 1));
        }

        if (cameraModel.isSupportWired())
            configSource.add(new AddCameraConfigType(getResources().getString(R.string.title_config_wired), 3));

        if (cameraModel.isSupportAPConfigWiFi())
            configSource.add(new AddCameraConfigType(getResources().getString(R.string.title_config_ap), 2));


        // The labels array mirrors configSource index for index for the popup adapter.
        configSourceStrs = new String[configSource.size()];
        for (int i = 0; i < configSourceStrs.length; i++) {
            configSourceStrs[i] = configSource.get(i).name;
        }

        configType = configSource.get(0).value;

        setRightAndVideo();
    }

    /**
     * Looks up the list position of configType to show its label beside the header's right icon,
     * whose click opens the method popup. It then sets the install-video type to match the method,
     * with any other code treated as wireless, and every branch uses the same guide image; tapping
     * the image plays the video for the type last set.
     */
    private void setRightAndVideo() {

        int pos = 0;
        for (int i = 0; i < configSource.size(); i++)
            if (configSource.get(i).value == configType)
                pos = i;

        HeaderView header = (HeaderView) findViewById(R.id.header);
        if (header != null) {
            header.setRightIconText(R.drawable.method, configSourceStrs[pos],
                    getResources().getColor(R.color.gray_9c), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPopupWindow();
                        }
                    });
        }

        if (img_setup_guide != null) {
            int resId = R.drawable.guide;
            switch (configType) {
                case SCAN_QRCODE: {
                    InstallVideoView.SingleInstance().setModelName(cameraModel.getModelName(), InstallVideoView.InstallVideoType.scanqrcode);
                    resId = R.drawable.guide1;
                    break;
                }
                case WIRELESS: {
                    InstallVideoView.SingleInstance().setModelName(cameraModel.getModelName(), InstallVideoView.InstallVideoType.wireless);
                    resId = R.drawable.guide1;
                    break;
                }
                case AP: {
                    InstallVideoView.SingleInstance().setModelName(cameraModel.getModelName(), InstallVideoView.InstallVideoType.ap);
                    resId = R.drawable.guide1;
                    break;
                }
                case WIRED: {
                    InstallVideoView.SingleInstance().setModelName(cameraModel.getModelName(), InstallVideoView.InstallVideoType.wired);
                    resId = R.drawable.guide1;
                    break;
                }
                default: {
                    InstallVideoView.SingleInstance().setModelName(cameraModel.getModelName(), InstallVideoView.InstallVideoType.wireless);
                    resId = R.drawable.guide1;
                    break;
                }
            }
            img_setup_guide.setImageResource(resId);
            img_setup_guide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InstallVideoView.SingleInstance().playVideo();
                }
            });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Creates a camera for the UID with the default name string and a fixed admin login, publishes
     * it through TwsDataValue as the try-connect camera that later screens read, then starts
     * connecting.
     */
    public void tryConnectUID(String uid) {
        L.i("createcamera", "nav tryConnectUID");
        IMyCamera camera = IMyCamera.MyCameraFactory.shareInstance()
                .createCamera(getString(R.string.hint_input_camera_name), uid, "admin", "admin");
        TwsDataValue.setTryConnectcamera(camera);
        camera.connect();
    }

    /**
     * Shows the model grid unless the UID has 23 characters. The dialog is built once and reused;
     * back cancels it but a tap outside does not. Grid taps go to this activity's onItemClick.
     */
    public void showChooseModelDialog(boolean isForceClose) {
        if (uid != null && uid.length() == 23)
            return;


        if (chooseCameraModelDialog == null) {
            chooseCameraModelDialog = new AlertDialog.Builder(this).create();
            View view = chooseCameraModelDialog.getLayoutInflater().inflate(R.layout.pop_window_select_cameramodel, null);
            chooseCameraModelDialog.setView(view);
            chooseCameraModelDialog.setCancelable(true);
            chooseCameraModelDialog.setCanceledOnTouchOutside(false);


            GridView gridView = (GridView) view.findViewById(R.id.gridview_itemList);

            // Three columns; item positions match CameraModel.getCameraModelList(), which
            // onItemClick indexes again.
            gridView.setNumColumns(3);
            CameraModelItemListAdapter adapter = new CameraModelItemListAdapter(this, CameraModel.getCameraModelList());
            gridView.setOnItemClickListener(this);
            gridView.setAdapter(adapter);

        }

        chooseCameraModelDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the shared camera exists but has no model name yet, the picker is forced open; when
        // no shared camera exists, one is created from the intent UID.
        if (TwsDataValue.getTryConnectcamera() != null) {
            if (TwsDataValue.getTryConnectcamera().getModelName() == null || TwsDataValue.getTryConnectcamera().getModelName().isEmpty()) {
                showChooseModelDialog(false);
            }
        } else {
            if (getIntent() != null) {
                uid = getIntent().getStringExtra("camera_uid");
                tryConnectUID(uid);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the model at the grid position from the same list the adapter was built from,
        // stores its name, updates the label, closes the dialog and rebuilds the method list.
        cameraModel = (CameraModel) CameraModel.getCameraModelList().get(position);
        setModelName(cameraModel.getModelName());
        txt_camera_model.setText(cameraModel.getModelName());
        if (chooseCameraModelDialog != null && chooseCameraModelDialog.isShowing())
            chooseCameraModelDialog.dismiss();
        checkConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

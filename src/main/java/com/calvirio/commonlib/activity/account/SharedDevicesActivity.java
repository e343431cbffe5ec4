/*
 * Shows the accounts a camera is shared with and lets the user rename a share, select entries to
 * delete, or open the QR-code sharing screen. onCreate reads the camera uid from the "camera_uid"
 * extra and looks up the matching camera. initView runs on every onResume: it builds the adapter
 * around sourceList, then getList fetches the users from the share API and refills that same list.
 * refreshUi works out the header buttons and which views are visible from two things, whether the
 * list has entries and whether the adapter is in checkbox mode, and it runs again whenever the
 * adapter reports a data change. showPopupWindow collects a new name and passes it to edit, which
 * reloads the list when the server accepts it.
 */
package com.calvirio.commonlib.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.adapter.SharedDevicesItemListAdapter;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.ImageFetcher;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.HeaderView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedDevicesActivity extends BaseAppCompatActivity {
    /**
     * The adapter holds this same list object, so getList clears and refills it in place rather
     * than replacing it.
     */
    List<SharedDevicesItemListAdapter.SharedDeviceView> sourceList = new ArrayList<>();
    private SharedDevicesItemListAdapter adapter;
    ImageFetcher imageFetcher;
    PopupWindow mPopWindow;
    LinearLayout shareDialog;
    String dev_uid;
    /**
     * Set in onCreate from the first uid match; stays null when no camera in TwsDataValue matches.
     */
    IMyCamera camera;
    LinearLayout ll_btn_add;
    LinearLayout ll_btn_delete;
    HeaderView view;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_devices);
        // getExtras() must be non-null, so this activity has to be started with extras containing
        // "camera_uid".
        this.dev_uid = getIntent().getExtras().getString("camera_uid");
        List<IMyCamera> cams = TwsDataValue.cameraList();
        for (IMyCamera cam : cams) {
            // The comparison ignores case, and the loop stops at the first matching camera.
            if (cam.getUid().equalsIgnoreCase(this.dev_uid)) {
                this.camera = cam;
                break;
            }
        }
    }
    private void refreshUi(){
        // List mode needs the header view and at least one entry; a null header skips all UI work,
        // and an empty list falls through to the empty state.
        if(this.view!=null&&this.sourceList!=null&&this.sourceList.size()>0)
        {
            findViewById(R.id.ll_lst).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_no_data).setVisibility(View.GONE);
            ll_btn_add.setVisibility(View.VISIBLE);
            // Browse mode shows "select" on the right and a back icon on the left; checkbox mode
            // shows "select all" on the right and "cancel" on the left, with the delete bar shown
            // instead of the add bar.
            if(!adapter.isShowCheckBox())
            {
                this.view.setRightText(getString(R.string.select), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.showCheckBoxs();
                        // Calling refreshUi after the adapter changes mode rebinds the header, so
                        // the buttons switch to the selection-mode set.
                        refreshUi();
                    }
                });
                this.view.showLeftIcon(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // -1 is the value of Activity.RESULT_OK.
                        setResult(-1, null);
                        finish();
                    }
                });
                ll_btn_add.setVisibility(View.VISIBLE);
                ll_btn_delete.setVisibility(View.GONE);
            }else{
                this.view.setRightText(getString(R.string.selectall), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.checkAllBoxs();
                        refreshUi();
                    }
                });
                this.view.setLeftText(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.hideCheckBoxs();
                        refreshUi();
                    }
                });
                ll_btn_delete.setVisibility(View.VISIBLE);
                ll_btn_add.setVisibility(View.GONE);
            }
        }else{
            if(this.view!=null)
            {
                this.view.showLeftIcon(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setResult(-1, null);
                        finish();
                    }
                });
                // With nothing listed the right button is hidden, so checkbox mode cannot be
                // entered on an empty list.
                this.view.hideRight();
                findViewById(R.id.ll_lst).setVisibility(View.GONE);
                findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
                ll_btn_add.setVisibility(View.GONE);
                ll_btn_delete.setVisibility(View.GONE);
            }
        }
    }
    // 初始化控件
    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.share));
        // The header and button views are looked up before the login check; without a cached
        // account the method returns early, and no adapter is built and no list is loaded.
        this.view=findViewById(R.id.header);
        ll_btn_add=findViewById(R.id.ll_btn_add);
        ll_btn_delete=findViewById(R.id.ll_btn_delete);
        if(!checkHasLoginedCache())
        {
            return;
        }
        // The image fetcher survives repeated onResume calls, but a new adapter and listener are
        // created on each call.
        if(imageFetcher==null)
            imageFetcher = getImageFetcher(R.drawable.default_headpic, TwsTools.dip2px(SharedDevicesActivity.this, 40f), TwsTools.dip2px(SharedDevicesActivity.this, 40f));
        adapter = new SharedDevicesItemListAdapter(this, sourceList, imageFetcher,dev_uid);
        adapter.addDataChangeListener(new SharedDevicesItemListAdapter.OnDataChangeListener() {
            @Override
            public void onDataChange(List<SharedDevicesItemListAdapter.SharedDeviceView> list) {
                refreshUi();
            }
        });
        ListView lst = (ListView) findViewById(R.id.lst_shared_devices);
        lst.setVerticalScrollBarEnabled(false);
        // refreshUi runs before the request, so the empty state shows until getList fills the
        // list.
        refreshUi();
        lst.setAdapter(adapter);
        getList();
    }
    public boolean checkHasLoginedCache()
    {
        // A session counts as logged in only when DatabaseManager returns a non-null account.
        return new DatabaseManager(this).getAccount() != null;
    }
    /**
     * Routes clicks by view id; both add controls open the QR screen with an empty share name.
     */
    public void doClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if(v.getId() == R.id.ll_btn_add){
            toSharingDeviceQrCode("");
        } else if(v.getId() == R.id.ll_btn_delete){
            // The adapter deletes whatever is checked and reports back through the data-change
            // listener.
            adapter.delete();
        }else if (v.getId() == R.id.btn_add_share) {
            toSharingDeviceQrCode("");
        }
    }
    /**
     * cid is the shared user's id; it is passed on to edit as user_id.
     */
    public void showPopupWindow(final String cid,String shareName) {
        LayoutInflater inflater= LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_name_shared, null);
        // Full-screen and focusable (fourth argument), so the EditText can receive keyboard input.
        mPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setContentView(view);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets touches go through the popup's normal handling.
                return false;
            }
        });
        Button ok =view.findViewById(R.id.btn_pop_ok);
        Button cancle = (Button) view
                .findViewById(R.id.btn_pop_cancle);

        final EditText editText = view.findViewById(R.id.txt_share_name);
        editText.setText(shareName);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getEditableText().toString().trim();
                // A blank or whitespace-only name is ignored and the popup stays open.
                if (!TextUtils.isEmpty(name)) {
                    edit(cid, name);
                    mPopWindow.dismiss();
                }
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });
        // Shown over the page root at its top-left corner with zero offset.
        mPopWindow.showAtLocation((View) findViewById(R.id.share_camera_page), Gravity.TOP|Gravity.LEFT,0,0);
    }
    private void  toSharingDeviceQrCode(String name){
        // Reuses this activity's own intent, so the "camera_uid" extra goes to the next screen
        // along with the added "name".
        Intent i =getIntent();
        i.putExtra("name",name);
        i.setClass(this,SharingDeviceByQrCodeActivity.class);
        startActivity(i);
    }
    private void getList(){
        ActivityApiRequestUtil netUtil=new ActivityApiRequestUtil(this);
        // dev_uid is put into the query string as it is, with no URL encoding.
        String url=String.format("https://api.camshare.example/api/CameraShare/Users?cid=%s",this.dev_uid);
        netUtil.getByUser(url,new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel model) {
                // Code 103 means the camera was not found; any other non-zero code is dropped with
                // no message.
                if (model.getCode() == 103) {
                    TwsToast.showToast(SharedDevicesActivity.this, SharedDevicesActivity.this.getResources().getString(R.string.tip_camera_not_found));
                }else if(model.getCode()==0)
                {
                    try {
                        JSONArray arr=model.getDataByJSONArray();
                        if(arr!=null)
                        {
                            List<SharedDevicesItemListAdapter.SharedDeviceView> list=new ArrayList<>();
                            for(int i=0;i<arr.length();i++)
                            {
                                SharedDevicesItemListAdapter.SharedDeviceView view=new SharedDevicesItemListAdapter.SharedDeviceView();
                                JSONObject data=arr.getJSONObject(i);
                                // getString throws if a key is missing; the catch below then
                                // discards the whole response and shows "operation failed".
                                view.firstName=data.getString("firstName");
                                view.lastName=data.getString("lastName");
                                view.email=data.getString("email");
                                view.id=data.getString("id");
                                view.shareName=data.getString("shareName");
                                // When no share name is stored, firstName is used; if that is also
                                // blank, the text before the first "@" of the email is used, or
                                // the whole email if it has no "@".
                                if(TextUtils.isEmpty(view.shareName))
                                {
                                    if(TextUtils.isEmpty(view.firstName))
                                    {
                                        view.shareName =view.email.split("@")[0];
                                    }else
                                    {
                                        view.shareName =view.firstName;
                                    }
                                }
                                view.createdTime =data.getString("createTime");
                                list.add(view);
                            }
                            // The list is swapped only after every entry has parsed, so one bad
                            // entry leaves the previous list in place.
                            sourceList.clear();
                            sourceList.addAll(list);
                            adapter.notifyDataSetChanged();
                            refreshUi();
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        TwsToast.showToast(SharedDevicesActivity.this,getString(R.string.operation_failed));
                    }
                }
            }
        });
    }

    /**
     * Posts cid, name and user_id as JSON; a JSONException is only logged and the request is still
     * sent.
     */
    public  void edit(String userId,String name){
        JSONObject obj=new JSONObject();
        try {
            obj.put("cid",dev_uid);
            obj.put("name",name);
            obj.put("user_id",userId);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        ActivityApiRequestUtil util=new ActivityApiRequestUtil(SharedDevicesActivity.this);
        util.postByUser("https://api.camshare.example/api/CameraShare/EditShareName",obj,new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel model) {
                if (model.getCode() == 0) {
                    // Reloads the list on success so the new name appears.
                    getList();
                    TwsToast.showToast(SharedDevicesActivity.this,getString(R.string.success));
                }else{
                    TwsToast.showToast(SharedDevicesActivity.this,getString(R.string.operation_failed));
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // initView runs on every resume, so coming back from the QR screen reloads the shared-user
        // list.
        initView();
    }
}

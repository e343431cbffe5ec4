/*
 * Lets the user name a camera during the add flow and pushes that name to the server. onCreate
 * finds the camera in TwsDataValue.cameraList() by the camera_uid extra. initView links a text
 * field to six preset-name radio buttons split over two groups. save() checks the name, calls
 * syncName2Server, and on result code 0 broadcasts camera_init_end, then either returns to
 * MainActivity or forwards the same intent to AddCameraChangePasswordActivity. The back key is
 * consumed and the header's left icon hidden, so the screen offers no backward navigation.
 */
package com.calvirio.commonlib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tutk.IOTC.L;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.HeaderView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

public class AddCameraSetNameActivity extends AddCameraBaseActivity {

    private EditText edtNickName;
    /**
     * Cleared on the first tap of the name field, so only that first tap moves the cursor to the
     * end of the prefilled text.
     */
    boolean isFistClick = true;
    private Button btnNext;
    /**
     * Label of the last preset picked in either radio group; save() reads the text field, not this
     * value.
     */
    String cameraName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        // A 23-character UID is cut to its first 20 characters before the lookup, so a
        // 20-character UID followed by three more characters matches the stored 20-character one;
        // the share-device path in save() still reads the uncut extra.
        String uid = getIntent().getExtras().getString("camera_uid");
        if (uid.length() == 23)
            uid = uid.substring(0, 20);
        // Case-insensitive match on the UID; if no entry matches, the loop leaves camera
        // unchanged.
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equalsIgnoreCase(uid)) {
                this.camera = c;
                break;
            }
        }

        initView();
    }

    /**
     * The six presets are split over two RadioGroups, and each listener clears the other group, so
     * together they act as one single-choice list.
     */
    RadioGroup radioGroup1;
    RadioGroup radioGroup2;

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.title_add_camera));

        HeaderView header = (HeaderView) findViewById(R.id.header);
        header.hideLeftIcon();

        edtNickName = (EditText) findViewById(R.id.edtNickName);
        edtNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFistClick) {
                    isFistClick = false;
                    EditText edt_input = (EditText) v;
                    edt_input.setSelection(edt_input.getText().toString().length());
                }
            }
        });
        edtNickName.requestFocus();

        radioGroup1 = (RadioGroup) findViewById(R.id.radio_group_1);
        radioGroup2 = (RadioGroup) findViewById(R.id.radio_group_2);
        radioGroup1.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // clearCheck() on this group, called from the other group's listener,
                        // fires this callback with -1; skipping it avoids looking up a button for
                        // an empty selection.
                        if (checkedId != -1) {
                            int radioButtonId = radioGroup1.getCheckedRadioButtonId();
                            //根据ID获取RadioButton的实例
                            RadioButton rb = (RadioButton) findViewById(radioButtonId);
                            cameraName = rb.getText().toString();

                            if (rb.isChecked()) {
                                radioGroup2.clearCheck();
                            }
                            // Picking a preset replaces whatever was typed in the name field.
                            edtNickName.setText(cameraName);
                        }
                    }
                });
        radioGroup2.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId != -1) {
                            int radioButtonId = radioGroup2.getCheckedRadioButtonId();
                            //根据ID获取RadioButton的实例
                            RadioButton rb = (RadioButton) findViewById(radioButtonId);
                            cameraName = rb.getText().toString();

                            if (rb.isChecked()) {
                                radioGroup1.clearCheck();
                            }
                            edtNickName.setText(cameraName);
                        }
                    }
                });
        ((RadioButton) findViewById(R.id.radio_btn_1)).setText(getResources().getStringArray(R.array.camera_name_selection)[0]);
        ((RadioButton) findViewById(R.id.radio_btn_2)).setText(getResources().getStringArray(R.array.camera_name_selection)[1]);
        ((RadioButton) findViewById(R.id.radio_btn_3)).setText(getResources().getStringArray(R.array.camera_name_selection)[2]);
        ((RadioButton) findViewById(R.id.radio_btn_4)).setText(getResources().getStringArray(R.array.camera_name_selection)[3]);
        ((RadioButton) findViewById(R.id.radio_btn_5)).setText(getResources().getStringArray(R.array.camera_name_selection)[4]);
        ((RadioButton) findViewById(R.id.radio_btn_6)).setText(getResources().getStringArray(R.array.camera_name_selection)[5]);

        btnNext = (Button) findViewById(R.id.btn_next);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true and is consumed, so it does nothing here; all other keys get the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void save() {
        // Only a zero-length field is rejected: the error row is shown and focus is returned to
        // the field. Otherwise the row is hidden with INVISIBLE, which keeps its layout space.
        if (edtNickName.getText().length() == 0) {
            ((TextView) findViewById(R.id.txt_error_msg)).setText(getString(R.string.alert_input_camera_name));
            findViewById(R.id.ll_error_msg).setVisibility(View.VISIBLE);
            edtNickName.requestFocus();
            return;
        } else {
            findViewById(R.id.ll_error_msg).setVisibility(View.INVISIBLE);
        }

        // For a shared device, a new camera object is built instead of using the one found in
        // onCreate. It gets the trimmed name, the raw UID extra and admin/admin credentials.
        if (getIntent().getBooleanExtra("isShareDevice", false)) {
            String uid = getIntent().getStringExtra("camera_uid");
            L.i("createcamera", "isShareDevice");
            IMyCamera eam = IMyCamera.MyCameraFactory.shareInstance().createCamera(edtNickName.getText().toString().trim(), uid, "admin", "admin");
            eam.syncName2Server(this, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel tenvisApiResultModel) {
            // Only result code 0 moves on; any other code leaves the user on this screen with no
            // message.
            if (tenvisApiResultModel.getCode() == 0) {
                refreshList();
                back2Activity(MainActivity.class);
            }
                }
            });
        }else {
                // The untrimmed text is stored as the nickname before syncing.
                camera.setNickName(edtNickName.getText().toString());
                camera.syncName2Server(this, new TenvisApiHttpUtil.ResponseHandler() {


                    @Override
                    public void onResponse(TenvisApiResultModel tenvisApiResultModel) {
                        if (tenvisApiResultModel.getCode() == 0) {
                            refreshList();
                            // With no stored account, a camera whose password is still admin is
                            // sent on to AddCameraChangePasswordActivity with this screen's intent
                            // extras. Otherwise, and whenever an account exists, the flow returns
                            // to MainActivity.
                            if (new DatabaseManager(AddCameraSetNameActivity.this).getAccount() == null) {
                                if (!camera.getPassword().equals("admin")) {
                                    back2Activity(MainActivity.class);
                                } else {
                                    Intent intent = getIntent();
                                    intent.setClass(AddCameraSetNameActivity.this, AddCameraChangePasswordActivity.class);
                                    startActivity(intent);
                                }
                            } else {
                                back2Activity(MainActivity.class);
                            }
                        }

                    }
                });
            }
    }

    @Override
    protected void refreshList() {

        Intent intent = new Intent();
        // Sent with no extras after each successful sync, so receivers registered for the
        // camera_init_end action can reload.
        intent.setAction("camera_init_end");//action与接收器相同
        sendBroadcast(intent);
    }
}

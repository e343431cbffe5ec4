package com.calvirio.commonlib.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

/**
 * Renames a camera: the new name is set on the camera and synced (database without an account,
 * EDIT_CAMERA on the cloud with one). The settings hub re-reads the name when it resumes.
 */
public class EditDeviceActivity extends BaseActivity {

    private EditText edtNickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        setTitle(getString(R.string.title_edit_name));
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        edtNickName = (EditText) findViewById(R.id.edtNickName);
        edtNickName.setText(camera.getNickName());
        edtNickName.setSelection(edtNickName.getText().length());
        // The layout is shared with the add-camera naming step; its name suggestions are not used
        // here.
        findViewById(R.id.radio_group_1).setVisibility(View.GONE);
        findViewById(R.id.radio_group_2).setVisibility(View.GONE);
        Button btnSave = (Button) findViewById(R.id.btn_next);
        btnSave.setText(R.string.layout_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        final String name = edtNickName.getText().toString().trim();
        if (name.length() == 0) {
            ((TextView) findViewById(R.id.txt_error_msg)).setText(getString(R.string.alert_input_camera_name));
            findViewById(R.id.ll_error_msg).setVisibility(View.VISIBLE);
            edtNickName.requestFocus();
            return;
        }
        findViewById(R.id.ll_error_msg).setVisibility(View.INVISIBLE);
        if (name.equals(camera.getNickName())) {
            finish();
            return;
        }

        final String oldName = camera.getNickName();
        camera.setNickName(name);
        showLoadingProgress();
        camera.syncName2Server(this, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel result) {
                dismissLoadingProgress();
                if (result.getCode() == 0) {
                    // The camera list redraws its cards with the new name.
                    refreshList();
                    finish();
                } else {
                    // The server kept the old name (the sync already showed why), so the camera
                    // keeps it too.
                    camera.setNickName(oldName);
                }
            }
        });
    }
}

/*
 * Intro screen for adding a wired camera. onCreate checks the connection state and shows a total
 * step count of 4 when no account is stored, 3 otherwise. doReady sends the incoming intent to
 * SaveCameraActivity when there is no account, or to AddCameraWiredSettingActivity with
 * camera_password set to admin when there is one.
 */
package com.calvirio.commonlib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.ConnectionState;
import com.calvirio.commonlib.db.DatabaseManager;

public class AddDeviceWiredActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_wired);
        ConnectionState.getInstance(this).CheckConnectState();
        setTitle(getResources().getString(R.string.title_add_camera_wired));
        initView();
    }

    @Override
    protected void initView(){
        super.initView();
        DatabaseManager dbManager = new DatabaseManager(this);
        TextView txt_total_step = (TextView) findViewById(R.id.txt_total_step);
        if (dbManager.getAccount() == null) {
            txt_total_step.setText("4");
        } else {
            txt_total_step.setText("3");
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Reuses getIntent(), so any extras this screen received are passed on to the next one.
     */
    public void doReady(View view) {
        DatabaseManager dbManager=new DatabaseManager(this);
        if(dbManager.getAccount()!=null){
            Intent intent = getIntent();
            intent.putExtra("camera_password","admin");
            intent.setClass(this, AddCameraWiredSettingActivity.class);
            startActivity(intent);
        }
        else {
            Intent intent = getIntent();
            intent.setClass(this, SaveCameraActivity.class);
            startActivity(intent);
        }
    }
}

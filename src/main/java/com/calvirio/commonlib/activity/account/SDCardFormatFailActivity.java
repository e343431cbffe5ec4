/*
 * Shown after an SD card format fails: reads "camera_uid" from the starting intent's extras and
 * passes it on when the user retries the format in FormatSDCardActivity or goes back to
 * SdCardSettingActivity.
 */
package com.calvirio.commonlib.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.setting.SdCardSettingActivity;
import com.calvirio.commonlib.base.BaseAppCompatActivity;

public class SDCardFormatFailActivity extends BaseAppCompatActivity {
    String dev_uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sd_card_format_fail);
        // The starting intent must carry extras; the uid is read once here and reused by both
        // buttons.
        Bundle b = getIntent().getExtras();
        dev_uid = b.getString("camera_uid");

        initView();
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initView() {
        super.initView();
    }


    public void doClick(View view) {

        if (view.getId() == R.id.btn_try_again) {
            // Reuses this activity's own intent, retargeted with setClass, so every extra it
            // arrived with is passed on too; this activity is not finished.
            Intent intent = getIntent();
            intent.putExtra("camera_uid", dev_uid);
            intent.setClass(this, FormatSDCardActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.btn_back) {

            Intent intent = getIntent();
            intent.putExtra("camera_uid", dev_uid);
            intent.setClass(this, SdCardSettingActivity.class);
            startActivity(intent);
        }
    }


}

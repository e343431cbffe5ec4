package com.calvirio.commonlib.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.activity.EventListActivity;
import com.calvirio.commonlib.activity.hichip.GuardAreaSetting_HichipActivity;
import com.calvirio.commonlib.activity.hichip.GuardSchedule_HichipActivity;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.HichipCamera;

/**
 * "Other settings" of a camera: opens the setting screens that need only the camera_uid extra.
 * The rows follow the camera family: FB (MyCamera) gets the alarm-input, timed recording, audio
 * and SD card screens, DG (DgCamera) the audio and SD card screens, HiChip (HichipCamera) its alarm
 * schedule and motion area screens.
 */
public class OtherSettingActivity extends BaseActivity {

    /** Result code of GuardSchedule_HichipActivity; its "txt" extra is the chosen schedule mode. */
    private static final int GUARD_SCHEDULE_HICHIP_RESULT = 0xA5;

    private TextView txt_guardScheduleHichip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setting);
        setTitle(getString(R.string.layout_other_settings));
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        txt_guardScheduleHichip = (TextView) findViewById(R.id.txt_guardScheduleHichip);

        boolean hichip = camera instanceof HichipCamera;
        boolean dg = camera instanceof DgCamera;
        boolean fb = !hichip && !dg;
        findViewById(R.id.ll_customEvent).setVisibility(fb ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_guardScheduleList).setVisibility(fb ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_timingRecord).setVisibility(fb ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_eventList).setVisibility(fb ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_audio).setVisibility(hichip ? View.GONE : View.VISIBLE);
        findViewById(R.id.ll_sdCard).setVisibility(hichip ? View.GONE : View.VISIBLE);
        findViewById(R.id.ll_guardScheduleHichip).setVisibility(hichip ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_guardAreaHichip).setVisibility(hichip ? View.VISIBLE : View.GONE);
    }

    /**
     * Row clicks (android:onClick in the layout). Each screen gets a copy of this screen's extras,
     * so it finds the same camera by camera_uid.
     */
    public void goSetting(View v) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        if (v.getId() == R.id.ll_customEvent) {
            intent.setClass(this, CustomEventSettingActivity.class);
        } else if (v.getId() == R.id.ll_guardScheduleList) {
            intent.setClass(this, GuardScheduleListActivity.class);
        } else if (v.getId() == R.id.ll_timingRecord) {
            intent.setClass(this, TimingRecordActivity.class);
        } else if (v.getId() == R.id.ll_eventList) {
            intent.setClass(this, EventListActivity.class);
        } else if (v.getId() == R.id.ll_audio) {
            intent.setClass(this, AudioSettingActivity.class);
        } else if (v.getId() == R.id.ll_sdCard) {
            intent.setClass(this, SdCardSettingActivity.class);
        } else if (v.getId() == R.id.ll_guardScheduleHichip) {
            intent.setClass(this, GuardSchedule_HichipActivity.class);
            startActivityForResult(intent, getRequestCode(R.id.ll_guardScheduleHichip));
            return;
        } else if (v.getId() == R.id.ll_guardAreaHichip) {
            intent.setClass(this, GuardAreaSetting_HichipActivity.class);
        } else {
            return;
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The HiChip schedule screen hands back the mode it shows (all day / custom) on leaving.
        if (requestCode == getRequestCode(R.id.ll_guardScheduleHichip)
                && resultCode == GUARD_SCHEDULE_HICHIP_RESULT && data != null) {
            txt_guardScheduleHichip.setText(data.getStringExtra("txt"));
        }
    }
}

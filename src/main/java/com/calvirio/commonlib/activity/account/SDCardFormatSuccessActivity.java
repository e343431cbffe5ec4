package com.calvirio.commonlib.activity.account;

import android.os.Bundle;
import android.view.View;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;

/**
 * Shown after an SD card format succeeds (counterpart of SDCardFormatFailActivity); its button
 * returns to the card settings the format was started from.
 */
public class SDCardFormatSuccessActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_card_format_success);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.layout_format_sd_card));
    }

    public void doClick(View view) {
        if (view.getId() == R.id.btn_finish) {
            finish();
        }
    }
}

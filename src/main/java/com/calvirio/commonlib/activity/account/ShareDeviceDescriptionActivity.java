/*
 * Shows a fixed description layout under a title and closes when the finish button is tapped.
 */
package com.calvirio.commonlib.activity.account;

import android.os.Bundle;
import android.view.View;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;

public class ShareDeviceDescriptionActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device_description);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.what_do_i_share));
    }

    public void doClick(View view) {
        // Other views routed to doClick are ignored.
        if (view.getId() == R.id.btn_finish) {
            finish();
        }
    }
}

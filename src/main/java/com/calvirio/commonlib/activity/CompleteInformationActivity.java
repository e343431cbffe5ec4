/*
 * Shows the complete-information layout with an empty title; tapping the login button, routed
 * through doClick, opens the base class's reminder dialog.
 */
package com.calvirio.commonlib.activity;

import android.os.Bundle;
import android.view.View;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;

public class CompleteInformationActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_information);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle("");
    }

    /**
     * Wired from the layout; clicks from other view ids are ignored.
     */
    public void doClick(View v){
        if (v.getId()==R.id.btn_login){
            showReminderDialog();
        }
    }
}

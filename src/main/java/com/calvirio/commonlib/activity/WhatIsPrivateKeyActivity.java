/*
 * Static help screen with no input, state or result: it sets the layout, runs the shared setup in
 * super.initView, and only then sets the title from a string resource.
 */
package com.calvirio.commonlib.activity;

import android.os.Bundle;

import com.calvirio.commonlib.R;

/**
 * Static page explaining the account private key; opened from PrivateKeyActivity.
 */
public class WhatIsPrivateKeyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_is_private_key);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.layout_what_is_private_key));
    }
}

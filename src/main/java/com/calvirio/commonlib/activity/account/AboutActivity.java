/*
 * Fills the about screen once, in initView. The app name comes from MyConfig and the version name
 * from the package manager's entry for this app's own package. A click on the version row opens
 * VersionActivity with no extras.
 */
package com.calvirio.commonlib.activity.account;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.activity.VersionActivity;
import com.calvirio.commonlib.base.MyConfig;

/**
 * About page: app name and version; the version row opens VersionActivity (SDK versions).
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.lbl_about));
        // Stays null if the lookup throws, and the version line then gets a single space instead
        // of a version name.
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.txt_app_name)).setText(MyConfig.getAppName());
        ((TextView) findViewById(R.id.txt_app_version)).setText(info == null ? " " : info.versionName);
    }

    public void doClick(View view) {
        // Only the version row is handled; a click on any other view does nothing.
        if (view.getId() == R.id.ll_version) {
            Intent intent = new Intent();
            intent.setClass(this, VersionActivity.class);
            startActivity(intent);
        }
    }
}

/*
 * Fills the version screen with the app's version name, the AV API version unpacked from one int
 * into four dotted parts plus the HiChip SDK version, and the configured app name, and hides the
 * privacy text.
 */
package com.calvirio.commonlib.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hichip.sdk.HiChipSDK;
import com.tutk.IOTC.AVAPIs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.MyConfig;

public class VersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        setTitle(getString(R.string.title_version));

        // Called after setContentView, so the findViewById lookups in initView find this layout's
        // views.
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A failed package lookup shows a single space instead of a version name.
        String version = info == null ? " " : info.versionName;
        ((TextView) findViewById(R.id.app_version_tv)).setText(version);

        TextView txtRemoteSdkVersion = (TextView)findViewById(R.id.txt_SDK_version);
        int nVersion;
        byte[] b;
        nVersion = AVAPIs.avGetAVApiVer();
        b = new byte[4];
        b[3] = (byte) (nVersion & 0xFF);
        b[2] = (byte) ((nVersion >> 8) & 0xFF);
        b[1] = (byte) ((nVersion >> 16) & 0xFF);
        b[0] = (byte) ((nVersion >> 24) & 0xFF);
        txtRemoteSdkVersion.setText(String.format("%d.%d.%d.%d", b[0] & 0xFF, b[1] & 0xFF, b[2] & 0xFF, b[3] & 0xFF) + ", " + HiChipSDK.getSDKVersion());

        ((TextView)findViewById(R.id.appname_textview)).setText(MyConfig.getAppName());

        ((TextView)findViewById(R.id.privacy_textview)).setVisibility(View.INVISIBLE);
    }
}

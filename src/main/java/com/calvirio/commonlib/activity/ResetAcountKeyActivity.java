package com.calvirio.commonlib.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.Account;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.CameraCloudEncryptor;
import com.calvirio.commonlib.util.PBKDF2;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.util.TenvisApiUri;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Makes a new account private key: a random key whose check value (CameraCloudEncryptor.getAccountHex)
 * is sent to the cloud as PrivateKeyHashHex. Only when the cloud accepts it is the key saved on this
 * phone; then the screen ends with result 1 (EncryptionKeyDialogFragment closes on it).
 */
public class ResetAcountKeyActivity extends BaseActivity {
    /**
     * Key length in bytes; the key is kept and shown as lower-case hex.
     */
    private static final int KEY_LENGTH = 32;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_acount_key);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.title_rest_private_key));
    }

    public void doClick(View view) {
        if (view.getId() == R.id.btn_reset_key) {
            resetKey();
        }
    }

    private void resetKey() {
        byte[] bytes = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(bytes);
        final String key = PBKDF2.bytesToHex(bytes);
        JSONObject body = new JSONObject();
        try {
            body.put("PrivateKeyHashHex", CameraCloudEncryptor.getAccountHex(bytes));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoadingProgress();
        new ActivityApiRequestUtil(this).postByUser(TenvisApiUri.RESET_ACCOUNT_KEY, body, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel result) {
                dismissLoadingProgress();
                if (result.getCode() == 0 && Account.saveAccountkey(key)) {
                    TwsToast.showToast(ResetAcountKeyActivity.this, getString(R.string.success));
                    setResult(1);
                    finish();
                } else if (!TextUtils.isEmpty(result.getError())) {
                    TwsToast.showToast(ResetAcountKeyActivity.this, result.getError());
                } else {
                    TwsToast.showToast(ResetAcountKeyActivity.this, getString(R.string.operation_failed));
                }
            }
        });
    }
}

/*
 * Reads three password fields, checks them locally and posts the change through
 * ActivityApiRequestUtil.postByUser. The reply then either closes the screen or shows an error in
 * the inline message row. The local checks run in a fixed order and only the first failure is
 * shown, so the user fixes one problem at a time and no request is sent until all of them pass.
 */
package com.calvirio.commonlib.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.util.TenvisApiUri;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the account password: old password, new one (RegisterSetPasswordActivity's rule) and its
 * confirmation, sent as {OldPwd, Pwd}. 201 means the old password is wrong.
 */
public class ChangeAccountPasswordActivity extends BaseActivity {
    EditText edt_old_pwd;
    EditText edt_pwd;
    EditText edt_confirm_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_account_password);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.lbl_modify_password));
        edt_old_pwd = (EditText) findViewById(R.id.edt_old_pwd);
        edt_pwd = (EditText) findViewById(R.id.edt_pwd);
        edt_confirm_pwd = (EditText) findViewById(R.id.edt_confirm_pwd);
    }

    public void doClick(View view) {
        if (view.getId() == R.id.btn_submit) {
            // Any old message is hidden before each new attempt; INVISIBLE keeps the row's space,
            // so the form does not shift when a message appears or goes.
            hideErrorMsg();
            submit();
        }
    }

    private void submit() {
        // The old password is sent exactly as typed, spaces kept, while the new password and its
        // confirmation are trimmed: typing " abc12345 " in both new fields compares and sends
        // "abc12345".
        String oldPwd = edt_old_pwd.getText().toString();
        String pwd = edt_pwd.getText().toString().trim();
        if (oldPwd.isEmpty()) {
            showErrorMsg(getString(R.string.tip_enter_pwd));
            return;
        }
        // The rule lives in RegisterSetPasswordActivity.checkPassword, so changing it there
        // changes what this screen accepts.
        if (!RegisterSetPasswordActivity.checkPassword(pwd)) {
            showErrorMsg(getString(R.string.layout_password_rule));
            return;
        }
        if (!pwd.equals(edt_confirm_pwd.getText().toString().trim())) {
            showErrorMsg(getString(R.string.alert_new_passwords_do_not_match));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("OldPwd", oldPwd);
            body.put("Pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoadingProgress();
        new ActivityApiRequestUtil(this).postByUser(TenvisApiUri.CHANGE_PASSWORD, body, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel result) {
                // The spinner is dismissed before any branch, so it closes on success and on every
                // failure alike.
                dismissLoadingProgress();
                int code = result.getCode();
                if (code == 0) {
                    TwsToast.showToast(ChangeAccountPasswordActivity.this, getString(R.string.success));
                    finish();
                } else if (code == 201) {
                    showErrorMsg(getString(R.string.tip_account_pwd_err));
                } else if (!TextUtils.isEmpty(result.getError())) {
                    showErrorMsg(result.getError());
                } else {
                    showErrorMsg(getString(R.string.operation_failed));
                }
            }
        });
    }

    /**
     * Shared by the local checks and the server replies; the message stays visible until the next
     * submit hides it.
     */
    private void showErrorMsg(String err) {
        ((TextView) findViewById(R.id.txt_error_msg)).setText(err);
        findViewById(R.id.ll_error_msg).setVisibility(View.VISIBLE);
    }

    private void hideErrorMsg() {
        findViewById(R.id.ll_error_msg).setVisibility(View.INVISIBLE);
    }
}

/*
 * Lets the user choose a password, either to finish registration or to reset a forgotten one,
 * depending on the "isRegiste" extra, which defaults to true. Both paths require the password to
 * match the pattern and the confirmation to match, then post the email, password and the "code"
 * and "validKey" extras received from the previous screen. Registration also sends the region,
 * nickname, phone and device details; when the reply carries a token it saves the account and,
 * after the success dialog, syncs cloud data before returning to MainActivity. A reset shows a
 * success toast whose timeout returns to LoginActivity.
 */
package com.calvirio.commonlib.activity.account;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.L;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSetPasswordActivity extends BaseAppCompatActivity {
    boolean isShowPwd = false;
    boolean isShowConfirmPwd = false;
    EditText edt_pwd;
    EditText edt_confirm_pwd;
    public static Pattern p1 = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_set_password);

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // The same extra, with the same default, is read again in doClick to choose between
        // registe and resetPwd; here it only sets the title, button text and hints.
        boolean isReg = getIntent().getBooleanExtra("isRegiste", true);
        Button btn_registe = (Button) findViewById(R.id.btn_registe);
        edt_pwd = (EditText) findViewById(R.id.edt_pwd);
        edt_confirm_pwd = (EditText) findViewById(R.id.edt_confirm_pwd);
        if (isReg) {
            setTitle(getString(R.string.title_set_pwd));
            btn_registe.setText(getString(R.string.txt_register));
        } else {
            edt_pwd.setHint(getString(R.string.hint_camera_newpassword));
            edt_confirm_pwd.setHint(getString(R.string.title_confirm_password));
            setTitle(getString(R.string.title_create_new_pwd));
            btn_registe.setText(getString(R.string.submit));
        }

        // Any edit to the password hides the error area; both branches do the same, so the check
        // result has no visible effect while typing.
        edt_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (checkPassword(s.toString())) {
                    hideErrorMsg();
                } else {
                    hideErrorMsg();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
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

    public void doClick(View view) {
        if (view.getId() == R.id.btn_registe) {
            boolean isReg = getIntent().getBooleanExtra("isRegiste", true);
            // The password rule is checked first and shows the generic all-fields message, even
            // for a non-empty password that fails the pattern.
            if (!checkPassword(edt_pwd.getText().toString())) {
                showErrorMsg(getString(R.string.alert_all_field_can_not_empty));
                return;
            }
            // Both fields are trimmed before comparing, and the trimmed password is what gets
            // sent; since the pattern rejects spaces, this only matters for the confirmation,
            // where "abc123 " still matches "abc123".
            if (!edt_confirm_pwd.getText().toString().trim().equals(edt_pwd.getText().toString().trim())) {
                if (isReg) {
                    showErrorMsg(getString(R.string.tips_math_password));
                } else {
                    showErrorMsg(getString(R.string.alert_new_passwords_do_not_match));
                }
                return;
            }
            if (isReg) {
                registe(
                        getIntent().getStringExtra("email"),
                        edt_pwd.getText().toString().trim(),
                        getIntent().getStringExtra("code")
                );
            } else {
                resetPwd(
                        getIntent().getStringExtra("email"),
                        edt_pwd.getText().toString().trim(),
                        getIntent().getStringExtra("code")
                );
            }

        } else if (view.getId() == R.id.btn_pwd_isshow) {
            // Each eye button toggles only its own field and flag, switching between the
            // visible-password and password input types and swapping the icon.
            ImageView imageView = (ImageView) view;
            if (!isShowPwd) {
                isShowPwd = true;
                imageView.setImageResource(R.drawable.login_visible);
                edt_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                isShowPwd = false;
                imageView.setImageResource(R.drawable.icon_input_pwd_hide);
                edt_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }

        } else if (view.getId() == R.id.btn_confirm_pwd_isshow) {
            ImageView imageView = (ImageView) view;
            if (!isShowConfirmPwd) {
                isShowConfirmPwd = true;
                imageView.setImageResource(R.drawable.login_visible);
                edt_confirm_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                isShowConfirmPwd = false;
                imageView.setImageResource(R.drawable.icon_input_pwd_hide);
                edt_confirm_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    /**
     * Same rule as p1: null or empty gives false, and otherwise "pass12" passes while "123456" and
     * "password" fail.
     */
    public static boolean checkPassword(String password) {
        if (password == null || "".equals(password)) {
            return false;// 为空
        }
        return p1.matcher(password).matches();
    }

    private void showErrorMsg(String err) {
        ((TextView) findViewById(R.id.txt_error_msg)).setText(err);
        ((LinearLayout) findViewById(R.id.ll_error_msg)).setVisibility(View.VISIBLE);
    }

    private void hideErrorMsg() {
        ((LinearLayout) findViewById(R.id.ll_error_msg)).setVisibility(View.INVISIBLE);
    }

    /**
     * If building the body throws JSONException, the trace is printed and the request is still
     * sent with whatever keys were added.
     */
    private void resetPwd(final String email, final String pwd, final String code) {
        ActivityApiRequestUtil requestUtil = new ActivityApiRequestUtil(this);
        JSONObject body = new JSONObject();
        try {
            body.put("Email", email);
            body.put("Pwd", pwd);
            body.put("Code", code);
            body.put("CodeValidKey", getIntent().getStringExtra("validKey"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestUtil.postByPublic("https://api.camera-cloud.example/api/UserPassword/ForgetPwd",
                body,
                new TenvisApiHttpUtil.ResponseHandler() {
                    @Override
                    public void onResponse(TenvisApiResultModel response) {
                        final int code = response.getCode();
                        // Code 0 shows a success toast and returns to LoginActivity when it times
                        // out; 400 shows the format error, 600 and 601 the invalid-code error, and
                        // any other code shows nothing.
                        if (code == 0) {
                            showSuccessToast(new TwsProgressDialog.OnTimeOutListener() {
                                @Override
                                public void onTimeOut(TwsProgressDialog twsProgressDialog) {
                                    back2Activity(LoginActivity.class);
                                }
                            });
                        } else if (code == 400) {
                            showErrorMsg(getString(R.string.tip_email_account_format_err));
                        } else if (code == 600) {
                            showErrorMsg(getString(R.string.tip_invalid_code));
                        } else if (code == 601) {
                            showErrorMsg(getString(R.string.tip_invalid_code));
                        }
                    }
                });
    }

    private void registe(final String email, final String pwd, final String code) {
        // Region, nickname and phone come from CheckValidtionCodeActivity's intent; org.json's put
        // with a null value removes the key, so a missing extra is simply left out of the body.
        final String region = getIntent().getStringExtra("region_value");
        ActivityApiRequestUtil requestUtil = new ActivityApiRequestUtil(this);
        JSONObject body = new JSONObject();
        try {
            body.put("Region", region);
            body.put("Email", email);
            body.put("Password", pwd);
            body.put("Code", code);
            body.put("FirstName", getIntent().getStringExtra("nickname"));
            body.put("Phone", getIntent().getStringExtra("phone"));
            body.put("CodeValidKey", getIntent().getStringExtra("validKey"));

            body.put("pushToken", TwsDataValue.getFcmToken());
            body.put("devIdentity", TwsDataValue.getDeviceID());
            body.put("phoneModel", Build.MODEL);
            body.put("os", Build.VERSION.RELEASE);
            body.put("appVersion", SyncServerDataUtils.getAppVersion());
            body.put("clientType", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress dialog stays up for code 0, when the success dialog and cloud sync follow;
        // for any other code it is dismissed before the error handling below.
        showLoadingProgress(getString(R.string.txt_checking_account), false);
        requestUtil.postByPublic("https://api.camera-cloud.example/api/UserAccount/",
                body,
                new TenvisApiHttpUtil.ResponseHandler() {
                    @Override
                    public void onResponse(TenvisApiResultModel response) {
                        final int code = response.getCode();
                        if (code != 0) {
                            dismissLoadingProgress();
                        }
                        if (code == 0) {
                            DatabaseManager databaseManager = new DatabaseManager(RegisterSetPasswordActivity.this);
                            Object object = response.getJSONDataKeyStringValue("token");
                            // A token in the reply means the server signed the user in: the id,
                            // email, requestToken and token are saved and cloud data is synced
                            // after the dialog; without a token the dialog leads straight to
                            // MainActivity.
                            if (object != null) {
                                databaseManager.saveAccount(
                                        response.getJSONDataKeyStringValue("id"),
                                        email,
                                        response.getJSONDataKeyStringValue("requestToken"),
                                        response.getJSONDataKeyStringValue("token")
                                );
                                showSuccessDialog(
                                        getString(R.string.tips_reg_success),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showLoadingProgress(false, false);
                                                getCameras();
                                            }
                                        });

                            } else {
                                showSuccessDialog(
                                        getString(R.string.tips_reg_success),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                back2Activity(MainActivity.class);
                                            }
                                        });
                            }
                        } else if (code == 400) {
                            showErrorMsg(getString(R.string.tip_email_account_format_err));
                        } else if (code == 600) {
                            showErrorMsg(getString(R.string.tip_invalid_code));
                        } else if (code == 601) {
                            showErrorMsg(getString(R.string.tip_invalid_code));
                        }
                    }

                });
    }

    /**
     * The progress dialog is dismissed here only on success, and a failure shows the server's
     * error text if there is any; MainActivity is opened in both cases, so a failed sync does not
     * block the user.
     */
    private void getCameras() {
        L.i("cloudcamera", "register getDataFromCloud");

        SyncServerDataUtils.getDataFromCloud(this, true, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel response) {
                if (response.getCode() == 0) {
                    dismissLoadingProgress();
                } else {
                    if (!TextUtils.isEmpty(response.getError())) {
                        TwsToast.showToast(RegisterSetPasswordActivity.this, response.getError());
                    }
                }
                back2Activity(MainActivity.class);
            }
        });
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    // Enter acts on the first key-down only, as a tap on the button: the same
                    // checks, then registration or reset.
                    doClick(findViewById(R.id.btn_registe));
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}

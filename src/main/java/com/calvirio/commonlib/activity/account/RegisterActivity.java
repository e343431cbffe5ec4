/*
 * Collects an email address and nickname for a new account, checks them locally, then asks the
 * server whether the email is already registered. If it is not, it opens
 * CheckValidtionCodeActivity with the entered values and the chosen region. The register button
 * and the Enter key both go through submit, which runs checkValid before the server call.
 * checkValid records which check failed in two flags, and the text watcher and checkbox listener
 * re-run it only while their flag is set, so an error clears as soon as the input is fixed. The
 * region returned by RegionActivity is kept as an extra on this activity's own intent, and shortly
 * after the view is built a dialog asks the user to accept the agreement, where declining closes
 * the activity.
 */
package com.calvirio.commonlib.activity.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.WebBrowserActivity;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.AutoLinkStyleTextView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.util.Locale;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseAppCompatActivity {
    boolean isShowPwd = false;
    boolean isShowConfirmPwd = false;
    EditText edt_nickname;
    EditText edt_account;
    AutoLinkStyleTextView autoLinkStyleTextView;
    private CheckBox cbx_agree;
    /**
     * Region sent to the next screen when no region has been picked; set once by the static
     * initializer.
     */
    private static String default_regionValue;
    /**
     * Passwords of 6 to 20 ASCII letters and digits that are neither all digits nor all letters:
     * "abc123" matches, while "123456", "abcdef" and "abc_12" do not.
     */
    public static Pattern p1 = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$");

    static {
        getCountry().toUpperCase();
        // Runs once when the class loads: the default region is CN when CameraModel.getLocale
        // returns "zh" for the app context, and US for any other value.
        if (CameraModel.getLocale(App.getContext()).equals("zh")) {
            default_regionValue = "CN";
        } else {
            default_regionValue = "US";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle("");
        edt_account = findViewById(R.id.edt_account);
        cbx_agree = findViewById(R.id.cbx_agree);
        // Only afterTextChanged acts, and only after an earlier check flagged the email, so typing
        // never shows an error before the first submit.
        edt_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isEmailValidError) {
                    checkValid();
                }
            }
        });

        cbx_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking or unticking the box re-checks only once the agreement error has been
                // shown; checkValid tests the email first, so a bad email still takes priority.
                if (isAgreementSelectError) {
                    checkValid();
                }
            }
        });

        edt_nickname = findViewById(R.id.edt_nickname);
        autoLinkStyleTextView = (AutoLinkStyleTextView) findViewById(R.id.txt_policy);
        String content = getResources().getString(R.string.title_reg_agreement);
        // title_reg_agreement is a format string whose two placeholders take the privacy-policy
        // and service-agreement titles; content3 lists the same two titles, comma-separated, in
        // the same order.
        String content2 = String.format(content,
                getResources().getString(R.string.title_privacy_policy),
                getResources().getString(R.string.title_reg_service_agreement));
        String content3 = getResources().getString(R.string.title_privacy_policy) + "," +
                getResources().getString(R.string.title_reg_service_agreement);
        autoLinkStyleTextView.refresh(content2, content3, getResources().getColor(R.color.colorPrimary));
        autoLinkStyleTextView.setOnClickCallBack(new AutoLinkStyleTextView.ClickCallBack() {
            @Override
            public void onClick(int index) {
                // Index 1 opens the service agreement and index 0 the privacy policy, matching
                // their order in content3; any other index does nothing.
                if (index == 1) {//用户协议
                    Intent intent = new Intent();
                    intent.setClass(RegisterActivity.this, WebBrowserActivity.class);
                    intent.putExtra("title", getString(R.string.title_reg_service_agreement));
                    intent.putExtra("url", MyConfig.getServiceAgreementUrl());
                    startActivity(intent);
                } else if (index == 0) {
                    Intent intent = new Intent();
                    intent.setClass(RegisterActivity.this, WebBrowserActivity.class);
                    intent.putExtra("title", getString(R.string.title_privacy_policy));
                    intent.putExtra("url", MyConfig.getPrivacyUrl());
                    startActivity(intent);
                }
            }
        });

        // Posted 50 ms later on the thread running initView; the agree listener does nothing
        // further, and the decline listener finishes this activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertMaxHeightContent(
                        getString(R.string.user_agree_privace),
                        getString(R.string.tips_content_registe_agreement),
                        getString(R.string.title_agree),
                        getString(R.string.title_no_agree),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RegisterActivity.this.finish();
                            }
                        }
                );
            }
        }, 50);
    }

    /**
     * Null and empty input return false before the pattern is tried.
     */
    public static boolean checkPassword(String password) {
        if (password == null || "".equals(password)) {
            return false;// 为空
        }
        return p1.matcher(password).matches();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one doClick uses for RegionActivity; the picked region is stored
        // on this activity's own intent so exsitAccount and the next RegionActivity launch both
        // read it.
        if (requestCode == 0) {// 地区
            if (resultCode == RESULT_OK && data.hasExtra("region_value")) {
                getIntent().putExtra("region_value", data.getStringExtra("region_value"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the current configuration locale's country in lower case, for example "us" for
     * en_US, or "" when the locale is null.
     */
    public static String getCountry() {
        Locale locale = App.getContext().getResources().getConfiguration().locale;
        if (locale == null) {
            return "";
        }
        return locale.getCountry().toLowerCase();
    }

    private void exsitAccount(String value) {
        ActivityApiRequestUtil activityApiRequestUtil = new ActivityApiRequestUtil(this);
        String url = String.format("https://api.camera-cloud.example/api/UserAccount/Exist?email=%s", android.net.Uri.encode(value));
        activityApiRequestUtil.getByPublic(url, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel response) {
                // Responses with a non-zero code are dropped: no message and no navigation.
                if (response.getCode() == 0) {
                    // Boolean.valueOf(String) is true only for "true" in any case, so any other
                    // data, including null, counts as not registered and continues to the code
                    // screen.
                    Boolean isExist = Boolean.valueOf(response.getData());
                    if (!isExist) {
                        String phoneNumber = "";
                        Intent intent = new Intent();
                        intent.setClass(RegisterActivity.this, CheckValidtionCodeActivity.class);
                        intent.putExtra("nickname", edt_nickname.getText().toString().trim());
                        intent.putExtra("phone", phoneNumber);
                        intent.putExtra("email", edt_account.getText().toString().trim());
                        // The phone number is always empty here. The region is the one picked in
                        // RegionActivity, else the one chosen when the class was loaded.
                        intent.putExtra("region_value", getIntent().hasExtra("region_value") ? getIntent().getStringExtra("region_value") : default_regionValue);
                        intent.putExtra("isRegiste", true);
                        startActivity(intent);
                    } else {
                        alertExitAccountLogin();
                    }
                }
            }
        });
    }

    /**
     * The error area starts as whatever the layout sets; this fills in the text and makes it
     * visible.
     */
    private void showErrorMsg(String err) {
        ((TextView) findViewById(R.id.txt_error_msg)).setText(err);
        ((LinearLayout) findViewById(R.id.ll_error_msg)).setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the area's space in the layout, so the form does not shift when the error
     * clears.
     */
    private void hideErrorMsg() {
        ((LinearLayout) findViewById(R.id.ll_error_msg)).setVisibility(View.INVISIBLE);
    }

    /**
     * Set by checkValid, and also by submit for a ".con" address; the listeners in initView re-run
     * checkValid only while the matching flag is true.
     */
    boolean isEmailValidError;
    boolean isAgreementSelectError;

    /**
     * Checks the email format first, then the agreement box, and stops at the first failure, so
     * only one message shows at a time; the error area is hidden only when both pass.
     */
    private boolean checkValid() {
        if (!LoginActivity.validateEmailAddress(edt_account.getText().toString())) {//email
            isEmailValidError = true;
            showErrorMsg(getString(R.string.tip_email_account_format_err));
            return false;
        } else {
            isEmailValidError = false;
        }

        if (!cbx_agree.isChecked()) {//agreement
            showErrorMsg(getString(R.string.tip_agree_policy_service));
            isAgreementSelectError = true;
            return false;
        }
        isAgreementSelectError = false;

        hideErrorMsg();
        return true;
    }

    private void alertExitAccountLogin() {
        if (!isLiving()) {
            return;
        }

        // The second argument is passed as null; the listener opens login only for the positive
        // button.
        showYesNoDialog(
                getString(R.string.tip_email_account_registed_now_login),
                null,
                getString(R.string.txt_login),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the login button opens LoginActivity; this activity is not
                        // finished, so going back returns here.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent();
                            intent.setClass(RegisterActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });
    }

    private void submit() {
        if (checkValid()) {
            String account = edt_account.getText().toString();
            if (!account.trim().endsWith(".con")) {
                exsitAccount(edt_account.getText().toString());
            } else {
                isEmailValidError = true;
                showErrorMsg(getString(R.string.tip_email_account_format_err));
            }
        }
    }


    /**
     * Click handler for the register, login and region views; the region picker gets the current
     * region extra (null before any pick) and answers through onActivityResult with request code
     * 0.
     */
    public void doClick(View view) {

        if (view.getId() == R.id.btn_registe) {
            submit();
        } else if (view.getId() == R.id.txt_login) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.txt_region) {
            startActivityForResult(new Intent(this, RegionActivity.class).putExtra("region_value", getIntent().getStringExtra("region_value")), 0);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter submits on the first key-down only, ignoring key-up and auto-repeat; the event is
        // still passed to super afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    submit();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

}

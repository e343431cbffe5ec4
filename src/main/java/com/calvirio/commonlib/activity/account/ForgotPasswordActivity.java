/*
 * Starts password recovery from an email address. On continue, the address is checked against the
 * email pattern. A valid address is then looked up with the account-exists endpoint. If the
 * account exists, the screen opens CheckValidtionCodeActivity with "isRegiste" false, so that
 * screen requests codes of type 2. A missing account, either as false data or as code 204, shows
 * the account-not-found error inline.
 */
package com.calvirio.commonlib.activity.account;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.util.regex.Pattern;

public class ForgotPasswordActivity extends BaseAppCompatActivity{
    EditText edtEmail;
    Button btn_continue;
    ImageView btn_input_clear;

    public static Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //这个设置白色状态栏字体为黑色的
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_forgot_password);
        initView();
    }


    private void showErrorMsg(String msg){
        TextView txt_error_msg = findViewById(R.id.txt_error_msg);
        txt_error_msg.setText(msg);


        findViewById(R.id.ll_error_msg).setVisibility(View.VISIBLE);
    }

    private void hideErrorMsg(){
        findViewById(R.id.ll_error_msg).setVisibility(View.INVISIBLE);
    }


    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.title_forgot_pwd));
        btn_continue = (Button) findViewById(R.id.btn_continue);
        edtEmail = (EditText) findViewById(R.id.edt_email);
        btn_input_clear = (ImageView) findViewById(R.id.btn_input_clear);

        // The clear icon is visible only while the email field has focus.
        edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    btn_input_clear.setVisibility(View.VISIBLE);
                }else{
                    btn_input_clear.setVisibility(View.GONE);
                }
            }
        });

    }


    /**
     * Only checks whether the account exists; sending the code is left to
     * CheckValidtionCodeActivity.
     */
    private void resendEmail(String email) {
        ActivityApiRequestUtil apiRequestUtil = new ActivityApiRequestUtil(this);
        String url = String.format("https://api.camera-cloud.example/api/UserAccount/Exist?email=%s", android.net.Uri.encode(email));
        apiRequestUtil.getByPublic(url, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel resultModel) {
                int code = resultModel.getCode();
                if (code == 0) {
                    // Boolean.valueOf gives true only for the text "true" in any case; null or
                    // other data counts as no account.
                    boolean isExist = Boolean.valueOf(resultModel.getData());
                    if(isExist){
                        Intent _intent = new Intent();
                        _intent.setClass(ForgotPasswordActivity.this,CheckValidtionCodeActivity.class);
                        _intent.putExtra("isRegiste",false);
                        // Passes the trimmed field text as the email for the code screen.
                        _intent.putExtra("email",edtEmail.getText().toString().trim());
                        ForgotPasswordActivity.this.startActivity(_intent);
                    }else{
                        showErrorMsg(ForgotPasswordActivity.this.getString(R.string.tip_account_does_not_exit));
                    }
                }else if(code == 204){
                    showErrorMsg(ForgotPasswordActivity.this.getString(R.string.tip_account_does_not_exit));
                }
            }
        });
    }



    public void doClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            final  String emailAddress = edtEmail.getText().toString();
            if(validateEmailAddress(emailAddress)){
                resendEmail(emailAddress);
            }else {
                showErrorMsg(getString(R.string.title_enter_email_address));
            }
        } else if (view.getId() == R.id.txt_policy) {
        } else if (view.getId() == R.id.btn_input_clear){
            edtEmail = (EditText) findViewById(R.id.edt_email);
            edtEmail.setText("");

        }
    }

    /**
     * Null or empty input is rejected before matching. matches() requires the whole string to fit
     * the pattern, so surrounding spaces fail.
     */
    public boolean validateEmailAddress(String email) {
        if (email == null || "".equals(email)) {
            return false;
        }
        return p.matcher(email).matches();
    }
}

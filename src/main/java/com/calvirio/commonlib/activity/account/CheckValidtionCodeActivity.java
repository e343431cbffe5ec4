/*
 * Runs the six-box verification-code screen for an email address. A hidden EditText receives each
 * typed character. refreshText writes it into the box at current_pos, and selectItem moves the
 * cursor on. When all six boxes are full, checkCode joins them and sends the code with the email
 * and the current validKey. resendEmail asks for a new code, using the current time in
 * milliseconds as the key. On success it starts a 60-second countdown, driven by the Handler, that
 * keeps the resend link disabled. onCreate must call initView before showInput and resendEmail,
 * because both use the views and email it looks up.
 */
package com.calvirio.commonlib.activity.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.AutoLinkStyleTextView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

public class CheckValidtionCodeActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * The six digit boxes in input order; joining their texts gives the code that checkCode sends.
     */
    TextView[] textViews;
    AutoLinkStyleTextView autoLinkStyleTextView;
    EditText edittext;
    /**
     * Index of the box that takes the next character, 0 to 5. It is -1 once every box is full and
     * checkCode has been triggered.
     */
    int current_pos;
    private String email;
    /**
     * Key the server pairs with the code. It is empty until a resend succeeds, then equals the
     * timestamp sent in that request, and checkCode sends this same value.
     */
    private String validKey;
    private static final int Ref_Timer_Btn = 0x251;
    /**
     * Seconds left before the resend link is enabled again; set to 60 on a successful resend and
     * decremented by the handler.
     */
    private int times;
    /**
     * Set when the server rejects a code and cleared when the normal input style is restored.
     */
    boolean isInvalidCode;

    private void resendEmail() {
        // Shows the enabled resend text while the request is in flight; the countdown text
        // replaces it only on success.
        setLinkText(true);
        ActivityApiRequestUtil apiRequestUtil = new ActivityApiRequestUtil(this);

        // The timestamp stays local and is copied into validKey only on code 0, so a failed
        // request keeps the previous key for checkCode.
        final String _validKey = System.currentTimeMillis() + "";
        // Type 1 when the "isRegiste" extra is true or absent, otherwise 2; checkCode derives the
        // type the same way.
        int type = this.getIntent().getBooleanExtra("isRegiste", true) ? 1 : 2;

        showLoadingProgress(getString(R.string.checking), false);
        // The email is URL-encoded so characters such as '+' and '@' survive in the query string.
        String url = String.format("https://api.camera-cloud.example/api/Code/?type=%d&key=%s&validKey=%s", type, android.net.Uri.encode(email), _validKey);
        apiRequestUtil.getByPublic(url, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel resultModel) {
                int code = resultModel.getCode();
                // Codes 0, 400, 207 and 202 each have a branch; any other code changes nothing on
                // screen.
                if (code == 0) {
                    validKey = _validKey;
                    times = 60;
                    setLinkText(false);
                    // The first tick runs at once and turns 60 into 59, then each later tick is
                    // scheduled one second after the last.
                    handler.sendEmptyMessage(Ref_Timer_Btn);
                }else if(code == 400){
                    TwsToast.showToast(CheckValidtionCodeActivity.this,getString(R.string.tip_email_account_format_err));
                }else if(code == 207){
                    showErrorMsg(getString(R.string.tips_email_too_ofen));
                }else if(code == 202){
                    TwsToast.showToast(CheckValidtionCodeActivity.this,CheckValidtionCodeActivity.this.getString(R.string.tip_email_account_registed_now_login));
                }
            }
        });
    }



    private void showErrorMsg(String msg){
        TextView txt_error_msg = findViewById(R.id.txt_error_msg);
        txt_error_msg.setText(msg);


        findViewById(R.id.ll_error_msg).setVisibility(View.VISIBLE);
    }

    private void hideErrorMsg(){
        findViewById(R.id.ll_error_msg).setVisibility(View.INVISIBLE);
    }

    private void showEditsErrorStyle(){
        for(int i = 0 ; i < textViews.length ; i ++){
            textViews[i].setBackground(getDrawable(R.drawable.square_error_style));
            textViews[i].setTextColor(getResources().getColor(R.color.error_msg_red));
        }
        isInvalidCode = true;
    }

    /**
     * Highlights the box at current_pos. When current_pos is -1, every box is full, so the last
     * box gets the highlight instead. Clearing isInvalidCode and hiding the error message undoes
     * the red style set by showEditsErrorStyle.
     */
    private void showEditsInputStyle(){
        for(int i = 0 ; i < textViews.length ; i ++){
            if(current_pos == i || (current_pos == -1 && i == textViews.length - 1)){
                textViews[i].setBackground(getDrawable(R.drawable.square_writing_style));
                textViews[i].setTextColor(getResources().getColor(R.color.gray_33));
            }else {
                textViews[i].setBackground(getDrawable(R.drawable.square_style));
                textViews[i].setTextColor(getResources().getColor(R.color.gray_cc));
            }
        }
        isInvalidCode = false;
        hideErrorMsg();
    }

    // Counts down the resend link once per second
    private Handler handler = new Handler() {
        // Each tick decrements times, redraws the link and posts the next tick 1000 ms later. When
        // times is already 0, it re-enables the link and posts nothing more, which ends the chain.
        public void handleMessage(android.os.Message msg) {
            if (msg.what == Ref_Timer_Btn) {
                if (times == 0) {
                    setLinkText(true);

                } else {
                    times--;
                    setLinkText(false);
                    handler.sendEmptyMessageDelayed(Ref_Timer_Btn, 1000);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The countdown text (the code title plus, for example, "  42s") appears only when isResend is
     * false and times > 0. The link is then grey and disabled. Otherwise it shows the resend title
     * in the primary color and is enabled. The click callback is set again on every call, and
     * index 0 starts a new resend.
     */
    private void setLinkText(boolean isResend) {

        String pre = getString(R.string.title_get_verfication_resend);
        if (!isResend && times > 0) {
            String lessSecsText = "  " + times + "s";
            pre = getString(R.string.title_get_verfication_code) + lessSecsText;
        }

        int enableColor = 0;
        if (isResend || times <= 0) {
            enableColor = getResources().getColor(R.color.colorPrimary);
            autoLinkStyleTextView.setEnabled(true);
        } else {
            enableColor = getResources().getColor(R.color.lightlessgray);
            autoLinkStyleTextView.setEnabled(false);
        }

        autoLinkStyleTextView.refresh(pre, getString(R.string.title_get_verfication_resend) + "," + "iiiiiiiiiiiiii", enableColor);
        autoLinkStyleTextView.setOnClickCallBack(new AutoLinkStyleTextView.ClickCallBack() {
            @Override
            public void onClick(int index) {
                if (index == 0) {
                    resendEmail();
                }
            }
        });
    }




    /**
     * The code is the six box texts joined in order, so an empty box simply shortens the string.
     */
    private void checkCode() {
        String code = "";
        for(int i = 0 ; i < textViews.length ; i ++){
            code += textViews[i].getText();
        }
        // A final copy lets the response callback forward the exact code that was checked.
        final String inputCode = code;

        ActivityApiRequestUtil apiRequestUtil = new ActivityApiRequestUtil(this);
        int type = this.getIntent().getBooleanExtra("isRegiste", true) ? 1 : 2;
        String url = String.format("https://api.camera-cloud.example/api/Code/Check?type=%d&key=%s&validKey=%s&code=%s", type, android.net.Uri.encode(email), validKey, code);
        apiRequestUtil.getByPublic(url, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel resultModel) {
                // 0 moves on. 400 and 202 show toasts. 600 and 601 both show the invalid-code
                // message and turn the boxes red. Other codes do nothing.
                int resultCode = resultModel.getCode();
                if (resultCode == 0) {
                    // Reusing the incoming intent carries its "email" and "isRegiste" extras into
                    // RegisterSetPasswordActivity, together with the code and validKey.
                    Intent _intent = getIntent();
                    _intent.setClass(CheckValidtionCodeActivity.this, RegisterSetPasswordActivity.class);
                    _intent.putExtra("code", inputCode);
                    _intent.putExtra("validKey", validKey);
                    CheckValidtionCodeActivity.this.startActivity(_intent);


                } else if(resultCode == 400){
                    // This toast goes through the handler with a 10 ms delay instead of being
                    // shown directly.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TwsToast.showToast(CheckValidtionCodeActivity.this,CheckValidtionCodeActivity.this.getString(R.string.tip_email_account_format_err));
                        }
                    },10);
                }else if(resultCode == 202){
                    TwsToast.showToast(CheckValidtionCodeActivity.this,CheckValidtionCodeActivity.this.getString(R.string.tip_email_account_registed_now_login));
                }else if(resultCode == 600){
                    showErrorMsg(getString(R.string.tip_invalid_code));
                    showEditsErrorStyle();
                }else if(resultCode == 601){
                    showErrorMsg(getString(R.string.tip_invalid_code));
                    showEditsErrorStyle();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the layout so the boxes stay visible above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_check_validtioncode);
        initView();
        showInput();
        // A first code is requested as soon as the screen opens, which also sets validKey.
        resendEmail();
    }

    @Override
    protected void initView() {
        super.initView();

        setTitle(getString(R.string.title_validation_code));
        edittext = findViewById(R.id.edt_hide);
        textViews = new TextView[6];
        textViews[0] = findViewById(R.id.txt_1);
        textViews[1] = findViewById(R.id.txt_2);
        textViews[2] = findViewById(R.id.txt_3);
        textViews[3] = findViewById(R.id.txt_4);
        textViews[4] = findViewById(R.id.txt_5);
        textViews[5] = findViewById(R.id.txt_6);

        current_pos = 0;
        for(int i = 0;i < textViews.length;i++){
            // Each listener captures its own box index, so tapping any box moves the cursor there.
            final int pos = i;
            textViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInput();
                    selectItem(pos);
                }
            });
        }

        email = this.getIntent().getStringExtra("email");
        TextView txt_des = this.findViewById(R.id.txt_des);
        txt_des.setText(String.format(getString(R.string.tips_send_code_email), email));

        autoLinkStyleTextView = (AutoLinkStyleTextView) this.findViewById(R.id.txt_tip);
        setLinkText(true);
        // validKey starts empty; checkCode sends it as is if no resend has succeeded yet.
        validKey = "";

        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // refreshText returns early on empty text. Because of that, the clear done by
                // selectItem after each character triggers this once more without looping.
                if(s == null){
                    refreshText(null);
                }else {
                    refreshText(s.toString());
                }
            }
        });

        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    //确定
                    String code = "";
                    for(int i = 0;i < textViews.length;i++ ){
                        code += textViews[i].getText();
                    }

                    // Done starts a check only when the joined text, with spaces removed, has
                    // exactly six characters.
                    if(code.replace(" ","").trim().length() == textViews.length){
                        checkCode();
                    }
                }
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        if(handler!=null){
            // Removes pending countdown ticks so none reach setLinkText after the activity is
            // destroyed.
            handler.removeMessages(Ref_Timer_Btn);
        }
    }

    /**
     * All boxes are reset to the plain style, then one is highlighted. Moving past the last box
     * wraps to box 0 if any box is still empty. If every box is filled, current_pos becomes -1 and
     * the code is checked.
     */
    private void selectItem(int pos){
        for(int i = 0 ; i < textViews.length ; i ++){
            textViews[i].setBackground(getDrawable(R.drawable.square_style));

        }

        if(pos >= textViews.length){
            boolean isFull = true;
            for(int i = 0 ; i < textViews.length ; i ++){
                if(TextUtils.isEmpty(textViews[i].getText())){
                    isFull = false;
                    break;
                }
            }

            if(!isFull){
                textViews[0].setBackground(getDrawable(R.drawable.square_writing_style));
                current_pos = 0;
            }else{
                current_pos = -1;
                checkCode();
            }
        }else {
            textViews[pos].setBackground(getDrawable(R.drawable.square_writing_style));
            current_pos = pos;
        }

        // Clearing the hidden field makes each keystroke arrive as a new, separate text.
        edittext.setText("");
    }

    /**
     * Example: with current_pos 2, typing "7" puts "7" in box 2 and calls selectItem(3). Filling
     * box 5 calls selectItem(6); since all boxes are full, current_pos becomes -1 and checkCode
     * runs. Pasted text of several characters goes into one box whole.
     */
    private void refreshText(String t){
        if(TextUtils.isEmpty(t)){
            return;
        }

        if(current_pos >= 0 && current_pos < textViews.length) {
            textViews[current_pos].setText(t);
            textViews[current_pos].setBackground(getDrawable(R.drawable.square_style));
        }else{
            edittext.setText("");
            return;
        }
        selectItem(current_pos + 1);

        showEditsInputStyle();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_DEL:
                if(current_pos < 0 || current_pos >= textViews.length){
                    // When all boxes are full, delete moves back to the last box and clears it.
                    if(current_pos == -1){
                        selectItem(textViews.length - 1);
                        textViews[textViews.length - 1].setText("");
                    }
                }else {
                    // Delete clears the current box if it has text. Otherwise it steps back one
                    // box and clears that one. Example: boxes 0 to 2 are filled and current_pos is
                    // 3 (empty); delete selects box 2 and empties it. At box 0, an empty box does
                    // nothing.
                    if (!TextUtils.isEmpty(textViews[current_pos].getText().toString())) {
                        textViews[current_pos].setText("");
                        edittext.setText("");
                    } else if (current_pos > 0) {
                        selectItem(current_pos - 1);
                        textViews[current_pos].setText("");
                    }
                }
                // Any delete restores the normal styling and hides an invalid-code error.
                showEditsInputStyle();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Focuses the hidden field, then asks for the soft keyboard on the main thread 300 ms later.
     */
    public void showInput(){
        edittext.setFocusable(true);
        edittext.setFocusableInTouchMode(true);
        edittext.findFocus();
        edittext.requestFocus();
        edittext.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // 显示软键盘
                imm.showSoftInput(edittext, InputMethodManager.SHOW_FORCED);
            }
        },300);
    }



    @Override
    public void onClick(View v) {
        showInput();
    }
}

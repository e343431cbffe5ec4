/*
 * Lets the user edit a display name stored as the account's first name. The field is filled from
 * the local account record. On continue, an empty name shows an error. Otherwise the name is
 * posted to the user-info edit endpoint with an empty last name. On code 0 the local record is
 * updated to match and the screen closes. Any other code leaves the screen open with no message.
 */
package com.calvirio.commonlib.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.AccountViewModel;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONException;
import org.json.JSONObject;

public class EditNameActivity extends BaseAppCompatActivity {
    EditText edt_nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);
        initView();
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
        setTitle(getString(R.string.title_edit_name));
        edt_nickname = (EditText) this.findViewById(R.id.edt_nickname);
        // Pre-fills the field with the first name held in the local database.
        DatabaseManager dm = new DatabaseManager(this);
        AccountViewModel accountViewModel = dm.getAccount();
        String nickName = accountViewModel.getFirstName();
        edt_nickname.setText(nickName);
    }

    private void showErrorMsg(String msg){
        TextView txt_error_msg = findViewById(R.id.txt_error_msg);
        txt_error_msg.setText(msg);


        findViewById(R.id.ll_error_msg).setVisibility(View.VISIBLE);
    }

    private void hideErrorMsg(){
        findViewById(R.id.ll_error_msg).setVisibility(View.INVISIBLE);
    }


    /**
     * Validates only that the name is not empty; length and content are left to the server.
     */
    private void send(){
        if(TextUtils.isEmpty(edt_nickname.getText().toString())){
            showErrorMsg(getString(R.string.tips_enter_nick_name));
        }else{
            ActivityApiRequestUtil apiRequestUtil = new ActivityApiRequestUtil(this);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("FirstName",edt_nickname.getText());
                // The last name is sent empty, and the local update below also writes "" for it,
                // so both sides hold the same value.
                jsonObject.put("LastName","");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            apiRequestUtil.postByUser("https://api.camera-cloud.example/api/UserInfo/Edit", jsonObject, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel resultModel) {
                    int code = resultModel.getCode();
                    if(code == 0){
                        DatabaseManager dm = new DatabaseManager(EditNameActivity.this);
                        // The account is read again so sex, phone number, head picture and region
                        // are written back unchanged.
                        AccountViewModel accountViewModel = dm.getAccount();
                        dm.updateAccount(accountViewModel.sex, edt_nickname.getText().toString(), "", accountViewModel.getPhoneNumer(), accountViewModel.headPic, accountViewModel.getRegion());
                        EditNameActivity.this.finish();
                        TwsToast.showToast(EditNameActivity.this,getString(R.string.success));
                    }
                }
            });
        }
    }

    public void doClick(View view){
        if(view.getId() == R.id.btn_continue){
            // Hides any earlier error before send decides whether to show a new one.
            hideErrorMsg();
            send();
        }
    }
}

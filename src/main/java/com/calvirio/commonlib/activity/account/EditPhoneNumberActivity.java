/*
 * Lets the user edit the account phone number. The field is pre-filled from the local database. On
 * continue, input of 50 or more characters is rejected with a toast. Otherwise the number is
 * posted to the user-info edit endpoint. On code 0 the local account record is updated and the
 * screen closes.
 */
package com.calvirio.commonlib.activity.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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

public class EditPhoneNumberActivity extends BaseAppCompatActivity {
    EditText edt_phoneNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_number);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        setTitle(getString(R.string.title_phonenumber));
        edt_phoneNumber = (EditText) findViewById(R.id.edt_phoneNumber);
        DatabaseManager dm = new DatabaseManager(this);
        AccountViewModel accountViewModel = dm.getAccount();
        edt_phoneNumber.setText(accountViewModel.getPhoneNumer());

    }

    private void send(){
        ActivityApiRequestUtil apiRequestUtil = new ActivityApiRequestUtil(this);
        JSONObject jsonObject = new JSONObject();
        try {
            // Only the phone number is sent; other profile fields are not included in the request.
            jsonObject.put("Phone",edt_phoneNumber.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        apiRequestUtil.postByUser("https://api.camera-cloud.example/api/UserInfo/Edit", jsonObject, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel resultModel) {
                int code = resultModel.getCode();
                if(code == 0){
                    DatabaseManager dm = new DatabaseManager(EditPhoneNumberActivity.this);
                    AccountViewModel accountViewModel = dm.getAccount();
                    // Rewrites the local record with the new phone number and the stored values
                    // for every other field.
                    dm.updateAccount(accountViewModel.sex, accountViewModel.getFirstName(), accountViewModel.getLastName(), edt_phoneNumber.getText().toString(), accountViewModel.headPic, accountViewModel.getRegion());
                    EditPhoneNumberActivity.this.finish();
                    TwsToast.showToast(EditPhoneNumberActivity.this,getString(R.string.success));
                }
            }
        });
    }

    public void doClick(View view){
        if(view.getId() == R.id.btn_continue){
            // The limit allows at most 49 characters; an empty number passes and is sent.
            if(edt_phoneNumber.getText().toString().length() >= 50){
                TwsToast.showToast(EditPhoneNumberActivity.this,getString(R.string.title_data_error));
                return;
            }
            send();
        }
    }
}

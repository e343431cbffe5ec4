/*
 * Displays the current account's private key, lets the user copy it, and checks it against a key
 * hash held by the cloud service each time the screen resumes. onResume fills in the key, sets the
 * title through initView and calls getCloudInfo. getCloudInfo's callback compares a hash derived
 * from the local key with the server's hex hash. A mismatch, or a server hash when there is no
 * local key, brings up a dialog whose positive button opens the key-reset screen. doClick handles
 * the copy, cancel and explanation actions by view id.
 */
package com.calvirio.commonlib.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.Account;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.util.CameraCloudEncryptor;
import com.calvirio.commonlib.util.PBKDF2;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONException;

public class PrivateKeyActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is not set here; initView, called from onResume, sets it.
        setContentView(R.layout.activity_private_key);

    }
    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.title_private_key));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so returning from the reset screen shows the current key.
        String privateKey= Account.getCurrent();
        ((TextView)findViewById(R.id.wallet_private_key)).setText(privateKey);
        // initView runs on every resume, not once at creation.
        initView();
        getCloudInfo();
    }

    // Compares the server's private key hash with the local account key and offers a reset on mismatch
    void getCloudInfo() {
        TenvisApiHttpUtil tenvisApiHttpUtil = new TenvisApiHttpUtil();
        // The request is made per user with a fixed uid value and a 60000 ms timeout.
        tenvisApiHttpUtil.getByUser(this, String.format("https://api.cloudvendor.example/api/Camera/GetCloudInfo?uid=%s", "NoCamera"), 60000, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel res) {
                dismissLoadingProgress();
                // Any non-zero result code is ignored without a message or dialog.
                if (res.getCode() == 0) {
                    try {
                        if( res.getDataByJSONObject()!=null){
                            String privateKeyHashHex=  res.getDataByJSONObject().getString("privateKeyHashHex");
                            String account= Account.getCurrent();
                            // Stays empty when there is no local key, which steers the check into
                            // the second branch below.
                            String accountHashHex="";
                            if(!TextUtils.isEmpty(account)){
                                // The stored key is hex text, so it is decoded to bytes before
                                // CameraCloudEncryptor derives the hash that is compared.
                                accountHashHex= CameraCloudEncryptor.getAccountHex(PBKDF2.hexToBytes(account));

                            }
                            // Both hashes must be non-empty, and uppercasing both makes the
                            // comparison ignore case, so "ab12" and "AB12" count as equal.
                            if(!TextUtils.isEmpty(privateKeyHashHex) &&!TextUtils.isEmpty(accountHashHex) &&
                                    !privateKeyHashHex.toUpperCase().equals(accountHashHex.toUpperCase())){
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only the positive button acts; the cancel button just
                                        // closes the dialog.
                                        switch (whichButton) {
                                            case DialogInterface.BUTTON_POSITIVE: {
                                                Intent intent=new Intent();
                                                intent.setClass(PrivateKeyActivity.this, ResetAcountKeyActivity.class);
                                                startActivity(intent);
                                            }
                                            break;
                                        }
                                    }
                                };
                                showYesNoDialog( getString(R.string.title_check_private_key_invalid),
                                        "", getString(R.string.title_rest_private_key),getString(R.string.cancel),true,listener);
                            }else if(!TextUtils.isEmpty(privateKeyHashHex)&& TextUtils.isEmpty(accountHashHex)){
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        switch (whichButton) {
                                            case DialogInterface.BUTTON_POSITIVE: {
                                                Intent intent=new Intent();
                                                intent.setClass(PrivateKeyActivity.this, ResetAcountKeyActivity.class);
                                                startActivity(intent);
                                            }
                                            break;
                                        }
                                    }
                                };
                                showYesNoDialog( getString(R.string.title_check_private_key_invalid),
                                        true,listener);
                            }
                        }

                    } catch (JSONException e) {
                        // Thrown when "privateKeyHashHex" is missing from the data, in which case
                        // no dialog is shown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    public void doClick(View v) {
        if (v.getId() == R.id.copy_private_key) {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Puts the full key text on the clipboard under the label "PrivateKey".
            cmb.setPrimaryClip(ClipData.newPlainText("PrivateKey", Account.getCurrent()));
            Toast.makeText(this,getString(R.string.success), Toast.LENGTH_LONG).show();
        }else if(v.getId() == R.id.btn_cancel){
            finish();
        }else if(v.getId() == R.id.tv_description_links){
            // Reuses the incoming intent so its extras are passed on to the explanation screen.
            Intent intent=getIntent();
            intent.setClass(PrivateKeyActivity.this, WhatIsPrivateKeyActivity.class);
            startActivity(intent);
        }
    }
}

/*
 * Fetches a share token for a camera, builds an encrypted key blob from the camera's cloud info,
 * and shows both as a QR code that can be saved to the gallery. getData chains two requests:
 * ShareSecret returns the token, expiry, timestamp and secretKey, which go into a new
 * ShareQrCodeViewModel, and GetCloudInfo returns the hashed private key from which the encrypted
 * secret is built. On success a Refresh_QrCode message makes the handler draw the code and
 * schedule another getData 17 minutes later; a missing model retries after 3 seconds and
 * camera-not-found retries after 30 seconds. onDestroy sets destroyed and empties the handler
 * queue so these loops stop.
 */
package com.calvirio.commonlib.activity.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.util.AESUtil;
import com.calvirio.commonlib.util.CameraCloudEncryptor;
import com.calvirio.commonlib.util.PBKDF2;
import com.calvirio.commonlib.util.QRCodeUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.ShareQrCodeViewModel;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingDeviceByQrCodeActivity extends BaseActivity {
    private static final int Refresh_QrCode = 991;
    ImageView imageView;
    private  String cameraShareName;
    private  Bitmap mBitmap;
    private  String dev_uid;
    /**
     * Network callbacks can arrive after the screen is gone; this flag stops them from queuing
     * more work.
     */
    private boolean destroyed;
    ShareQrCodeViewModel model;
    private static final String AES_MODE = "AES/GCM/NoPadding";
    /**
     * Created during field initialisation on the main thread, so messages and runnables run there,
     * where imageView can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Refresh_QrCode) {
                if(refreshCode())
                {
                    // 17*60*1000 = 1,020,000 ms, so a new token is fetched every 17 minutes, but
                    // only after a successful draw; the model's expireAt is not read here.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            getData();
                        }
                    }, 17*60*1000);
                }
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing_device_by_qrcode);
        // Set by the previous screen; the add buttons there pass an empty string.
        cameraShareName=getIntent().getStringExtra("name");
        initView();
    }
    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.title_camera_share));
        imageView=findViewById(R.id.img_code);
        this.dev_uid=getIntent().getExtras().getString("camera_uid");
        for (IMyCamera cam : TwsDataValue.cameraList()) {
            if(cam.getUid().equalsIgnoreCase(dev_uid)){
                // getData later calls camera.getUid(), so a camera matching the uid is required.
                this.camera =cam;
                break;
            }
        }
        getData();
    }

    private  void getData(){
        TenvisApiHttpUtil util=new TenvisApiHttpUtil();
        showLoadingProgress();
        // The share name is URL-encoded but dev_uid is not; type=1, an empty "to" and timeout=5
        // are fixed query values.
        String url=String.format("https://api.camshare.example/api/CameraShare/ShareSecret?cid=%s&name=%s&type=1&to=&timeout=5",dev_uid,Uri.encode(cameraShareName));

        util.getByUser(SharingDeviceByQrCodeActivity.this,url, 60000,new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel model) {
                if (model.getCode() == 0) {
                    JSONObject json=model.getDataByJSONObject();
                    try{
                        // A new model replaces the old one once these fields parse; the loading
                        // indicator stays up until the second request answers.
                        String server_key= json.getString("secretKey");
                        SharingDeviceByQrCodeActivity.this.model=new ShareQrCodeViewModel();
                        SharingDeviceByQrCodeActivity.this.model.setExpireAt(json.getLong("expireAt"));
                        SharingDeviceByQrCodeActivity.this.model.setToken(json.getString("token"));
                        SharingDeviceByQrCodeActivity.this.model.setTs(json.getLong("ts"));
                        SharingDeviceByQrCodeActivity.this.model.setType(1);
                        String url=String.format("https://api.camshare.example/api/Camera/GetCloudInfo?uid=%s",camera.getUid());
                        final String secret=server_key;
                        new TenvisApiHttpUtil().getByUser(SharingDeviceByQrCodeActivity.this, url, 60000, new TenvisApiHttpUtil.ResponseHandler() {
                            @Override
                            public void onResponse(TenvisApiResultModel model) {
                                // Dismissed on any response from the second request, whatever its
                                // code.
                                dismissLoadingProgress();
                                if(model.getCode()==0)
                                {
                                    try {
                                        final JSONObject data=model.getDataByJSONObject();
                                        if(data!=null)
                                        {
                                            final String privateKey=data.getString("privateKeyHashHex");//加密和解密的钥匙
                                            String accPrivateKey= CameraCloudEncryptor.getAccountKeyByHex(privateKey);//加密和解密的钥匙
                                            // If no account key is derived, setSecret is skipped
                                            // but the refresh message is still sent.
                                            if(!TextUtils.isEmpty(accPrivateKey))
                                            {
                                                byte[] aesKey = CameraCloudEncryptor.getAccountAesKey(camera.getUid(), accPrivateKey);
                                                byte[] aesIv = CameraCloudEncryptor.getAccountAesIV(camera.getUid(), aesKey);

                                                byte[] privateKeyArray = PBKDF2.hexToBytes(accPrivateKey);
                                                // 获得AccountPk的校验码
                                                byte[] pka = CameraCloudEncryptor.md5(privateKeyArray, 4);

                                                // Layout: key bytes from offset 0, IV bytes right
                                                // after them, then the first 4 bytes of pka at the
                                                // end.
                                                byte[] apk = new byte[aesKey.length+aesIv.length+4];
                                                System.arraycopy(aesKey,0,apk,0,aesKey.length);
                                                System.arraycopy(aesIv,0,apk,aesKey.length,aesIv.length);
                                                System.arraycopy(pka,0,apk,aesKey.length+aesIv.length,4);

                                                // Encrypted with the server secret as the key and
                                                // its first 16 characters as the IV; a shorter
                                                // secret throws, the catch below handles it, and no
                                                // refresh message is sent.
                                                String s=AESUtil.encryptCBC(apk,"utf-8",secret,secret.substring(0,16));
                                                SharingDeviceByQrCodeActivity.this.model.setSecret(s);
                                            }
                                        }
                                       if(!destroyed)
                                           handler.sendEmptyMessage(Refresh_QrCode);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                }
                            }
                        });
                    }catch (JSONException e){
                        e.printStackTrace();
                        dismissLoadingProgress();
                    }
                } else if (model.getCode() == 103) {
                    // Camera not found: show a toast, then retry the whole fetch after 30*1000 =
                    // 30,000 ms unless the screen is destroyed.
                    dismissLoadingProgress();
                    TwsToast.showToast(SharingDeviceByQrCodeActivity.this, getString(R.string.tip_camera_not_found));
                    if(!destroyed)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getData();
                            }
                        }, 30*1000);
                }else if (!TextUtils.isEmpty(model.getError())) {
                    // Other errors with a message only show a toast; no retry is scheduled.
                    dismissLoadingProgress();
                    TwsToast.showToast(SharingDeviceByQrCodeActivity.this, model.getError());
                }
            }
        });
    }
    /**
     * Returns whether a code was drawn, and the handler schedules the 17-minute reload only on
     * true.
     */
    private boolean refreshCode(){
        if(model==null)
        {
            // No model yet, so getData is retried after 3 seconds, and false stops the long reload
            // from being scheduled.
            handler.postDelayed(new Runnable() {
                public void run() {
                    getData();
                }
            }, 3*1000);
            return false;
        }
        // The payload is a small JSON object: token under "t", encrypted secret under "s", and an
        // empty "n".
        String code=String.format("{\"t\":\"%s\",\"s\":\"%s\",\"n\":\"%s\"}",model.getToken(),model.getSecret(),"");
        int width=TwsTools.dip2px(this,350);
        int height=TwsTools.dip2px(this,350);
        mBitmap= QRCodeUtil.createQRCodeBitmap(code,width,height,"utf-8","L","1",Color.BLACK, Color.WHITE);
        imageView.setImageBitmap(mBitmap);
        return true;
    }
    @Override
    protected void onDestroy() {
        // also drop the pending delayed reloads
        destroyed = true;
        if(handler!=null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void doClick(View v) {
        if (v.getId() == R.id.btn_down_sq_img) {
            // The save button does nothing until a QR bitmap has been drawn.
            if(mBitmap!=null)
                saveImage();
        } else if (v.getId() == R.id.btn_finish) {
            finish();
        }else if (v.getId() == R.id.txt_description) {
            // Reuses this intent so the camera extras carry over to the description screen.
            Intent i =getIntent();
            i.setClass(this,ShareDeviceDescriptionActivity.class);
            startActivity(i);
        }
    }

    private void saveImage() {
        // save bitmap to album && show tips;
        String saved = MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, "share device", "description");
        // insertImage returns null on failure; only success shows a toast.
        if (saved != null)
            TwsToast.showToast(this, getString(R.string.success));
    }
}

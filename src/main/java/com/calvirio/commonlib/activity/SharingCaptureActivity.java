/*
 * Scans a camera-sharing QR code, live from the camera or from a picked gallery image, and turns
 * it into a stored camera key. Every scan result goes through handleDecode, which reads a token
 * and a secret from the code's JSON and posts the token to the share API. On a success reply it
 * decrypts the secret into a key, an IV and four check bytes, which it saves under the returned
 * camera id. The shared isDecoding flag makes handleDecode ignore new results until the current
 * one is settled, and spotting restarts two seconds after every result. Camera permission gates
 * the beep setup, and onResume and onPause start and stop the camera.
 */
package com.calvirio.commonlib.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.PermissionUtils;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.util.AESUtil;
import com.calvirio.commonlib.util.CameraCloudEncryptor;
import com.calvirio.commonlib.util.JsonUtil;
import com.calvirio.commonlib.util.PBKDF2;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.ShareQrCodeViewModel;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.io.IOException;

import org.json.JSONException;

public class SharingCaptureActivity extends BaseAppCompatActivity implements SurfaceHolder.Callback, QRCodeView.Delegate {
    /**
     * Request code for the gallery picker; onActivityResult decodes an image only when the result
     * carries this code.
     */
    private static final int REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY = 9;
    int retryTessTimes;
    private static final int MaxTessRetryTimes = 5;
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;
    QRCodeView mQRCodeView;
    /**
     * Guard shared by the scan callback, handleDecode and the network reply. Each exit path of
     * handleDecode and each reply branch sets it back to false, so scanning can accept a new code.
     */
    boolean isDecoding = false;
    private MediaPlayer mediaPlayer;
    /**
     * True only after camera permission is granted and the ringer mode is normal; initBeepSound
     * creates no player while it is false.
     */
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Rewinds the player when a beep ends, so the next start() plays the sound from its beginning
     * again.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
    private TextView text_tips;
    private ImageView img_tips;
    /**
     * Torch state, used by the flash button to choose between openLight and closeLight.
     */
    boolean isOpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // From API 21 the layout draws behind a transparent status bar; older versions only get a
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.activity_sharing_scanner);
        findViewById(R.id.image_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isOpen) {
                    openLight();
                } else {
                    closeLight();
                }
            }
        });
        text_tips = (TextView) findViewById(R.id.text_tips);
        img_tips = (ImageView) findViewById(R.id.img_tips);
        mQRCodeView = (ZXingView) findViewById(R.id.zbarview);
        mQRCodeView.setDelegate(this);

        byte[] cameraBits = new byte[(160 * 90) * 3 / 2];
        decodeYUV420SP(cameraBits, 160, 90);

        // Beep and vibration are set up only once the camera permission is granted; on denial an
        // alert is shown and neither is enabled.
        PermissionUtils.permission(PermissionConstants.CAMERA).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                L.i("zbar", "init zbar");
                playBeep = true;
                AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    playBeep = false;
                }
                initBeepSound();
                vibrate = true;
                // Resets the flash icon and clears isOpen; while isOpen is false, closeFlashlight
                // itself is skipped.
                closeLight();
            }

            @Override
            public void onDenied() {
                TwsTools.showAlertDialog(SharingCaptureActivity.this, getString(R.string.dialog_msg_no_camera_permission));
            }
        }).request();
    }

    /**
     * Converts a YUV frame to ARGB ints, one per pixel. The Y plane fills the first width*height
     * bytes, U samples start right after it, and V samples start a quarter frame later. Each U/V
     * pair covers two pixels in a row and is shared by two rows.
     */
    public static int[] decodeYUV420SP(byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;

        int [] rgb = new int[frameSize];

        for (int j = 0, yp = 0; j < height; j++) {
            // Chroma row offset: for width 160, row j=2 gives ((2>>1)*160)>>1 = 80, so uvp starts
            // at frameSize+80, and row 3 reads the same U/V samples.
            int uvp = frameSize + ((j >> 1) * width >> 1), u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & ((int) yuv420sp[yp])) - 16;
                // Negative luma after the offset is clamped to zero, so dark pixels cannot push
                // colours below zero.
                if (y < 0) y = 0;
                // A new U/V pair is read only on even columns; odd columns reuse the previous
                // pair.
                if ((i & 1) == 0) {
                    u = (0xff & yuv420sp[uvp]) - 128;
                    v = (0xff & yuv420sp[uvp + (frameSize >> 2)]) - 128;
                    uvp++;
                }
                L.i("decodeyuv420sp", "uvp: " + uvp);

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Channels are clamped to 0..262143 (18 bits) so the shifts below always yield a
                // value in 0..255.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                // Keeps the top 8 of the 18 bits of each channel: r shifted left 6 lands in bits
                // 16–23, g shifted right 2 in bits 8–15, and b shifted right 10 in bits 0–7, with
                // alpha forced to 0xff.
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return rgb;
    }

    private void openLight() {
        try {
            findViewById(R.id.image_flash).setBackgroundResource(R.drawable.scan_flash_pre);
            // isOpen is set before the torch call, so the next tap goes to closeLight even if
            // openFlashlight throws.
            isOpen = true;
            mQRCodeView.openFlashlight();
        } catch (Exception e) {

        }
    }

    private void closeLight() {
        try {
            findViewById(R.id.image_flash).setBackgroundResource(R.drawable.scan_flash);
            // closeFlashlight is called only when the view exists and the torch is marked on.
            if (mQRCodeView != null && isOpen) {
                mQRCodeView.closeFlashlight();
            }
        } catch (Exception e) {
        }
        // Cleared outside the try, so the state is reset even when closing the torch throws.
        isOpen = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        retryTessTimes = MaxTessRetryTimes;

        // Order matters: the camera starts first, then the scan frame is shown, then recognition
        // begins. onPause stops the camera again.
        mQRCodeView.startCamera();
        mQRCodeView.showScanRect();
        mQRCodeView.startSpot();
    }

    @Override
    public void back2Activity(Class<?> cls) {
        Intent it = new Intent(SharingCaptureActivity.this, cls);
        // If the target is already in the back stack, the activities above it are finished instead
        // of a new copy being stacked.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    @Override
    protected void refreshList() {
        Intent it = new Intent();
        // Sends an implicit broadcast with this action; it is sent after both success codes,
        // before leaving the screen.
        it.setAction("camera_init_end");
        sendBroadcast(it);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mQRCodeView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        // The scanner view is destroyed and the beep player released before the superclass
        // teardown.
        mQRCodeView.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    public void doClick(View v) {
        if (v.getId() == R.id.img_header_left_icon) {
            finish();
        } else if (v.getId() == R.id.image_album) {
            // Opening the gallery is gated on the camera permission; the picked image comes back
            // through onActivityResult.
            PermissionUtils.permission(PermissionConstants.CAMERA).callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    Intent albumIntent = new Intent(Intent.ACTION_PICK,null);
                    albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(albumIntent, REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY);
                }

                @Override
                public void onDenied() {
                    TwsTools.showAlertDialog(SharingCaptureActivity.this, getString(R.string.dialog_msg_no_camera_permission));
                }
            }).request();
        }
    }

    /**
     * Synchronized with the isDecoding check, so two results arriving together cannot both start a
     * request.
     */
    private synchronized void handleDecode(String result) {
        L.i("zbar", "decode qr code");
        if (isDecoding) {
            return;
        }
        isDecoding = true;
        text_tips.setText(getString(R.string.tip_add_camera_by_share));
        // An empty result only signals with beep and vibration and then releases the guard.
        if (TextUtils.isEmpty(result)) {
            playBeepSoundAndVibrate();
            isDecoding = false;
        } else {
            showLoadingProgress(getString(R.string.loading), false);
            ShareQrCodeViewModel model = null;
            try {
                // The code must be a JSON object whose "t" is the share token and whose "s" is the
                // encrypted secret; a parse failure leaves model null.
                JSONObject resultJson = JsonUtil.parseJsonObject(result);
                if (resultJson != null) {
                    String t = resultJson.getString("t");
                    String s = resultJson.getString("s");
                    model = new ShareQrCodeViewModel();
                    model.setSecret(s);
                    model.setToken(t);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing model or an empty token shows the failure tip and ends decoding without a
            // network call.
            if (model == null || TextUtils.isEmpty(model.getToken())) {
                playBeepSoundAndVibrate();
                img_tips.setVisibility(View.VISIBLE);
                img_tips.setImageResource(R.drawable.u_tips_error);
                text_tips.setText(getString(R.string.tips_connect_failed));
                isDecoding = false;
                dismissLoadingProgress();
            } else {
                org.json.JSONObject obj = new org.json.JSONObject();
                try {
                    // The request body carries only the token; the secret stays on the device for
                    // decryption.
                    obj.put("token", model.getToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // model is reassigned above, so the anonymous handler needs this copy to capture
                // it.
                ShareQrCodeViewModel finalModel = model;
                new TenvisApiHttpUtil().postByUser(SharingCaptureActivity.this, "https://api.cloudcam.example/api/CameraShare", obj, 60000, new TenvisApiHttpUtil.ResponseHandler() {
                    @Override
                    public void onResponse(TenvisApiResultModel resultModel) {
                        // Code 0 opens the naming screen for the shared camera, 104 saves the key
                        // and returns to MainActivity, 601 shows the failure tip, 600 shows the
                        // expired-code tip, and any other code just ends decoding silently.
                        if (resultModel.getCode() == 0) {
                            if (img_tips != null) {
                                img_tips.setVisibility(View.VISIBLE);
                                img_tips.setImageResource(R.drawable.success);
                            }
                            if (text_tips != null) {
                                text_tips.setText(getString(R.string.tips_connect_succ));
                            }
                            String cid = "";
                            try {
                                L.i("testshare", "s: received");
                                // cid lives outside the try, so the naming screen gets whatever
                                // cid was read before a later step failed.
                                cid = resultModel.getDataByJSONObject().getString("cid");
                                String secretKey = resultModel.getDataByJSONObject().getString("secretKey");
                                // The server's secretKey serves as the AES key, and its first 16
                                // characters serve as the IV; a key shorter than 16 throws and
                                // skips saving.
                                String iv = secretKey.substring(0, 16);
                                byte[] registerDataList = AESUtil.decryptCBCForBytes(finalModel.getSecret(), "utf-8", secretKey, iv);
                                byte[] key = new byte[16];
                                // The decrypted bytes must hold at least 36 bytes: 0–15 are the
                                // camera key, 16–31 the camera IV, and 32–35 the check bytes. A
                                // shorter result makes arraycopy throw.
                                System.arraycopy(registerDataList, 0, key, 0, 16);
                                byte[] cameraIv = new byte[16];
                                System.arraycopy(registerDataList, 16, cameraIv, 0, 16);
                                byte[] mailCheckDst = new byte[4];
                                System.arraycopy(registerDataList, 32, mailCheckDst, 0, 4);
                                String checkEmailBase64Str = PBKDF2.bytesToHex(mailCheckDst);
                                L.i("testshare", "hex:" + checkEmailBase64Str);
                                CameraCloudEncryptor.saveShareCameraKeyIv(cid, checkEmailBase64Str, key, cameraIv);

                            } catch (Exception e) {
                                // On any failure here the key is not saved. The name screen still
                                // opens, with the cid read so far ("" if the reply has none).
                                e.printStackTrace();
                            }
                            dismissLoadingProgress();
                            refreshList();
                            // The guard is released before the next screen starts, so scanning
                            // works again when the user comes back.
                            isDecoding = false;
                            Intent cameraIntent = new Intent();
                            cameraIntent.putExtra("camera_uid", cid);
                            cameraIntent.putExtra("isShareDevice", true);
                            cameraIntent.setClass(SharingCaptureActivity.this, AddCameraSetNameActivity.class);
                            startActivity(cameraIntent);
                        } else if (resultModel.getCode() == 104) {
                            if (img_tips != null) {
                                img_tips.setVisibility(View.VISIBLE);
                                img_tips.setImageResource(R.drawable.success);
                            }
                            if (text_tips != null) {
                                text_tips.setText(getString(R.string.tips_connect_succ));
                            }
                            try {
                                L.i("testshare", "s: received");
                                String cid = resultModel.getDataByJSONObject().getString("cid");
                                String secretKey = resultModel.getDataByJSONObject().getString("secretKey");
                                String iv = secretKey.substring(0, 16);
                                byte[] registerDataList = AESUtil.decryptCBCForBytes(finalModel.getSecret(), "utf-8", secretKey, iv);
                                byte[] key = new byte[16];
                                System.arraycopy(registerDataList, 0, key, 0, 16);
                                byte[] cameraIv = new byte[16];
                                System.arraycopy(registerDataList, 16, cameraIv, 0, 16);
                                byte[] mailCheckDst = new byte[4];
                                System.arraycopy(registerDataList, 32, mailCheckDst, 0, 4);
                                String checkEmailBase64Str = PBKDF2.bytesToHex(mailCheckDst);
                                L.i("testshare", "hex:" + checkEmailBase64Str);
                                CameraCloudEncryptor.saveShareCameraKeyIv(cid, checkEmailBase64Str, key, cameraIv);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isDecoding = false;
                            refreshList();
                            dismissLoadingProgress();
                            // Clears the activities stacked above MainActivity, this one included.
                            back2Activity(MainActivity.class);
                        } else if (resultModel.getCode() == 601) {
                            dismissLoadingProgress();
                            img_tips.setVisibility(View.VISIBLE);
                            img_tips.setImageResource(R.drawable.u_tips_error);
                            text_tips.setText(getString(R.string.tips_connect_failed));
                            isDecoding = false;
                        } else if (resultModel.getCode() == 600) {
                            dismissLoadingProgress();
                            img_tips.setVisibility(View.VISIBLE);
                            img_tips.setImageResource(R.drawable.u_tips_error);
                            text_tips.setText(getString(R.string.tips_qr_code_exp));
                            isDecoding = false;
                        } else {
                            dismissLoadingProgress();
                            isDecoding = false;
                        }
                    }
                });
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restores the scan frame when returning from the picker, whatever the result.
        mQRCodeView.showScanRect();
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY && data != null) {
            getFilePathFromContentUri(data.getData(),
                    getContentResolver());
            try {
                // The bitmap is decoded by the scanner view instead of the camera; a result is
                // delivered through the QRCodeView delegate.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                mQRCodeView.decodeQRCode(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the provider gives no cursor, no row
     * or no such column.
     */
    public static String getFilePathFromContentUri(Uri selectedVideoUri,
                                                   ContentResolver contentResolver) {
        String filePath = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};
        Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
        if (cursor == null) {
            return null;
        }
        // Only the first row is read, and the cursor is closed on both the row and no-row paths.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // getColumnIndex returns -1 when the provider lacks the DATA column, which maps to
            // null here.
            filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }


    /**
     * The surface callbacks only log; the camera lifecycle is driven by the scanner view in
     * onResume and onPause.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        L.i("zbar", "scan surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        L.i("zbar", "scan surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        L.i("zbar", "scan surfaceDestroyed");
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        L.i("zbar", "scan success zbar");
        // Feedback fires only for a result that handleDecode will actually process; results
        // arriving during a request are dropped by its guard.
        if (!isDecoding) {
            playBeepSoundAndVibrate();
            handleDecode(result);
            // Both branches restart spotting after 2000 ms, so live scanning resumes while a
            // request is pending, and isDecoding filters the extra results.
            basehandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mQRCodeView.startSpot();
                }
            }, 2000);
        } else {
            basehandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mQRCodeView.startSpot();
                }
            }, 2000);
        }

    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        L.i("zbar", "scan onScanQRCodeOpenCameraError");
    }

    private void initBeepSound() {
        // Builds the player at most once and only when beeping is allowed; later permission grants
        // reuse the existing player.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor is closed once the player has taken its data source.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // A failed prepare drops the player, so playBeepSoundAndVibrate skips the sound
                // but still vibrates.
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        // Sound needs both the ringer-mode check and a prepared player, while vibration only needs
        // the granted camera permission.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }
}

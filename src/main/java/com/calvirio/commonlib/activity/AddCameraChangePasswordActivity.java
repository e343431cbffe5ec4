/*
 * Lets the user set a new password on a camera being added. It checks two entered fields, sends a
 * set-password IO control command whose format depends on the camera's P2P type, and waits for the
 * reply. onCreate finds the camera by UID in TwsDataValue.cameraList() and registers this activity
 * as its IIOTCListener. Session and IO control callbacks become Messages for the handler. save(),
 * the timeout listener and the handler share isModifying and newPassword: save() sets them, and
 * the handler uses them to resend after a reconnect, report a failure, or store the password and
 * return to MainActivity.
 */
package com.calvirio.commonlib.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hichip.content.HiChipDefines;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class AddCameraChangePasswordActivity extends AddCameraBaseActivity implements IIOTCListener {
	/**
	 * Private message code sent to the handler to stop the camera asynchronously and start it
	 * again.
	 */
	private static final int Reconnect = 193;
	EditText edit_cameraNewPassword;
	EditText edit_cameraConfirmPassword;
	
	private boolean isShowPwd, isShowNewPwd, isConfirmPwd;
	private String dev_uid;
	
	/**
	 * Holds the password most recently sent to the camera; case 5 and the 819 response store it
	 * into the camera.
	 */
	String newPassword;
	/**
	 * True from sending a request until a failure or timeout; case 2 resends and cases 3 and 6
	 * report failure only while it is set.
	 */
	boolean isModifying = false;
	int maxRetryCount = 5;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_set_camerapassword);
		
		Bundle bundle = this.getIntent().getExtras();
		dev_uid = bundle.getString("camera_uid");
		// A 23-character UID is cut to its first 20 characters before the case-insensitive match
		// against stored cameras.
		if(dev_uid.length() == 23){
			dev_uid = dev_uid.substring(0, 20);
		}
		for(IMyCamera cam:TwsDataValue.cameraList()){
			if(cam.getUid().equalsIgnoreCase(dev_uid)){
				camera = cam;
				break;
			}
		}
		initView();
		// Registered after the views exist; onDestroy unregisters it.
		camera.registerIOTCListener(this);
    }
	
	@Override
	protected void initView() {
		super.initView();
		setTitle(getString(R.string.title_set_password));
		edit_cameraNewPassword = (EditText)findViewById(R.id.edit_cameraNewPassword);
		edit_cameraConfirmPassword = (EditText)findViewById(R.id.edit_cameraConfirmPassword);
		edit_cameraNewPassword.requestFocus();
	}
	
	/**
	 * Shows an error and returns false at the first failed check, in order: empty field, mismatch,
	 * same as the current password, length outside 6 to 30, then TwsTools.isUserPwdLegal. For
	 * example, a 5-character "abc12" typed twice fails the length check. Otherwise it sends the
	 * request, shows progress and returns true. Case 2 of the handler also calls it, re-reading
	 * the fields.
	 */
	boolean save(){
		String new_pwd = edit_cameraNewPassword.getText().toString();
		String confirm_pwd = edit_cameraConfirmPassword.getText().toString();
		String msg = "";
		if (new_pwd.length() == 0
				|| confirm_pwd.length() == 0){
			msg = getText(R.string.alert_all_field_can_not_empty).toString();
			showErrorMsg(msg);
			return false;
		}
		//修改安全密码要求不能与原设备密码相同
		 if(!new_pwd.equals(confirm_pwd)){
			msg = getText(R.string.alert_new_passwords_do_not_match).toString();
			showErrorMsg(msg);
			return false;
		 }
		 if(new_pwd.equals(camera.getPassword())){
			 msg = getText(R.string.alert_old_new_password_same).toString();
			 showErrorMsg(msg);
			 return false;
		 }
		if (new_pwd.length() > 30
				|| confirm_pwd.length() > 30
				|| new_pwd.length() < 6
				|| confirm_pwd.length() < 6){
			msg= getText(R.string.alert_all_field_can_not_empty).toString();
			showErrorMsg(msg);
			return false;
		}
		if(!TwsTools.isUserPwdLegal(new_pwd)){
			msg = getText(R.string.alert_all_field_can_not_empty).toString();
			showErrorMsg(msg);
			return false;
		}
		

		if(camera != null){
			newPassword = new_pwd;
			//球机发送的命令与其餐机不一样
			if(camera.getP2PType() == IMyCamera.CameraP2PType.HichipP2P){
				// Builds one auth record with the old password and one with the new, then packs
				// new before old into the set command sent as type 28934 on channel 0.
				byte[] oldAuthority = HiChipDefines.HI_P2P_S_AUTH.parseContent(0, camera.getAccount(), camera.getPassword());
				byte[] newAuthority = HiChipDefines.HI_P2P_S_AUTH.parseContent(0, camera.getAccount(), newPassword);
				byte[] setBytes = HiChipDefines.HI_P2P_SET_AUTH.parseContent(newAuthority, oldAuthority);
				camera.sendIOCtrl(0, 28934, setBytes);
			}
			else{
				// set password request
				camera.sendIOCtrl(0, 818,
						AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(camera.getPassword(), new_pwd));
			}
			isModifying = true;
		}
		
		// After 20000 ms with no result, clears isModifying so later reconnects do not resend, and
		// shows a failure toast.
		showLoadingProgress(getText(R.string.process_setting).toString(), true, 20000, new TwsProgressDialog.OnTimeOutListener() {
			
			@Override
			public void onTimeOut(TwsProgressDialog progress) {
				isModifying = false;
				TwsToast.showToast(AddCameraChangePasswordActivity.this, getText(R.string.alert_set_password_failed).toString());
			}
		});
		return true;
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Session messages carry no bundle, so data is null for them; only IO control messages
			// put bytes here.
			byte[] data = bundle.getByteArray("data");
			
			switch (msg.what) {
				case 2:
					// session connected again: resend the pending change
					if(isModifying){
						save();
					}
					break;
					
				// Session codes 3 and 6 count as a failed change only while one is pending; the
				// camera is then reconnected.
				case 3:
				case 6:
					if(isModifying) {
						//修改密码失败
						isModifying = false;
						showErrorMsg(getText(R.string.alert_set_password_failed).toString());
						handler.sendEmptyMessage(Reconnect);
					}
					break;

				case 5:
					// store the new password and reconnect with it
					if(newPassword != null && !camera.getPassword().equals(newPassword)){
						camera.setPassword(newPassword);
						camera.sync2Db(AddCameraChangePasswordActivity.this);
						handler.sendEmptyMessage(Reconnect);
					}
					break;

				case 819: // set password response
				{
					// Success is a zero in msg.arg1 for Hichip cameras, which receiveIOCtrlData
					// fills with the channel number, or a zero in the first payload byte for TUTK
					// cameras.
					if((camera.getP2PType() == IMyCamera.CameraP2PType.HichipP2P && msg.arg1 == 0)
							|| (camera.getP2PType() == IMyCamera.CameraP2PType.TutkP2P && data[0] == 0)){
						camera.setPassword(newPassword);
						camera.sync2Db(AddCameraChangePasswordActivity.this);
						// The session is stopped and started again 1000 ms later so that it
						// reopens with the stored new password.
						camera.stop();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								camera.start();
							}
						}, 1000);
						
						AddCameraChangePasswordActivity.this.back2Activity(MainActivity.class);
						dismissLoadingProgress();
					}
					else if(isLoadingShow()){
						handler.sendEmptyMessage(Reconnect);
					}
				}
				break;
			
				case Reconnect:
					// start() runs in onPosted, so the session restarts only once the asynchronous
					// stop has finished.
					camera.asyncStop(new IMyCamera.TaskExecute() {
						@Override
						public void onPosted(IMyCamera camera, Object arg1) {
							camera.start();
						}
					});
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void receiveSessionInfo(IMyCamera camera, int nResultCode) {
		Message msg = new Message();
		// The session result code becomes msg.what, so the handler's cases 2, 3, 5 and 6 are these
		// codes.
		msg.what = nResultCode;
		handler.sendMessage(msg);
	}

	@Override
	public void receiveChannelInfo(IMyCamera camera, int nChannel, int resultCode) {

	}

	@Override
	public void receiveIOCtrlData(IMyCamera camera, int nChannel, int type,
			byte[] bsData) {
		// The IO control type becomes msg.what, such as 819, with the channel in arg1 and the
		// payload under "data".
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", nChannel);
		bundle.putByteArray("data", bsData);
		Message msg = new Message();
		msg.what = type;
		msg.arg1 = nChannel;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveFrameData(IMyCamera camera, int nChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int nChannel, long bitRate, int frameRate, int height, int videoWidth, int videoHeight) {
				
	}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int nChannel, byte[] frameData, int frameSize, byte[] frameInfo, int infoSize) {
	}

	@Override
	public void receiveRGBData(IMyCamera camera, int nChannel, byte[] rgb, int width, int height) {
	}

	@Override
	public void receiveRecordingData(IMyCamera camera, int channel, int type,
			String url) {
	}
	
	/**
	 * Shows the message in the error row that is laid out below the fields.
	 */
	private void showErrorMsg(String msgText){
		((TextView)findViewById(R.id.txt_error_msg)).setText(msgText);
		((LinearLayout)findViewById(R.id.ll_error_msg)).setVisibility(View.VISIBLE);
	}
	
	private void hideErrorMsg(){
		((LinearLayout)findViewById(R.id.ll_error_msg)).setVisibility(View.INVISIBLE);
	}
	
	public void doClick(View v) {
		// The previous error is hidden before save() validates again.
		if (v.getId() == R.id.btn_continue) {
			maxRetryCount = 5;
			hideErrorMsg();
			save();
		}
		else if(v.getId() == R.id.btn_new_pwd_isshow){
			ImageView imageButton = (ImageView) v;
			
			// Each tap switches between plain and masked text and changes the icon to match.
			if(!isShowNewPwd){
				isShowNewPwd = true;
				imageButton.setImageResource(R.drawable.login_visible);
				edit_cameraNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			else{
				isShowNewPwd = false;
				imageButton.setImageResource(R.drawable.icon_input_pwd_hide);
				edit_cameraNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}

		}
		else if(v.getId() == R.id.btn_confirm_pwd_isshow){
			ImageView imageButton = (ImageView) v;
			
			if(!isConfirmPwd){
				isConfirmPwd = true;
				imageButton.setImageResource(R.drawable.login_visible);
				edit_cameraConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			else{
				isConfirmPwd = false;
				imageButton.setImageResource(R.drawable.icon_input_pwd_hide);
				edit_cameraConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}

		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the camera from calling back into this activity once it is destroyed.
		if(camera!=null){
			camera.unregisterIOTCListener(this);
		}
	}

	@Override
	public void initSendAudio(IMyCamera camera, boolean result) {
		
	}
}

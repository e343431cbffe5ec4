/*
 * Binds each camera in the list to a preview card that shows a snapshot, the name, a status label
 * and icon, one tip overlay, an alarm badge, a share label and a cloud-record button. getView
 * inflates the card only when no recycled view is given, and keeps its children in a ViewHolder
 * stored as the view's tag. On every bind it tags each clickable child with the row's camera and
 * loads a downsampled snapshot from disk when the camera holds none. It then resets the card and
 * picks one status view from the connection flags, the camera state and whether DatabaseManager
 * reports an account. Clicks from every button go through one shared listener to
 * OnButtonClickListener.
 */
package com.calvirio.commonlib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.CameraState;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.db.DatabaseManager;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * getView is overridden without calling super, so the from/to binding of SimpleAdapter is not
 * used. Each item must be a Map whose "object" key holds an IMyCamera.
 */
public class VideoViewAdapter extends SimpleAdapter
{
	private LayoutInflater mInflater;
	Context context;
	/**
	 * Queried on each bind. A non-null account changes which status view is chosen and whether the
	 * cloud-record button is shown.
	 */
	DatabaseManager databaseManager;

	public VideoViewAdapter(Context context,
	        List<? extends Map<String, ?>> data, int resource, String[] from,
	        int[] to) {
		super(context, data, resource, from, to);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		databaseManager = new DatabaseManager(context);
	}

	/**
	 * Filled once when a card is inflated, so recycled cards skip these lookups. The five tip
	 * layouts are all hidden by initCellView, and then the setup methods show one of them.
	 */
	public class ViewHolder {
		public RelativeLayout ll_image;
		public ImageView img_snapshot;
		public TextView txt_nikename, txt_state;
		public ImageView img_state;

		public RelativeLayout ll_tip_password_wrong, ll_tip_disconnected,
		        ll_tip_connecting, ll_tip_play, ll_tip_sleep;

		public ImageView btn_item_setting;
		public ImageView btn_item_msg;

		public ImageView img_push_alarm;
		public LinearLayout ll_mask_image, ll_share;
		public TextView txt_share;
	}

	/**
	 * Stays null until setOnButtonClickListener is called, and clicks are ignored until then.
	 */
	OnButtonClickListener mListener;

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Unchecked cast. Every item must be a Map, or a ClassCastException is thrown here.
		Map<String, ?> data = (Map<String, ?>) getItem(position);
		final IMyCamera camera = (IMyCamera) data.get("object");
		ViewHolder viewHolder;
		View view = null;
		int mWidth = 0, mHeight = 0;
		// Height, lookups and click listeners are set only on a new card. A recycled card keeps
		// them.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.camera_main_item, null);

			// 16:9 preview area sized to the screen width
			mWidth = parent.getContext().getResources().getDisplayMetrics().widthPixels;
			// Integer math. A width of 1080 gives 1080*9/16 = 607 px.
			mHeight = mWidth * 9 / 16;

			viewHolder = new ViewHolder();
			viewHolder.ll_image = (RelativeLayout) convertView
			        .findViewById(R.id.ll_image);
			viewHolder.ll_image.getLayoutParams().height = mHeight;
			viewHolder.img_snapshot = (ImageView) convertView
			        .findViewById(R.id.img_snapshot);
			viewHolder.txt_nikename = (TextView) convertView
			        .findViewById(R.id.txt_nikename);

			viewHolder.txt_state = (TextView) convertView
			        .findViewById(R.id.txt_state);
			viewHolder.img_state = (ImageView) convertView
			        .findViewById(R.id.img_state);

			viewHolder.btn_item_setting = (ImageView) convertView
			        .findViewById(R.id.btn_item_setting);

			viewHolder.ll_mask_image = (LinearLayout) convertView
					.findViewById(R.id.ll_mask_image);

			viewHolder.ll_share = (LinearLayout) convertView
					.findViewById(R.id.ll_share);
			
			viewHolder.txt_share = (TextView) convertView
					.findViewById(R.id.txt_share);

			viewHolder.btn_item_msg = (ImageView) convertView
			        .findViewById(R.id.btn_item_msg);
			// Listeners are attached once and read the camera from the clicked view's tag at click
			// time, so a rebind only needs to refresh the tags.
			viewHolder.btn_item_msg.setOnClickListener(onClickListener);
			viewHolder.ll_tip_password_wrong = (RelativeLayout) convertView
			        .findViewById(R.id.ll_tip_password_wrong);
			viewHolder.ll_tip_play = (RelativeLayout) convertView
			        .findViewById(R.id.ll_tip_play);

			viewHolder.ll_tip_disconnected = (RelativeLayout) convertView
			        .findViewById(R.id.ll_tip_disconnected);

			viewHolder.ll_tip_connecting = (RelativeLayout) convertView
			        .findViewById(R.id.ll_tip_connecting);
			viewHolder.ll_tip_sleep = (RelativeLayout) convertView
			        .findViewById(R.id.ll_tip_sleep);

			viewHolder.img_push_alarm = (ImageView) convertView
			        .findViewById(R.id.img_push_alarm);

			viewHolder.btn_item_setting.setOnClickListener(onClickListener);
			viewHolder.ll_tip_play.findViewById(R.id.btn_play)
			        .setOnClickListener(onClickListener);
			viewHolder.ll_tip_disconnected.findViewById(R.id.btn_reconnect)
			        .setOnClickListener(onClickListener);

			viewHolder.ll_tip_password_wrong.findViewById(R.id.btn_modifyPassword)
				.setOnClickListener(onClickListener);
			
			viewHolder.ll_tip_sleep.findViewById(R.id.btn_wakeup)
					.setOnClickListener(onClickListener);
			view = convertView;
			// The holder stored here is what the else branch reads back for recycled views.
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}

		// The holder is null only if a recycled view arrives without a ViewHolder tag; that view
		// is then returned unbound.
		if (viewHolder != null) {
			// Tags are set on every bind because a recycled card may last have shown another
			// camera.
			viewHolder.img_snapshot.setTag(camera);
			viewHolder.btn_item_setting.setTag(camera);
			viewHolder.btn_item_setting.setTag(camera);
			viewHolder.btn_item_msg.setTag(camera);
			viewHolder.ll_tip_play.findViewById(R.id.btn_play)
			        .setTag(camera);

			viewHolder.ll_tip_disconnected.findViewById(R.id.btn_reconnect)
			        .setTag(camera);
			viewHolder.ll_tip_password_wrong.findViewById(R.id.btn_modifyPassword)
					.setTag(camera);
			
			viewHolder.ll_tip_sleep.findViewById(R.id.btn_wakeup)
					.setTag(camera);
			try {
				// Disk is read only when the snapshot is missing or recycled. The decoded bitmap
				// is stored on the camera, so later binds reuse it.
				if (camera.getSnapshot() == null
				        || camera.getSnapshot().isRecycled()) {
					if (TwsTools.isSDCardValid()) {
						String filePath = TwsTools.getFilePath(camera.getUid(),0)
						        + "/"
						        + TwsTools.getFileNameWithTime(camera.getUid(),0);
						File f = new File(filePath);
						if (f.exists()) {

							// downsample the stored snapshot to roughly 640px wide, using an even factor
							BitmapFactory.Options opts = new BitmapFactory.Options();
							// The first pass fills outWidth without allocating pixels.
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(filePath, opts);
							// Examples: width 1920 gives 3, which is odd, so 2 (about 960 px).
							// Width 2560 gives 4. Width 500 gives 0, raised to 1.
							opts.inSampleSize = opts.outWidth / 640;
							if (opts.inSampleSize < 1) {
								opts.inSampleSize = 1;
							} else if (opts.inSampleSize % 2 == 1) {
								opts.inSampleSize -= 1;
							}
							opts.inJustDecodeBounds = false;
							Bitmap bmp = BitmapFactory.decodeFile(filePath,
							        opts);
							camera.setSnapshot(bmp);
						}
					}
				} 
				// Shows the videoclip placeholder when nothing could be loaded.
				if (camera.getSnapshot() != null && !camera.getSnapshot().isRecycled()) {
					viewHolder.img_snapshot.setImageBitmap(camera.getSnapshot());
				}
				else
					viewHolder.img_snapshot.setImageResource(R.drawable.videoclip);
			} catch (OutOfMemoryError e) {
				viewHolder.img_snapshot.setImageResource(R.drawable.videoclip);
			} catch (RuntimeException e) {

			}

			// Must run before the status setup so that all earlier tips are hidden and the buttons
			// re-enabled; the setup then shows a single tip.
			initCellView(viewHolder, camera);
			setupEventView(viewHolder, camera);

			L.i("IOTCamera", "camera.isConnected()：" + camera.isConnected());
			L.i("IOTCamera", "camera.getState()：" + camera.getState());
			L.i("IOTCamera",
			        "camera.hasSetFunctionFlag()："
			                + camera.hasSetFunctionFlag());
			L.i("fragmentc", "camera.getState():" + camera.getState() + ",hash:" + hashCode());
			// Online needs: connected, state None and the function flag set. It also needs either
			// no account, or an account with a password other than "admin".
			if (camera.isConnected() && camera.getState() == CameraState.None
			        && camera.hasSetFunctionFlag()
			        && ((databaseManager.getAccount() != null && !camera.getPassword().equals("admin")) || databaseManager.getAccount() == null
					)) {
				setupOnlineView(viewHolder);
			} else {
				if (camera.getState() == CameraState.None) {
					// Without an account, a wrong password shows the modify-password tip.
					if (camera.isPasswordWrong() && databaseManager.getAccount() == null)
						{
							setupWrongPasswordView(viewHolder);
						}
					else {
						// && binds tighter than ||, so this reads as four alternatives. First,
						// connecting. Second, connected without the function flag. Third, a wrong
						// password with an account, not shared-from and not checking the password.
						// Fourth, an account, connected, with password "admin". Example: with an
						// account, connected and password "admin", the online test fails and this
						// shows connecting.
						if (camera.isConnecting()
                                || (camera.isConnected() && !camera.hasSetFunctionFlag())
								|| (
								camera.isPasswordWrong() &&
										(databaseManager.getAccount() != null &&
												!camera.isShareFrom() &&
												!camera.getCheckingpassword()) ||
										(databaseManager.getAccount() != null &&
												camera.isConnected() &&
												camera.getPassword().equals("admin")))){
							setupConnectingView(viewHolder);
                        }
						else{
							// Shows the password-error tip if all password attempts failed,
							// otherwise the plain disconnected tip.
							if(camera.isTryAllPasswordConnectFailed())
								setupResetTipView(viewHolder);
							else
								setupDisconnect(viewHolder);
						}
					}
				} else if (camera.getState() == CameraState.Rebooting
				        || camera.getState() == CameraState.WillRebooting) {
					setupRebootView(viewHolder);
                } else if (camera.getState() == CameraState.Reseting
				        || camera.getState() == CameraState.WillReseting) {
					setupResetView(viewHolder);
                } else if (camera.getState() == CameraState.Upgrading
				        || camera.getState() == CameraState.WillUpgrading) {
					setupUpgradeView(viewHolder);
                } else{
					// Any other camera state also shows the connecting look.
					setupConnectingView(viewHolder);
                }
			}
			// Runs after the status choice and does not affect it.
			refreshShareView(viewHolder, camera);
			refreshCloudRecordView(viewHolder, camera);
			// Runs last, so for source 2 it overrides the status. It shows the connecting look and
			// disables the tip buttons.
			if(camera.getCameraSource() == 2){
				setupSnapshotView(viewHolder, camera);
			}

		}

		return view;
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the IMyCamera set in getView, and the id identifies which button was
			// pressed.
			if (mListener != null)
				mListener.onButtonClick(v.getId(),
				        (IMyCamera) v.getTag());
		}
	};

	/**
	 * Resets visibility and enabled state that a recycled card may carry from its previous camera.
	 * ll_mask_image is not reset here; each status setup sets it.
	 */
	private void initCellView(ViewHolder viewHolder, IMyCamera camera) {
		viewHolder.ll_tip_password_wrong.setVisibility(View.GONE);
		viewHolder.ll_tip_disconnected.setVisibility(View.GONE);
		viewHolder.ll_tip_connecting.setVisibility(View.GONE);
		viewHolder.ll_tip_play.setVisibility(View.GONE);
		viewHolder.ll_tip_sleep.setVisibility(View.GONE);
		viewHolder.img_push_alarm.setVisibility(View.GONE);
		viewHolder.txt_nikename.setText(camera.getNickName());
		viewHolder.btn_item_setting.setEnabled(true);
		viewHolder.ll_tip_disconnected.findViewById(R.id.btn_reconnect).setEnabled(true);
		viewHolder.ll_tip_password_wrong.findViewById(R.id.btn_modifyPassword).setEnabled(true);
		viewHolder.ll_tip_sleep.findViewById(R.id.btn_wakeup).setEnabled(true);
	}

	private void setupEventView(ViewHolder viewHolder, IMyCamera camera) {
		// Reads event count index 0. A positive count shows the alarm badge.
		if (camera.getEventNum(0) > 0)
			viewHolder.img_push_alarm.setVisibility(View.VISIBLE);
		else
			viewHolder.img_push_alarm.setVisibility(View.GONE);
	}

	/**
	 * The only status view that enables ll_mask_image.
	 */
	private void setupOnlineView(ViewHolder viewHolder) {
		viewHolder.ll_tip_play.setVisibility(View.VISIBLE);
		viewHolder.ll_mask_image.setEnabled(true);
		viewHolder.txt_state.setText(context.getString(R.string.camera_state_connected));
		viewHolder.img_state.setImageResource(R.drawable.online);
	}

	public void setupWrongPasswordView(ViewHolder viewHolder) {
		viewHolder.ll_tip_password_wrong.setVisibility(View.VISIBLE);
		viewHolder.ll_mask_image.setEnabled(false);
		viewHolder.txt_state.setText(context.getString(R.string.camera_state_passwordWrong));
		viewHolder.img_state.setImageResource(R.drawable.password_error);
	}

	public void setupDisconnect(ViewHolder viewHolder) {
		viewHolder.ll_tip_disconnected.setVisibility(View.VISIBLE);
		viewHolder.ll_mask_image.setEnabled(false);
		viewHolder.txt_state.setText(context.getString(R.string.camera_state_disconnect));
		viewHolder.img_state.setImageResource(R.drawable.offline);
	}

	public void setupConnectingView(ViewHolder viewHolder) {
		viewHolder.ll_tip_connecting.setVisibility(View.VISIBLE);
		viewHolder.ll_mask_image.setEnabled(false);
		viewHolder.txt_state.setText(context.getString(R.string.camera_state_connecting));
		viewHolder.img_state.setImageResource(R.drawable.connecting);
	}
	
	
	/**
	 * Reuses the disconnected overlay with its reconnect button, but with the password-error text
	 * and icon.
	 */
	public void setupResetTipView(ViewHolder viewHolder) {
		viewHolder.ll_tip_disconnected.setVisibility(View.VISIBLE);
		viewHolder.ll_mask_image.setEnabled(false);
		viewHolder.txt_state.setText(context.getString(R.string.tip_pwd_err));
		viewHolder.img_state.setImageResource(R.drawable.password_error);
	}

	public void setupResetView(ViewHolder viewHolder) {
		viewHolder.ll_tip_connecting.setVisibility(View.VISIBLE);
		viewHolder.ll_mask_image.setEnabled(false);
		viewHolder.txt_state.setText(context.getString(R.string.process_reseting));
		viewHolder.img_state.setImageResource(R.drawable.initial);
	}

	public void setupRebootView(ViewHolder viewHolder) {
		viewHolder.ll_tip_connecting.setVisibility(View.VISIBLE);
		viewHolder.ll_mask_image.setEnabled(false);
		viewHolder.txt_state.setText(context.getString(R.string.process_rebooting));
		viewHolder.img_state.setImageResource(R.drawable.reboot);
	}

	public void setupUpgradeView(ViewHolder viewHolder) {
		viewHolder.ll_tip_connecting.setVisibility(View.VISIBLE);
		viewHolder.ll_mask_image.setEnabled(false);
		viewHolder.txt_state.setText(context.getString(R.string.process_upgrading));
		viewHolder.img_state.setImageResource(R.drawable.upgrade);
	}

	public void refreshCloudRecordView(ViewHolder viewHolder, IMyCamera camera) {
		// Both an account and cloud event support are required. Otherwise the button is hidden.
		if (databaseManager.getAccount() != null
		        && camera.isSupportCloudEventRecord()) {
			viewHolder.btn_item_msg.setVisibility(View.VISIBLE);
			viewHolder.btn_item_msg.setEnabled(true);
		}
		else
			viewHolder.btn_item_msg.setVisibility(View.GONE);
	}

	public void setupSnapshotView(ViewHolder viewHolder, IMyCamera camera) {
		// Leaves the connecting overlay as the only visible tip, and disables the tip buttons that
		// initCellView had enabled.
		viewHolder.img_snapshot.setEnabled(true);
		viewHolder.ll_tip_play.setEnabled(false);
		viewHolder.ll_tip_disconnected.findViewById(R.id.btn_reconnect)
				.setEnabled(false);

		viewHolder.ll_tip_password_wrong.findViewById(R.id.btn_modifyPassword)
				.setEnabled(false);

		viewHolder.ll_tip_sleep.findViewById(R.id.btn_wakeup)
				.setEnabled(false);
		viewHolder.ll_tip_password_wrong.setVisibility(View.GONE);
		viewHolder.ll_tip_disconnected.setVisibility(View.GONE);
		viewHolder.ll_tip_play.setVisibility(View.GONE);
		viewHolder.ll_tip_sleep.setVisibility(View.GONE);
		viewHolder.ll_tip_connecting.setVisibility(View.VISIBLE);
		viewHolder.txt_state.setText(context.getString(R.string.camera_state_connecting));
		viewHolder.img_state.setImageResource(R.drawable.connecting);

	}

	public void refreshShareView(ViewHolder viewHolder, IMyCamera camera) 
	{
		// Cameras shared to this user show a "share from" label with the sharer.
		if(camera.isShareFrom())
		{
			try {
	    	    viewHolder.txt_nikename.setText(camera.getNickName());
			} catch (Exception e)
			{
				// If reading the nickname throws, the name falls back to the share-from label.
				viewHolder.txt_nikename.setText(context.getString(R.string.title_share_from) + camera.getShareFrom());
				e.printStackTrace();
			}
	    	viewHolder.ll_share.setVisibility(View.VISIBLE);
			viewHolder.txt_share.setText(context.getString(R.string.title_share_from) + camera.getShareFrom());
		}
		else
		{
		    // For own cameras, a share state of 0 hides the label. Any other value shows the
		    // "shared" title.
		    if(camera.getShareState() == 0)
		    	viewHolder.ll_share.setVisibility(View.GONE);
		    else
		    	viewHolder.ll_share.setVisibility(View.VISIBLE);
			viewHolder.txt_share.setText(context.getString(R.string.title_shared));
		}
	}

	/**
	 * Receives the clicked view's id, for example btn_play or btn_reconnect, and the camera tagged
	 * on it.
	 */
	public interface OnButtonClickListener
	{
		void onButtonClick(int id, IMyCamera camera);
	}
}

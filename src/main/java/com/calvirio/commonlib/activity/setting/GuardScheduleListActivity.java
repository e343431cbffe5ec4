/*
 * Lists a camera's weekly guard schedules and lets the user add, edit, enable or disable, and
 * swipe-delete them. The alarm-input config is fetched on resume. Replies reach receiveIOCtrlData
 * and are posted to handler. A type 8238 reply is cached in model, and refreshSouceList groups its
 * days into one GuardScheduleModel per set of days that share the same periods. Toggling a
 * schedule goes through setConf, which refetches the config before writing the enable flags with
 * setAlarmConfig. deleteSchedule writes an emptied period straight into the cached model. A type
 * 8240 reply ends a write and reloads the list on success.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseFaceberAlarmActivity;
import com.calvirio.commonlib.adapter.ScheduleItemListAdapter;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.GuardScheduleModel;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.NavigationBar;
import com.calvirio.commonlib.swipe.SwipeMenu;
import com.calvirio.commonlib.swipe.SwipeMenuCreator;
import com.calvirio.commonlib.swipe.SwipeMenuItem;
import com.calvirio.commonlib.swipe.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class GuardScheduleListActivity extends BaseFaceberAlarmActivity implements IIOTCListener {

	SwipeMenuListView lstGuardSchedule;
	ScheduleItemListAdapter adapter;
	/**
	 * Rebuilt from model by refreshSouceList and shared with the adapter, so it must be changed in
	 * place and never reassigned.
	 */
	List<GuardScheduleModel>sourceList;
	/**
	 * True between the refetch that setConf starts and the moment it writes, so the next 8238
	 * reply goes back to setConf instead of refreshing the list.
	 */
	boolean isSetting;
	GuardScheduleModel viewModel;
	/**
	 * Last alarm-input config parsed from a 8238 reply; refreshSouceList, setConf and
	 * deleteSchedule all read or change it, so it must be filled before any of them runs.
	 */
	AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model;
	private String dev_uid;
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
			editOrCreateData(sourceList.get(position));
		}
	};
	/**
	 * Marks days 1–7 already used by every schedule except data, compared by identity so the
	 * edited schedule's own days stay free; null counts all schedules, e.g. schedules on days
	 * {1,2} and {5} give true at 1, 2 and 5, and index 0 stays false.
	 */
	public boolean[] getSettedDay(GuardScheduleModel data){
		boolean[]setteds = new boolean[8];
		
		for(GuardScheduleModel model:sourceList){
			if(model != data){
				for(int i=1;i<model.getWeekdays().length;i++){
					if(model.getWeekdays()[i])setteds[i] = true;
				}
			}
		}
		return setteds;
	}
	public void editOrCreateData(GuardScheduleModel data){
		Intent intent = new Intent();
		// Copies this screen's extras, including camera_uid, so the setting screen can find the
		// same camera.
		intent.putExtras(this.getIntent());
		intent.putExtra("data", data);
		intent.putExtra("days_setted", getSettedDay(data));
		int requestCode = getRequestCode(R.id.lstGuardSchedule );  
		intent.setClass(this, GuardScheduleSettingActivity.class);
		this.startActivityForResult(intent,requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guard_schedule_list);
		dev_uid = this.getIntent().getExtras().getString("camera_uid");
		// Takes the first camera whose uid matches ignoring case; if none matches, camera is left
		// as it was and no listener is registered.
		for (IMyCamera c : TwsDataValue.cameraList()) {
			if (c.getUid().equalsIgnoreCase(dev_uid)) {
				camera = c;
				break;
			}
		}
		setTitle(this.getResources().getString(R.string.title_camera_setting_alarm_schedule));
		initView();
		if(camera!=null)
			camera.registerIOTCListener(this);
	}

	@Override
	protected void initView() {
		super.initView();
		NavigationBar titleNav = (NavigationBar) findViewById(R.id.title_top);
		titleNav.setButton(1, R.drawable.btn_add_camera);
		titleNav.setNavigationBarButtonListener(new NavigationBar.NavigationBarButtonListener(){
			@Override
			public void OnNavigationButtonClick(int viewId) {
				if(viewId==1){    // 新增
					// Passing null excludes no schedule, so this collects every day already taken.
					boolean[]alldays= getSettedDay(null);
					boolean un =false;
					// index 0 is unused, days are 1~7
					for(int i=1;i<alldays.length;i++){
						if(alldays[i]==false){
							un=true;
							break;
						}
					}
					// A new schedule is opened only when at least one of days 1–7 is still free;
					// otherwise a toast says all days are set.
					if(un){
						GuardScheduleModel newData = new GuardScheduleModel();
						editOrCreateData(newData);
					}else{
						TwsToast.showToast(GuardScheduleListActivity.this, GuardScheduleListActivity.this.getString(R.string.tips_guard_all_day_setted));
					}
				}
			}
		});

		lstGuardSchedule = (SwipeMenuListView) findViewById(R.id.lstGuardSchedule);
		sourceList = new ArrayList<GuardScheduleModel>();
		adapter = new ScheduleItemListAdapter(this,sourceList);
		adapter.setToggleButtonListner(new ScheduleItemListAdapter.OnToggleButtonClickListener(){
			@Override
			public void onClick(int position, boolean isChecked) {
				// Changes the enable flag on the list item; setConf then refetches the config and
				// copies this flag onto each of the item's days.
				viewModel = sourceList.get(position);
				viewModel.setEnable(isChecked);
				setConf();
			}
		});
		SwipeMenuCreator creator = new SwipeMenuCreator(){
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						GuardScheduleListActivity.this);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
																	  0x3F, 0x25)));
				// One red delete button, 80 dp wide and 200 dp tall after dip2px converts it to
				// pixels.
				deleteItem.setWidth(TwsTools.dip2px(GuardScheduleListActivity.this, 80));
				deleteItem.setHeight(TwsTools.dip2px(GuardScheduleListActivity.this, 200));
				menu.addMenuItem(deleteItem);
			}
		};
		lstGuardSchedule.setMenuCreator(creator);
		lstGuardSchedule.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the only menu item created above, the delete button.
				switch (index) {
					case 0:
						deleteSchedule(position);
						break;
				}
			}
		});
		lstGuardSchedule.setAdapter(adapter);
		lstGuardSchedule.setOnItemClickListener(itemClickListener);
	}


	/**
	 * Suppresses the success toast and failure alert for the 8240 reply that follows a delete;
	 * setConf clears it again.
	 */
	private boolean isDelete;
	/**
	 * Clears and disables the schedule's first time model, then copies its parsed period onto each
	 * of its weekdays in the cached model and sends the whole config; needs model from an earlier
	 * 8238 reply.
	 */
	private void deleteSchedule(int position) {
		isDelete = true;
		GuardScheduleModel data = sourceList.get(position);
		data.getTimeModel1().setEmptyTime();
		data.getTimeModel1().setEnable(false);
		if(data!=null){
			for(int i=1;i<model.Week.length;i++){    /*** 时间表 , 0 不使用,1~7 使用	*/
				if(data.getWeekdays()[i]){
					this.model.Week[i] = data.getTimeModel1() .parse2PeriodTime();
				}
			}
			setAlarmConfig(model);
		}
	}

	public void goSetting(View view){
		Intent intent = new Intent();
		intent.putExtras(this.getIntent());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if(camera!=null){
	    	camera.unregisterIOTCListener(this);
	    }
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	
	void refreshSouceList(){
		sourceList.clear();
		for(int i=1;i<model.Week.length;i++){    /**时间表 , 0 不使用,1~7 使用	 **/
			AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime weekmodel = model.Week[i];
			// The hour, minute and second fields of both periods are summed, and a day whose sum
			// is 0 is skipped as having no schedule.
			int t1task = weekmodel.TimePeriod[0].Start.hour+weekmodel.TimePeriod[0].Start.minute+weekmodel.TimePeriod[0].Start.second +
						weekmodel.TimePeriod[0].End.hour+weekmodel.TimePeriod[0].End.minute+weekmodel.TimePeriod[0].End.second;
			int t2task = weekmodel.TimePeriod[1].Start.hour+weekmodel.TimePeriod[1].Start.minute+weekmodel.TimePeriod[1].Start.second +
						weekmodel.TimePeriod[1].End.hour+weekmodel.TimePeriod[1].End.minute+weekmodel.TimePeriod[1].End.second;
			int tasks = t1task+t2task;
			if(tasks == 0)continue;  // 如果无定时，忽略
			GuardScheduleModel data = null;
			// Days with the same enable flag and the same start and end hours and minutes for both
			// periods share one entry; seconds are not compared. For example, days 1 and 3 both
			// enabled 08:00–12:00 with an empty second period become one entry with weekdays[1]
			// and [3] set.
			for(GuardScheduleModel m:sourceList){
				if(m.getTimeModel1().isEnable()==(weekmodel.flag==0x1) &&
					weekmodel.TimePeriod[0].Start.hour == m.getTimeModel1().getFromHour1() &&
					weekmodel.TimePeriod[0].Start.minute == m.getTimeModel1().getFromMin1() &&
					weekmodel.TimePeriod[0].End.hour == m.getTimeModel1().getToHour1() &&
					weekmodel.TimePeriod[0].End.minute == m.getTimeModel1().getToMin1() &&
					weekmodel.TimePeriod[1].Start.hour == m.getTimeModel1().getFromHour2() &&
					weekmodel.TimePeriod[1].Start.minute == m.getTimeModel1().getFromMin2() &&
					weekmodel.TimePeriod[1].End.hour == m.getTimeModel1().getToHour2() &&
					weekmodel.TimePeriod[1].End.minute == m.getTimeModel1().getToMin2()
					){
					data = m;
					break;
				}
			}
			if(data==null){
				boolean[]weekDays = new boolean[8];
				// The first day with a new period pattern creates an entry with an empty
				// eight-slot weekday array, index 0 unused.
				data = new GuardScheduleModel(weekDays,null,weekmodel);
				sourceList.add(data);
			}
			data.getWeekdays()[i] = true;
		}
		
		for(GuardScheduleModel m : sourceList){
			// Each entry's name is looked up on the camera from an id built from its weekday
			// flags; a null or empty name shows the "unset" string.
			int id = TwsTools.getIdByBooleanArray(m.getWeekdays()); // 天数ID
			String g_name = camera.getGuardScheduleName(this,id,0);  // Camera 上的 布防名称
			m.setName(g_name);
			if(m.getName()==null ||  m.getName().isEmpty())m.setName(getString(R.string.unset));
		}
		adapter.notifyDataSetChanged();
		// The all-day description is shown only when no entry is both enabled and has a non-empty
		// time.
		boolean b=false;
		for(int i=0;i<sourceList.size();i++){
			if(sourceList.get(i).getTimeModel1().isEnable()&&!sourceList.get(i).getTimeModel1().isEmptyTime()){
				b=true;
				break;
			}
		}
		if(b){
			findViewById(R.id.ll_allday_desc).setVisibility(View.GONE);
		}else {
			findViewById(R.id.ll_allday_desc).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs the reply on the looper the handler was created with, whatever thread receiveIOCtrlData
	 * was called on.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			byte[] buf = data.getByteArray("data");
			switch (msg.what)
			{
				case 8238:
					dismissLoadingProgress();
					// The reply is stored even when result is non-zero, but the list is refreshed
					// or a write continued only on result 0.
					model = new AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg(buf);
					if(model.result == 0x00){
						if(isSetting)setConf();
						else refreshSouceList();
					}
					break;
				case 8240:
					/*** 响应设置结果 SMsgAVIoctrlCommomResp	 **/
					isSetting=false;
					AVIOCTRLDEFs.SMsgAVIoctrlCommomResp result = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(buf);
					dismissLoadingProgress();
					if(result.result==0){
						if(!isDelete)TwsToast.showToast(GuardScheduleListActivity.this, getString(R.string.success));
						refreshSouceList();
					}else{
						if(!isDelete)alert(getString(R.string.alert_setting_fail));
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onResume(){
		super.onResume();
		// Refetches the config on every resume, which also reloads the list after returning from
		// the setting screen.
		getAlarmConfig();
	}
	/**
	 * Two-step write: the first call sets isSetting and refetches the config, and the resulting
	 * 8238 reply calls back in with isSetting true to copy viewModel's enable flag onto its days
	 * and send the config.
	 */
	private void setConf(){
		isDelete = false;
		if(!isSetting){
			isSetting=true;
			getAlarmConfig();
		}else{
			if(viewModel != null){
				isSetting = false;
				for(int i=1;i<model.Week.length;i++){    /*** 时间表 , 0 不使用,1~7 使用	**/
					if(viewModel.getWeekdays()[i]){
						model.Week[i].flag = viewModel.getTimeModel1().isEnable()?1:0;
					}
				}
				setAlarmConfig(model);
			}
		}
	}

	@Override
	public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {}

	@Override
	public void receiveSessionInfo(IMyCamera camera, int resultCode) { }

	@Override
	public void receiveIOCtrlData(IMyCamera camera, int avChannel,int avIOCtrlMsgType, byte[] data) {
		Bundle bd = new Bundle();
		bd.putInt("sessionChannel", avChannel);
		bd.putByteArray("data", data);
		Message msg = new Message();
		msg.what = avIOCtrlMsgType;
		msg.setData(bd);
		// Only the message type, channel and payload are carried to handler; the camera argument
		// is dropped.
		handler.sendMessage(msg);
	}

	@Override
	public void initSendAudio(IMyCamera camera, boolean isOK) {
	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate,
			int frameRate, int onlineNum, int frameCount,
			int incompleteFrameCount) {
	}

	@Override
	public void receiveRecordingData(IMyCamera camera, int avChannel,
			int recordStatus, String path) {}

	@Override
	public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] bytImg, int length, byte[] bytHeader, int headerlen) {}

	@Override
	public void receiveRGBData(IMyCamera camera, int chanelId, byte[] pRGBFrame, int width, int height) {}
}

/*
 * Shows the users a device has been shared with and lets the user select and delete those shares.
 * Each row shows a display name and creation time, plus either a selection check box or an edit
 * icon depending on showCheckBox. checkAllBoxs, showCheckBoxs and hideCheckBoxs switch that mode,
 * refresh the list and notify the OnDataChangeListener. The isChecked flags on the
 * SharedDeviceView items are the shared selection state: row check boxes write them and delete
 * reads them. delete sends the selected ids and the device uid to the server after a confirmation
 * dialog, and on success removes those items and leaves selection mode.
 */
package com.calvirio.commonlib.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.account.SharedDevicesActivity;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.ImageFetcher;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedDevicesItemListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<SharedDeviceView> sourceList;
    private ImageFetcher imageFetcher;
    /**
     * Sent as the cid field of the delete request.
     */
    private String dev_uid;
    private Context context;
    private boolean showCheckBox = false;
    /**
     * Only one listener is held; addDataChangeListener replaces any earlier one.
     */
    private OnDataChangeListener listener;

    public interface OnDataChangeListener {
        void onDataChange(List<SharedDeviceView> data);

    }

    public void addDataChangeListener(OnDataChangeListener listener) {
        this.listener = listener;
    }

    public boolean isShowCheckBox() {
        return showCheckBox;
    }

    public SharedDevicesItemListAdapter(Context context, List<SharedDeviceView> sourceList, ImageFetcher imageFetcher, String dev_uid) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.sourceList = sourceList;
        this.imageFetcher = imageFetcher;
        this.dev_uid = dev_uid;
    }

    /**
     * Enters selection mode with every item marked; with a null list it still switches mode and
     * passes null to the listener.
     */
    public void checkAllBoxs() {
        showCheckBox = true;
        if (sourceList != null) {
            for (int i = 0; i < sourceList.size(); i++) {
                sourceList.get(i).isChecked = true;
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onDataChange(sourceList);
        }
    }

    /**
     * Enters selection mode keeping each item's current isChecked value, so earlier selections
     * reappear checked.
     */
    public void showCheckBoxs() {
        showCheckBox = true;
        notifyDataSetChanged();
        if (listener != null) {
            listener.onDataChange(sourceList);
        }
    }

    /**
     * Leaves selection mode and clears every isChecked flag, so a later delete finds nothing
     * selected until the user checks rows again.
     */
    public void hideCheckBoxs() {
        showCheckBox = false;
        if (sourceList != null) {
            for (int i = 0; i < sourceList.size(); i++) {
                sourceList.get(i).isChecked = false;
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onDataChange(sourceList);
        }

    }

    @Override
    public int getCount() {
        return sourceList.size();
    }

    @Override
    public Object getItem(int i) {
        return sourceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewgroup) {
        if (sourceList == null || (this.sourceList.size() < i - 1)) {
            return null;
        }

        final
        SharedDeviceView info = this.sourceList.get(i);
        if (info == null) {
            return null;
        }


        ViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.view_list_item_shared_devices, null);
            holder = new ViewHolder();
            holder.txt_create_time = (TextView) view.findViewById(R.id.txt_create_time);
            holder.txt_nickName = (TextView) view.findViewById(R.id.txt_nickname);
            holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.iv_edit = (ImageView) view.findViewById(R.id.iv_edit);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {
            String nickName = info.shareName != null ? info.shareName
                    : (TextUtils.isEmpty(info.firstName) ? info.email : info.firstName);
            holder.txt_nickName.setText(nickName);
            holder.txt_create_time.setText(view.getContext().getString(R.string.created_on) + " " + info.createdTime);
            if (showCheckBox) {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.iv_edit.setVisibility(View.GONE);
            } else {
                holder.checkbox.setVisibility(View.GONE);
                holder.iv_edit.setVisibility(View.VISIBLE);
            }
            // setChecked does not fire the OnClickListener, so restoring the box state never
            // writes back into info.
            holder.checkbox.setChecked(info.isChecked);
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only user clicks update the model here; the data-change listener is not
                    // notified.
                    info.isChecked = ((CheckBox) v).isChecked();
                }
            });
            holder.iv_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SharedDevicesActivity) context).showPopupWindow(info.id, info.shareName);
                }
            });
        }

        return view;
    }

    /**
     * Collects ids and positions of checked items; with none checked it shows a hint toast and
     * returns before any dialog. The context must be a BaseAppCompatActivity for the dialog and
     * request casts.
     */
    public void delete() {
        final JSONObject jsonObject = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        // Positions are recorded now and resolved against sourceList only after the server
        // answers.
        final List<Integer> deleteIndexs = new ArrayList<Integer>();
        try {

            for (int i = 0; i < sourceList.size(); i++) {
                if (sourceList.get(i).isChecked) {
                    jsonArray.put(sourceList.get(i).id);
                    deleteIndexs.add(i);
                }
            }
            if (jsonArray.length() == 0) {
                TwsToast.showToast(context, context.getString(R.string.tips_check_record));
                return;
            }
            jsonObject.put("cid", dev_uid);
            jsonObject.put("ids", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((BaseAppCompatActivity) context).showYesNoDialog(context.getResources().getString(R.string.delete_share_content), "", context.getResources().getString(R.string.delete), context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button sends the request; the other button just closes the
                // dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {//确定删除
                    new ActivityApiRequestUtil((BaseAppCompatActivity) context).postByUser("https://api.camera-service.example/api/CameraShare/Delete", jsonObject, new TenvisApiHttpUtil.ResponseHandler() {

                        @Override
                        public void onResponse(TenvisApiResultModel response) {
                            // On code 0 the matching items are gathered first and then removed
                            // together with removeAll, which avoids the index shifts that removing
                            // by position one at a time would cause. SharedDeviceView does not
                            // override equals, so removeAll matches these exact objects.
                            if (response.getCode() == 0) {
                                try {
                                    TwsToast.showToast(context, context.getString(R.string.success));
                                    List<SharedDeviceView> list = new ArrayList<>();
                                    for (int i = 0; i < deleteIndexs.size(); i++) {
                                        list.add(sourceList.get(deleteIndexs.get(i)));
                                    }
                                    sourceList.removeAll(list);
                                    // hideCheckBoxs also refreshes the list and hands the
                                    // shortened list to the listener.
                                    hideCheckBoxs();
                                    showResultPop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (response.getCode() == 204) {
                                TwsToast.showToast(context, context.getString(R.string.tips_data_exp));
                            } else if (response.getCode() == 103) {
                                TwsToast.showToast(context, context.getString(R.string.tip_camera_not_found));
                            } else if (response.getCode() == 107) {
                                TwsToast.showToast(context, context.getString(R.string.tips_data_exp));
                            }

                        }

                    });
                }
            }
        });
    }

    public void showResultPop() {
        ((BaseAppCompatActivity) context).showSuccessToast(new TwsProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(TwsProgressDialog twsProgressDialog) {

            }
        });

    }


    public final class ViewHolder {
        public TextView txt_nickName;
        public TextView txt_create_time;
        public CheckBox checkbox;
        public ImageView iv_edit;
    }

    /**
     * Mutable row model; isChecked is the selection flag that the row check box writes and delete
     * reads.
     */
    public static class SharedDeviceView {
        public String shareName;
        public String firstName;
        public String lastName;
        public String createdTime;
        public String email;
        public String id;
        public boolean isChecked;
    }

}

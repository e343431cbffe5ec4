/*
 * Feeds a list view with one row per CameraModel, each row showing the model's picture and name.
 * The list comes either from CameraModel.getCameraModelList() or from the caller. The row layout
 * is the built-in item layout unless setLayout gave another. getView inflates a row only when no
 * recycled view is passed, keeps its two child views in a ViewHolder stored as the view's tag, and
 * then fills them for the current position.
 */
package com.calvirio.commonlib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.util.ImageFetcher;

import java.util.List;

public class CameraModelItemListAdapter extends BaseAdapter {
    List<CameraModel> sourceItemList;
    private LayoutInflater mInflater;
    private Activity activity;
    private ImageFetcher mImageFetcher;
    int layout;

    public void setImageFetcher(ImageFetcher imageFetcher){
        this.mImageFetcher=imageFetcher;
    }

    /**
     * With this constructor the activity field stays null.
     */
    public CameraModelItemListAdapter(Context context){
        this.mInflater = LayoutInflater.from(context);
        sourceItemList= CameraModel.getCameraModelList();
    }
    /**
     * The context must be an Activity, because it is cast on the next line; any other Context
     * throws ClassCastException.
     */
    public CameraModelItemListAdapter(Context context,List<CameraModel> sourceList){
        this.activity = (Activity)context;
        this.mInflater = LayoutInflater.from(context);
        this.sourceItemList=sourceList;
    }

    /**
     * A value of 0 keeps adapter_view_cameramodel_item. A custom layout must contain img_pic and
     * txt_title, since getView uses both without null checks. Call this before rows are created,
     * because recycled rows keep the layout they were inflated with.
     */
    public void setLayout(int layout){
        this.layout=layout;
    }

    private int getLayout(){
        return layout;
    }

    @Override
    public int getCount() {
        return sourceItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return sourceItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (sourceItemList==null || sourceItemList.size()<position)
            return null;

        ViewHolder holder = null;
        final CameraModel item=sourceItemList.get(position);
        // 根据position获得对应的view。 convertView 为历史view，如果有值的话就不再生成新的，否则从mInflater重新生成。
        if (convertView == null) {
            int id= layout==0? R.layout.adapter_view_cameramodel_item:layout;
            // 生成 对应的view
            convertView = mInflater.inflate(id, null);
            // holder保存 ListView要显示的具体部件对象。
            holder = new ViewHolder();
            holder.img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
            holder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions 0 to 2 get linear_border_right and position 3 onward gets
        // linear_border_rightup. It is set on every bind so that a recycled row does not keep its
        // old background.
        if (position>2)
            convertView.setBackgroundResource(R.drawable.linear_border_rightup);
        else
            convertView.setBackgroundResource(R.drawable.linear_border_right);


        // 具体设定各个 界面元素的内容。
        holder.img_pic.setImageResource(item.getCameraPic());
        holder.txt_title.setText(item.getModelName());
        return convertView;
    }

    public final class ViewHolder {
        public ImageView img_pic;
        public TextView txt_title;
    }
}

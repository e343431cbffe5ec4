/*
 * A reusable page header made of a title, a left block (back icon or text) and a right block
 * (text, one icon, icon plus text, or two icons). The layout is inflated into this RelativeLayout
 * once at construction, and each public setter then switches visibility among the child views for
 * one of these modes and attaches the given click listener. Most setters also give the title the
 * same 50dp padding on both sides. A null listener never clears one that an earlier call attached.
 */
package com.calvirio.commonlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;

public class HeaderView extends RelativeLayout{

	private Context context;
	private int rightIcon;
	private String rightText;
	private int rightTextColor;
	private String title;
	//实体类控件
	LinearLayout ll_head_left;
	LinearLayout ll_head_right;
	TextView txt_header;//创建返回的上一级标题内容
	ImageView img_header_left_icon;//创建首页的返回图标
	ImageView img_header_right_icon;
	ImageView img_header_right1_icon;
	TextView txt_header_right;//创建右侧图标文
	TextView txt_header_left;//创建返回文本控件
	/**
	 * Set true by showLeftIcon and false by hideLeftIcon and initView.
	 */
	private boolean showLeftIncon;
	public HeaderView(Context context) {
		super(context);
		initView(context);
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public HeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	public HeaderView(Context context, AttributeSet attrs, int defStyleAttr,
					  int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}
	/**
	 * Inflating with attachToRoot true makes the header's views children of this layout, so the
	 * findViewById calls below search this view.
	 */
	private void initView(Context context) {
		this.context = context;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.view_header, this, true);
		ll_head_left = (LinearLayout) findViewById(R.id.ll_head_left);
		ll_head_right = (LinearLayout) findViewById(R.id.ll_head_right);
		txt_header = (TextView) findViewById(R.id.txt_header);
		img_header_left_icon = (ImageView) findViewById(R.id.img_header_left_icon);
		img_header_right_icon = (ImageView) findViewById(R.id.img_header_right_icon);
		img_header_right1_icon = (ImageView) findViewById(R.id.img_header_right1_icon);
		txt_header_right = (TextView) findViewById(R.id.txt_header_right);
		txt_header_left = (TextView) findViewById(R.id.txt_header_left);
		showLeftIncon = false;
	}

	public void setTitle(String title) {
		this.title = title;
		txt_header.setVisibility(View.VISIBLE);
		txt_header.setText(title);
	}



	/**
	 * 创建首页的返回图标
	 */
	public void showLeftIcon(OnClickListener onLeftClick) {
		// Switches the left block to icon mode, hiding the left text.
		showLeftIncon = true;
		ll_head_left.setVisibility(View.VISIBLE);
		txt_header_left.setVisibility(View.GONE);
		img_header_left_icon.setVisibility(View.VISIBLE);
		if(null != onLeftClick) {
			ll_head_left.setOnClickListener(onLeftClick);
		}
		// dip2px converts 50dp to pixels for this context; the padding is equal on both sides.
		txt_header.setPadding(TwsTools.dip2px(context, 50),0,TwsTools.dip2px(context, 50),0);
	}
	/**
	 * Hides the whole left block, including any left text.
	 */
	public void hideLeftIcon() {
		showLeftIncon = false;
		ll_head_left.setVisibility(View.GONE);
	}
	/**
	 * Text mode for the left block; the back icon is hidden.
	 */
	public void setLeftText(String txt_header_left, OnClickListener onLeftClick) {
		ll_head_left.setVisibility(View.VISIBLE);
		img_header_left_icon.setVisibility(View.GONE);
		this.txt_header_left.setText(txt_header_left);
		this.txt_header_left.setVisibility(View.VISIBLE);
		if(null != onLeftClick) {
			ll_head_left.setOnClickListener(onLeftClick);
		}
		txt_header.setPadding(TwsTools.dip2px(context, 50),0,TwsTools.dip2px(context, 50),0);
	}
	/**
	 * Changes only the text and makes the right block visible; icon visibility, text visibility
	 * and the click listener stay as they were.
	 */
	public void changeRightText(String txt_right) {
		this.rightText = txt_right;
		ll_head_right.setVisibility(View.VISIBLE);
		txt_header_right.setText(txt_right);
		txt_header.setPadding(TwsTools.dip2px(context, 50),0,TwsTools.dip2px(context, 50),0);
	}
	/**
	 * Text-only mode: both right icons are hidden.
	 */
	public void setRightText(String txt_right,OnClickListener onRightClick) {
		this.rightText = txt_right;
		img_header_right_icon.setVisibility(View.GONE);
		img_header_right1_icon.setVisibility(View.GONE);
		txt_header_right.setVisibility(View.VISIBLE);
		ll_head_right.setVisibility(View.VISIBLE);
		txt_header_right.setText(txt_right);
		if(null != onRightClick) {
			ll_head_right.setOnClickListener(onRightClick);
		}
		txt_header.setPadding(TwsTools.dip2px(context, 50),0,TwsTools.dip2px(context, 50),0);
	}
	public void hideRight() {
		ll_head_right.setVisibility(View.GONE);
		txt_header.setPadding(TwsTools.dip2px(context, 50),0,TwsTools.dip2px(context, 50),0);
	}
	/**
	 * Shows the first icon next to the text and hides the second icon; the colour is a colour
	 * value, not a resource id.
	 */
	public void setRightIconText(int rightIcon, String txt_right, int rightTextColor, OnClickListener onRightClick) {
		this.rightIcon = rightIcon;
		img_header_right_icon.setVisibility(View.VISIBLE);
		img_header_right_icon.setImageResource(rightIcon);
		img_header_right1_icon.setVisibility(View.GONE);
		txt_header_right.setVisibility(View.VISIBLE);
		this.rightText = txt_right;
		ll_head_right.setVisibility(View.VISIBLE);
		txt_header_right.setText(txt_right);
		txt_header_right.setTextColor(rightTextColor);
		if(null != onRightClick) {
			ll_head_right.setOnClickListener(onRightClick);
		}
		txt_header.setPadding(TwsTools.dip2px(context, 50),0,TwsTools.dip2px(context, 50),0);
	}
	/**
	 * Single-icon mode: the text and the second icon are hidden, and the listener goes on the
	 * whole right block.
	 */
	public void setRightIcon(int rightIcon, OnClickListener onRightClick) {
		this.rightIcon = rightIcon;
		ll_head_right.setVisibility(View.VISIBLE);
		img_header_right_icon.setVisibility(View.VISIBLE);
		img_header_right_icon.setVisibility(View.VISIBLE);
		img_header_right1_icon.setVisibility(View.GONE);
		txt_header_right.setVisibility(View.GONE);
		img_header_right_icon.setImageResource(rightIcon);
		if(null != onRightClick) {
			ll_head_right.setOnClickListener(onRightClick);//设置右侧控件事件
		}
		txt_header.setPadding(TwsTools.dip2px(context, 50),0,TwsTools.dip2px(context, 50),0);
	}

	/**
	 * TextView.setTextSize(int) treats the value as sp.
	 */
	public void setTitleTextSize(int size){
		txt_header.setTextSize(size);
	}
	/**
	 * Two-icon mode: each listener goes on its own icon rather than the right block, and the title
	 * size is fixed at 14sp.
	 */
	public void setRightIcon(int rightIcon, int rightIcon1, OnClickListener onRightClick,OnClickListener onRightClick1) {
		ll_head_right.setVisibility(View.VISIBLE);
		this.rightIcon = rightIcon;
		img_header_right_icon.setVisibility(View.VISIBLE);
		img_header_right_icon.setImageResource(rightIcon);
		txt_header_right.setVisibility(View.GONE);
		txt_header.setTextSize(14);
		txt_header_right.setClickable(false);
		img_header_right1_icon.setClickable(true);
		img_header_right_icon.setClickable(true);
		img_header_right1_icon.setVisibility(View.VISIBLE);
		img_header_right1_icon.setImageResource(rightIcon1);
		if(null != onRightClick) {
			img_header_right_icon.setOnClickListener(onRightClick);
		}
		if(null != onRightClick1){
			img_header_right1_icon.setOnClickListener(onRightClick1);
		}
		txt_header.setPadding(TwsTools.dip2px(context, 50),0,TwsTools.dip2px(context, 50),0);
	}
	/**
	 * Shows only the second icon; it does not change the right block's visibility or listeners, so
	 * the icon appears only if that block is already visible.
	 */
	public void setRightIcon1(int rightIcon1) {
		img_header_right_icon.setVisibility(View.GONE);
		txt_header_right.setVisibility(View.GONE);
		img_header_right1_icon.setVisibility(View.VISIBLE);
		img_header_right1_icon.setImageResource(rightIcon1);
	}
}

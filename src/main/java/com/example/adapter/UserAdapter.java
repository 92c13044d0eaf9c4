/*
 * Binds UserBean entries to rows showing avatar, name, age, car count, driving years and distance.
 * When isRequest is true, each row also shows allow and reject buttons. A button tap sends
 * handleFriendReqCode to the caller's handler and then starts HandleFriendReqThread with the
 * current user's credentials, the row user's uid, the choice and the position. The thread receives
 * the three result codes given to the constructor, which also go to that handler. The adapter owns
 * none of these codes; it only forwards them.
 */
package com.example.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.asynctask.SetURL2ImageViewAsyncTask;
import com.example.bean.UserBean;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.R;
import com.example.thread.HandleFriendReqThread;
import com.example.util.OtherConvert;
import com.example.util.OtherUtils;

import java.util.List;

public class UserAdapter extends BaseAdapter {

	private List<UserBean> userList;
	private LayoutInflater mInflater;
	/**
	 * Fixed at construction, so every recycled row's holder matches the mode it was built for.
	 */
	private boolean isRequest;
	private Handler mHandler;
	private int handleFriendReqCode;
	private int handleFriendReqAllowSuccessCode;
	private int handleFriendReqRejectSuccessCode;
	private int handleFriendReqErrorCode;

	class ViewHolder{
		ImageView avatorIV;
		TextView usernameTV;
		TextView ageTV;
		TextView carCountTV;
		TextView driveAgeTV;
		TextView stepDistanceTV;
		Button allowBtn;
		Button rejectBtn;
		LinearLayout btnsLL;
	}
	
	public UserAdapter(Context mContext, Handler handler, int handleFriendReqAllowSuccessCode, int handleFriendReqRejectSuccessCode, 
			int handleFriendReqErrorCode, int handleFriendReqCode, List<UserBean> userList, boolean isRequest){
		this.mInflater = LayoutInflater.from(mContext);
		this.mHandler = handler;
		this.handleFriendReqAllowSuccessCode = handleFriendReqAllowSuccessCode;
		this.handleFriendReqRejectSuccessCode = handleFriendReqRejectSuccessCode;
		this.handleFriendReqErrorCode = handleFriendReqErrorCode;
		this.handleFriendReqCode = handleFriendReqCode;
		this.userList = userList;
		this.isRequest = isRequest;
	}
	
	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_user, null);
			viewHolder = new ViewHolder();
			viewHolder.avatorIV = (ImageView) convertView.findViewById(R.id.avatorIV);
			viewHolder.usernameTV = (TextView) convertView.findViewById(R.id.usernameTV);
			viewHolder.ageTV = (TextView) convertView.findViewById(R.id.ageTV);
			viewHolder.carCountTV = (TextView) convertView.findViewById(R.id.carCountTV);
			viewHolder.driveAgeTV = (TextView) convertView.findViewById(R.id.driveAgeTV);
			viewHolder.stepDistanceTV = (TextView) convertView.findViewById(R.id.stepDistanceTV);
			// Button views are looked up only in request mode; otherwise those holder fields stay
			// null and are never touched.
			if(isRequest){
				viewHolder.allowBtn = (Button) convertView.findViewById(R.id.allowBtn);
				viewHolder.rejectBtn = (Button) convertView.findViewById(R.id.rejectBtn);
				viewHolder.btnsLL = (LinearLayout) convertView.findViewById(R.id.btnsLL);
			}
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		UserBean uBean = userList.get(position);
		
		// hasAvator "0" means no uploaded avatar; any other value is part of the file name, for
		// example uid 12 and 2 give 12_2.jpg.
		if(!"0".equals(uBean.hasAvator)){
			String picPath = "http://203.0.113.45:8081/assistant/upload/avator/" + uBean.uid + "_" + uBean.hasAvator + ".jpg";
			viewHolder.avatorIV.setTag(picPath);
			SetURL2ImageViewAsyncTask mTask = new SetURL2ImageViewAsyncTask(viewHolder.avatorIV, MyApplication.getmAvatorCacheDirPath(), MyApplication.getmImageCache());
			mTask.execute(picPath);
		}else{
			viewHolder.avatorIV.setTag(null);
			viewHolder.avatorIV.setImageResource(R.drawable.head_default);
		}
		viewHolder.usernameTV.setText(uBean.username);
		//	-----------------------------------Age-----------------------------------
		if(!"".equals(uBean.birthday) && !"-".equals(uBean.birthday)){
			viewHolder.ageTV.setText(OtherConvert.date2Age(uBean.birthday));
		}else{
			viewHolder.ageTV.setText("0");
		}
		//	-----------------------------------Car Counts-----------------------------------
		viewHolder.carCountTV.setText(String.valueOf(uBean.cars.size()));
		//	-----------------------------------Drive Age-----------------------------------
		if(!"".equals(uBean.firstDrive) && !"-".equals(uBean.firstDrive)){
			viewHolder.driveAgeTV.setText(OtherConvert.date2Age(uBean.firstDrive));
		}else{
			viewHolder.driveAgeTV.setText("0");
		}
		//	-----------------------------------Step  Distance-----------------------------------
		viewHolder.stepDistanceTV.setText(String.valueOf(OtherUtils.countRunDistance(uBean.cars)).split("\\.")[0]);
		if(isRequest){
			// The button bar is always visible in request mode, since the mode never changes per
			// row.
			viewHolder.btnsLL.setVisibility(View.VISIBLE);
			viewHolder.allowBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// This is queued before the thread starts, so it reaches the handler ahead of
					// any message the thread sends.
					mHandler.sendEmptyMessage(handleFriendReqCode);
					// true marks an accept; position lets the caller find the row the result
					// refers to.
					HandleFriendReqThread mThread = new HandleFriendReqThread(
							mHandler, handleFriendReqAllowSuccessCode, handleFriendReqRejectSuccessCode, 
							handleFriendReqErrorCode, MyApplication.getCurrentUser().uid, MyApplication.getCurrentUser().password, 
							userList.get(position).uid, true, position);
					mThread.start();
				}});
			viewHolder.rejectBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mHandler.sendEmptyMessage(handleFriendReqCode);
					// Same request as accept but with false, marking a rejection.
					HandleFriendReqThread mThread = new HandleFriendReqThread(
							mHandler, handleFriendReqAllowSuccessCode, handleFriendReqRejectSuccessCode, 
							handleFriendReqErrorCode, MyApplication.getCurrentUser().uid, MyApplication.getCurrentUser().password, 
							userList.get(position).uid, false, position);
					mThread.start();
				}});
		}
		return convertView;
	}

}

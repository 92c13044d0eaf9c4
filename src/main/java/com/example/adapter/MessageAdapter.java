/*
 * Binds a list of MessageBean to list rows that show avatar, author, relative time, text, like
 * count and a picture grid, and wires each row's buttons. Likes run GoodOperatinAsyncTask, and
 * forwarding runs ForwardMessageThread, which reports back through this adapter's Handler. On code
 * 52 the handler inserts a copy of the forwarded message at index 0 of the caller's list and
 * refreshes the view. The comment button records its row in cntIndex and opens CommentActivity for
 * result 54. Avatar and row taps publish the author through MyApplication and open
 * UserInfoActivity.
 */
package com.example.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.asynctask.GoodOperatinAsyncTask;
import com.example.asynctask.SetURL2ImageViewAsyncTask;
import com.example.bean.MessageBean;
import com.example.hddriverassistant.CommentActivity;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.R;
import com.example.hddriverassistant.UserInfoActivity;
import com.example.thread.ForwardMessageThread;
import com.example.util.OtherConvert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter{

	private List<MessageBean> msgList;
	private LayoutInflater mInflater;
	/**
	 * One pattern both stamps new forwarded messages and parses message times, so stored times
	 * must match it for relative display to work.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
	private Activity mActivity;
	private Handler mHandler;
	/**
	 * Row whose comment screen was opened last, read back through getCntIndex.
	 */
	private int cntIndex;
	
	class ViewHolder{
		ImageView avatorIV;
		TextView usernameTV;
		TextView timeTV;
		TextView contentTV;
		TextView countTV;
		ImageView goodIV;
		GridView picGV;
		ImageView forwordBtn;
		ImageView commentBtn;
	}
	
	public MessageAdapter(List<MessageBean> msgList, Activity mActivity){
		this.msgList = msgList;
		this.mActivity = mActivity;
		this.mInflater = LayoutInflater.from(mActivity);
		initHandler();
	}
	
	private void initHandler(){
		// The no-argument Handler binds to the constructing thread's Looper, so when the adapter
		// is built on the UI thread the list edit and notifyDataSetChanged run there.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
					case 52:
						Toast.makeText(mActivity, "转发成功!", Toast.LENGTH_SHORT).show();
						// The thread puts the new message id in arg1 and the clicked position in
						// arg2.
						String newMid = String.valueOf(msg.arg1);
						int position = msg.arg2;
						// The row is found again by mid because earlier inserts at index 0 shift
						// positions. Example: clicked at 3, one forward inserted meanwhile, so the
						// scan finds it at 4. With no match, arg2 is used. If several rows share
						// the mid, the last one wins.
						for (int i = 0; i < msgList.size(); i++) {
							if (msgList.get(i).mid.equals(msg.obj)) {
								position = i;
							}
						}
						// The copy keeps the original text and pictures but has the current user
						// as author, a like count of "0" and the current time.
						MessageBean mBean = new MessageBean(newMid,
								MyApplication.getCurrentUser().uid, msgList.get(position).content, 
								"0", msgList.get(position).pic, sdf.format(new Date()), MyApplication.getCurrentUser(), msgList.get(position).picList);
						msgList.add(0, mBean);
						MessageAdapter.this.notifyDataSetChanged();
						break;
					case 53:
						Toast.makeText(mActivity, "转发失败...", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
	}
	
	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A fresh row inflates its views once and caches them in a holder on the tag; a recycled
		// row reuses that holder.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_msg, null);
			holder = new ViewHolder();
			holder.avatorIV = (ImageView) convertView.findViewById(R.id.avatorIV);
			holder.usernameTV = (TextView) convertView.findViewById(R.id.usernameTV);
			holder.timeTV = (TextView) convertView.findViewById(R.id.timeTV);
			holder.contentTV = (TextView) convertView.findViewById(R.id.contentTV);
			holder.countTV = (TextView) convertView.findViewById(R.id.countTV);
			holder.picGV = (GridView) convertView.findViewById(R.id.picGV);
			holder.goodIV = (ImageView) convertView.findViewById(R.id.goodIV);
			holder.forwordBtn = (ImageView) convertView.findViewById(R.id.forwordBtn);
			holder.commentBtn = (ImageView) convertView.findViewById(R.id.commentBtn);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		//Set picture
		if(!"0".equals(msgList.get(position).pic)){
			ShowMessagePicAdapter mShowMessagePicAdapter = new ShowMessagePicAdapter(
					msgList.get(position).picList, mActivity);
			holder.picGV.setAdapter(mShowMessagePicAdapter);
			holder.picGV.setVisibility(View.VISIBLE);
		}else{
			holder.picGV.setVisibility(View.GONE);
		}
		//Set head icon
		String picPath = null;
		if(!"0".equals(msgList.get(position).userBean.hasAvator)){
			holder.avatorIV.setVisibility(View.VISIBLE);
			// Example: uid 7 with hasAvator 3 requests .../avator/7_3.jpg.
			picPath = "http://203.0.113.45:8081/assistant/upload/avator/" + msgList.get(position).userBean.uid + "_" + msgList.get(position).userBean.hasAvator + ".jpg";
			holder.avatorIV.setTag(picPath);
			SetURL2ImageViewAsyncTask mTask = new SetURL2ImageViewAsyncTask(holder.avatorIV, MyApplication.getmAvatorCacheDirPath(), MyApplication.getmImageCache());
			mTask.execute(picPath);
		}else{
			// A default-avatar row clears its tag, so it no longer names an earlier row's URL.
			holder.avatorIV.setTag(null);
			holder.avatorIV.setImageResource(R.drawable.head_default);
		}
		//Set username
		holder.usernameTV.setText(msgList.get(position).userBean.username);
		//Set time
		String countTime = null;
		try {
			// If parsing throws, countTime stays null and the raw time string is shown below.
			countTime = OtherConvert.countTime(sdf.parse(msgList.get(position).time), null);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(countTime == null){
			holder.timeTV.setText(msgList.get(position).time);
		}else{
			holder.timeTV.setText(countTime);
		}
		//Set content
		holder.contentTV.setText(msgList.get(position).content);
		holder.countTV.setText(msgList.get(position).good);
		//Set OnClickListener
		holder.avatorIV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyApplication.setOtherUser(msgList.get(position).userBean);
				Intent userInfoIntent = new Intent(mActivity, UserInfoActivity.class);
				mActivity.startActivity(userInfoIntent);
			}
		});
		// A final copy lets the click listener hand this TextView to the task that updates the
		// count.
		final TextView goodCount = holder.countTV;
		holder.goodIV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				GoodOperatinAsyncTask mTask = new GoodOperatinAsyncTask(goodCount, msgList.get(position));
				mTask.execute();
			}});
		holder.forwordBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Passes 52 and 53 as the result codes and the message id and position, which come
				// back to mHandler.
				ForwardMessageThread mForwardThread = new ForwardMessageThread(
						mHandler, 52, 53, msgList.get(position).mid, position);
				mForwardThread.start();
			}});
		holder.commentBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Stored before launching so getCntIndex can report which message the comment
				// screen was opened for.
				cntIndex = position;
				MyApplication.setMessageBean(msgList.get(position));
				Intent commentIntent = new Intent(mActivity, CommentActivity.class);
				mActivity.startActivityForResult(commentIntent, 54);
			}});
		// A tap on the row itself also opens the author's profile, like the avatar does.
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyApplication.setOtherUser(msgList.get(position).userBean);
				Intent userInfoIntent = new Intent(mActivity, UserInfoActivity.class);
				mActivity.startActivity(userInfoIntent);
			}
		});
		return convertView;
	}

	
	public int getCntIndex() {
		return cntIndex;
	}

	public void setCntIndex(int cntIndex) {
		this.cntIndex = cntIndex;
	}
}

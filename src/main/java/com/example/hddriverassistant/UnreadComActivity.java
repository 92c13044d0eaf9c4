package com.example.hddriverassistant;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.example.adapter.MessageAdapter;
import com.example.bean.MessageBean;
import com.example.util.JsonConvert;
import com.example.view.Topbar;
import com.example.view.Topbar.TopBarOnClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Lists the own messages with unread comments, taken from the JSON cached by the unread-comment
 * timer task (opened from its notification).
 */
public class UnreadComActivity extends Activity implements TopBarOnClickListener {

	private Topbar mTopbar;
	private ListView unreadComLV;
	private TextView tipTV;
	private List<MessageBean> msgList;
	private MessageAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_unread_com);
		// while 1020 is open the timer task stops polling
		MyApplication.getActivities().put(1020, this);
		initViews();
		// msgList is made before parsing, so bad or missing JSON still leaves a list, empty or
		// partly filled, and the tip shows for an empty one.
		try {
			initDatas();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAdapter = new MessageAdapter(msgList, this);
		unreadComLV.setAdapter(mAdapter);
		updateTip();
	}

	private void initViews() {
		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		unreadComLV = (ListView) findViewById(R.id.unreadComLV);
		tipTV = (TextView) findViewById(R.id.tipTV);
		mTopbar.setTitleText("未读评论");
		mTopbar.setRightIsVisible(false);
		mTopbar.setOnClickListener(this);
		// the task notifies under Integer.MAX_VALUE - uid
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// uid "5" gives notification id 2147483642; a uid that isn't a number throws here.
		nm.cancel(Integer.MAX_VALUE - Integer.valueOf(MyApplication.getCurrentUser().uid));
	}

	private void initDatas() throws Exception {
		msgList = new ArrayList<MessageBean>();
		JSONArray jsonMsgs = new JSONArray(MyApplication.getmService()
				.getmGetMsgWithUnreadComTimerTask().getJsonData());
		for (int i = 0; i < jsonMsgs.length(); i++) {
			msgList.add(JsonConvert.jsonMessage2MessageBean(jsonMsgs.getJSONObject(i)));
		}
	}

	private void updateTip() {
		// The tip shows only while the list is empty; both onCreate and a deletion call this.
		tipTV.setVisibility(msgList.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MessageAdapter opens CommentActivity with 54; 56 means the message was deleted
		if (requestCode == 54 && resultCode == 56) {
			// getCntIndex is the row the adapter opened; that row is the one removed.
			msgList.remove(mAdapter.getCntIndex());
			mAdapter.notifyDataSetChanged();
			updateTip();
		}
	}

	@Override
	public void leftClick() {
		finish();
	}

	@Override
	public void rightClick() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the next poll then counts the unread comments as new again
		MyApplication.getmService().getmGetMsgWithUnreadComTimerTask().setLastMD5Code(null);
		MyApplication.getActivities().remove(1020);
	}
}

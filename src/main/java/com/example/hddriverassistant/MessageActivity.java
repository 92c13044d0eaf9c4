/*
 * Shows a pageable list of MessageBean posts whose source depends on the "action" extra: 0 for the
 * current user's friends, 1 for the newest posts, 2 for the users in the "uids" extra, 3 for the
 * current user and 4 for MyApplication.getOtherUser(). Each fetch runs as a GetMessageThread,
 * which reports back to mHandler with what 43 and a list of posts, or with what 44. begin is the
 * shared paging offset: onRefresh resets it to 0 and onLoad keeps it. The handler treats begin ==
 * 0 as a refresh that replaces the list, otherwise it appends, and then it advances begin by the
 * page size. Posts written in LeaveMessageActivity are inserted at the top through
 * onActivityResult.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.MessageAdapter;
import com.example.bean.MessageBean;
import com.example.bean.UserBean;
import com.example.thread.GetMessageThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.PullableListView;
import com.example.view.Topbar;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态的界面Activity
 */
public class MessageActivity extends Activity implements Topbar.TopBarOnClickListener,
		PullableListView.OnRefreshListener, PullableListView.OnLoadListener, DialogInterface.OnCancelListener {
	private Topbar mTopbar;
	private List<MessageBean> msgList;
	private PullableListView newsLV;

	private MessageAdapter mAdapter;

	private Handler mHandler;

	// 有无新消息的提示
	private TextView tipTV;
	// 开始数
	private int begin = 0;
	// 每次刷新的个数
	private int number = 10;
	/**
	 * Selects the message source in init, onRefresh and onLoad; it is -1 when the extra is
	 * missing, and init then closes the activity.
	 */
	private int action;

	// 线程
	private Thread cntThread;

	/**
	 * Set only by onCancel; while true the handler ignores replies.
	 */
	private boolean isCancle = false;

	// 等待框
	private CustomProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news);
		MyApplication.getActivities().put(1009, this);

		initHandler();
		init();
	}

	/**
	 * 初始化Handler
	 */
	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// The reference is cleared on every reply, so a later cancel only interrupts a
				// request that is still outstanding.
				cntThread = null;
				switch (msg.what) {
				case 43:
					if (!isCancle) {
						mProgressDialog.dismiss();
						// begin still holds the offset this page was requested with. A value of 0
						// means a refresh: the old list is dropped and the refresh header closed.
						// Any other value means a load: the footer is closed and the page is
						// appended.
						if (begin == 0) {
							newsLV.onRefreshComplete();
							msgList.clear();
						} else {
							newsLV.onLoadComplete();
						}
						// 无后面信息
						if (((List<MessageBean>) msg.obj).size() != number) {
							newsLV.setOnLoadListener(null);
						} else {
							newsLV.setOnLoadListener(MessageActivity.this);
						}
						List<MessageBean> newMsgList = ((List<MessageBean>) msg.obj);
						msgList.addAll(newMsgList);
						mAdapter.notifyDataSetChanged();
						// Advancing by the received size rather than by number keeps the offset
						// correct after a short page.
						begin += newMsgList.size();
						if (msgList.size() == 0) {
							tipTV.setVisibility(View.VISIBLE);
						} else {
							tipTV.setVisibility(View.GONE);
						}
					}
					break;
				case 44:
					if (!isCancle) {
						mProgressDialog.dismiss();
						newsLV.onRefreshComplete();
						// Both indicators are closed because a failure can answer either a refresh
						// or a load.
						newsLV.onLoadComplete();
					}
					break;

				default:
					break;
				}
			}
		};
	}

	private void init() {
		action = getIntent().getIntExtra("action", -1);

		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		newsLV = (PullableListView) findViewById(R.id.newsLV);

		msgList = new ArrayList<MessageBean>();
		tipTV = (TextView) findViewById(R.id.tipTV);

		// 填充列表
		mAdapter = new MessageAdapter(msgList, this);
		newsLV.setAdapter(mAdapter);

		// msgList has just been created, so the empty tip shows until the first page arrives.
		if (msgList.size() == 0) {
			tipTV.setVisibility(View.VISIBLE);
		} else {
			tipTV.setVisibility(View.GONE);
		}

		newsLV.setOnRefreshListener(this);
		newsLV.setOnLoadListener(this);
		mTopbar.setOnClickListener(this);
		initProgressDialog();

		// Without an action extra there is nothing to load and the activity closes.
		if (action == -1) {
			finish();
		} else {
			mProgressDialog.show();
			switch (action) {
			case 0:// 好友动态
				mTopbar.setTitleText("我的好友动态");
				cntThread = new GetMessageThread(mHandler,
						43,
						44, MyApplication
								.getCurrentUser().friends, begin, number, true);
				cntThread.start();
				break;
			case 1:// 最新动态
				mTopbar.setTitleText("最新动态");
				cntThread = new GetMessageThread(mHandler,
						43,
						44, begin, number);
				cntThread.start();
				break;
			case 2:// 附近好友动态
				mTopbar.setTitleText("附近好友动态");
				String uids = getIntent().getStringExtra("uids");
				// With no nearby user ids no request is made and the dialog is simply closed, so
				// the empty tip stays visible.
				if (uids != null && !"".equals(uids)) {
					cntThread = new GetMessageThread(mHandler,
							43,
							44, uids, begin, number,
							true);
					cntThread.start();
				} else {
					mProgressDialog.dismiss();
				}
				break;
			case 3:// 我的动态
				mTopbar.setTitleText("我的动态");
				List<UserBean> userBeans = new ArrayList<UserBean>();
				userBeans.add(MyApplication.getCurrentUser());
				cntThread = new GetMessageThread(mHandler,
						43,
						44, userBeans, begin, number, false);
				cntThread.start();
				break;
			case 4:// 他人的动态，与我的一样
				mTopbar.setTitleText(MyApplication.getOtherUser().username + "的动态");
				List<UserBean> otherUserBeans = new ArrayList<UserBean>();
				otherUserBeans.add(MyApplication.getOtherUser());
				cntThread = new GetMessageThread(mHandler,
						43,
						44, otherUserBeans, begin, number, false);
				cntThread.start();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void leftClick() {
		finish();
	}

	@Override
	public void rightClick() {
		Intent leaveMessageIntent = new Intent(this, LeaveMessageActivity.class);
		// Request code 45 ties the result to the matching case in onActivityResult.
		startActivityForResult(leaveMessageIntent,
				45);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 45:// 发送动态
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, "动态发送成功!", Toast.LENGTH_SHORT).show();
				MessageBean bean = MyApplication.getMessageBean();
				// The new post comes from MyApplication.getMessageBean() and is placed first;
				// begin is left unchanged here.
				msgList.add(0, bean);
				if (msgList.size() == 0) {
					tipTV.setVisibility(View.VISIBLE);
				} else {
					tipTV.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
			}
			break;
		case 54:// 删除动态
			// For request 54, only result code 56 removes a post, at the position that
			// mAdapter.getCntIndex() reports.
			if (resultCode == 56) {
				msgList.remove(mAdapter.getCntIndex());
				if (msgList.size() == 0) {
					tipTV.setVisibility(View.VISIBLE);
				} else {
					tipTV.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Resetting begin makes the handler treat the reply as a fresh first page. Unlike the
		// requests in init, these threads are not stored in cntThread.
		begin = 0;
		switch (action) {
		case 0:
			new GetMessageThread(mHandler,
					43, 44,
					MyApplication.getCurrentUser().friends, begin, number,
					true).start();
			break;
		case 1:
			mTopbar.setTitleText("最新动态");
			new GetMessageThread(mHandler,
					43, 44,
					begin, number).start();
			break;
		case 2:// the nearby users' request of a load, from the first message
			// Action 2 reuses onLoad's request, which fetches the first page of the "uids" users
			// now that begin is 0.
			onLoad();
			break;
		case 3:
			List<UserBean> userBeans = new ArrayList<UserBean>();
			userBeans.add(MyApplication.getCurrentUser());
			new GetMessageThread(mHandler,
					43, 44,
					userBeans, begin, number, false).start();
			break;
		case 4:
			List<UserBean> otherUserBeans = new ArrayList<UserBean>();
			otherUserBeans.add(MyApplication.getOtherUser());
			new GetMessageThread(mHandler,
					43, 44,
					otherUserBeans, begin, number, false).start();
			break;
		}
	}

	@Override
	public void onLoad() {
		// The current begin is sent, so the next page starts right after the posts already shown.
		switch (action) {
		case 0:
			new GetMessageThread(mHandler,
					43, 44,
					MyApplication.getCurrentUser().friends, begin, number,
					true).start();
			break;
		case 1:
			new GetMessageThread(mHandler,
					43, 44,
					begin, number).start();
			break;
		case 2:
			String uids = getIntent().getStringExtra("uids");
			if (uids != null && !"".equals(uids)) {
				cntThread = new GetMessageThread(mHandler,
						43, 44,
						uids, begin, number, true);
				cntThread.start();
			} else {// 附近无用户,刷新即结束
				// No request means no reply, so the refresh header is closed here.
				newsLV.onRefreshComplete();
			}
			break;
		case 3:
			List<UserBean> userBeans = new ArrayList<UserBean>();
			userBeans.add(MyApplication.getCurrentUser());
			new GetMessageThread(mHandler,
					43, 44,
					userBeans, begin, number, false).start();
			break;
		case 4:
			List<UserBean> otherUserBeans = new ArrayList<UserBean>();
			otherUserBeans.add(MyApplication.getOtherUser());
			new GetMessageThread(mHandler,
					43, 44,
					otherUserBeans, begin, number, false).start();
			break;

		default:
			break;
		}

	}

	/**
	 * 初始化等待框
	 */
	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(this);
		mProgressDialog.setMessage("正在加载动态,请稍候...");
		// The back key cancels the dialog and triggers onCancel, while touches outside it are
		// ignored.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getActivities().remove(1009);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling dismisses the dialog, flags the handler to drop late replies, interrupts the
		// stored request if one is pending and then closes the screen.
		mProgressDialog.dismiss();
		isCancle = true;
		if (cntThread != null) {
			cntThread.interrupt();
			cntThread = null;
		}
		finish();
	}
}

/*
 * Searches users by the "keyword" intent extra and lists the results. onCreate starts
 * SearchUserThread, which answers with 28 for results or 29 for failure, and shows a cancelable
 * progress dialog. The handler fills the list through UserAdapter, or shows an empty-result tip.
 * Cancelling the dialog sets isCancle, interrupts the thread and finishes, and the handler then
 * ignores any late reply. Tapping a row stores that user and opens UserInfoActivity. A missing
 * keyword finishes the activity at once.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.UserAdapter;
import com.example.bean.UserBean;
import com.example.thread.SearchUserThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;

import java.util.List;

public class SearchResultActivity extends Activity implements
		AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {

	private ListView searchUserLV;
	private List<UserBean> userList;
	private Topbar mTopbar;
	private Handler mHandler;
	private String keyword;
	private CustomProgressDialog mProgressDialog;
	/**
	 * Set only by onCancel; once true, both result cases skip all UI work.
	 */
	private boolean isCancle = false;
	/**
	 * Holds the running search so onCancel can interrupt it; cleared by the handler on any message
	 * and by onCancel.
	 */
	private Thread cntThread;
	private TextView tipTV;
	private UserAdapter mUserAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_result);
		MyApplication.getActivities().put(1017, this);
		keyword = getIntent().getStringExtra("keyword");
		if (keyword != null) {
			initProgressDialog();
			initHandler();
			cntThread = new SearchUserThread(mHandler,
					28,
					29, keyword);
			// The thread starts before initVIews, but its reply is handled on the main thread only
			// after onCreate returns, so tipTV and searchUserLV are already found by then.
			cntThread.start();
			isCancle = false;
			mProgressDialog.show();
			initVIews();
		} else {
			Toast.makeText(getApplicationContext(), "未提供关键字...",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared first so a later cancel does not interrupt a thread that has already
				// replied.
				cntThread = null;
				switch (msg.what) {
				// search finished
				case 28:
					if (!isCancle) {
						mProgressDialog.dismiss();
						// msg.obj is cast unchecked to List<UserBean>, so SearchUserThread must
						// attach that list type to message 28.
						userList = (List<UserBean>) msg.obj;
						// With no results the list gets no adapter, so onItemClick cannot fire.
						if (userList.size() == 0) {
							tipTV.setText("没有搜索到与 " + keyword + " 相关用户");
						} else {
							tipTV.setText("搜索 " + keyword + " 结果如下");
							mUserAdapter = new UserAdapter(
									SearchResultActivity.this, mHandler, -1,
									-1, -1, -1, userList, false);
							searchUserLV.setAdapter(mUserAdapter);
						}
					}
					break;
				// search failed
				case 29:
					if (!isCancle) {
						mProgressDialog.dismiss();
						Toast.makeText(getApplicationContext(), "搜索异常...",
								Toast.LENGTH_SHORT).show();
						finish();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void initVIews() {
		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		searchUserLV = (ListView) findViewById(R.id.searchUsersLV);
		tipTV = (TextView) findViewById(R.id.tipTV);
		mTopbar.setRightIsVisible(false);
		mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {

			@Override
			public void rightClick() {
			}

			@Override
			public void leftClick() {
				finish();
			}
		});
		searchUserLV.setOnItemClickListener(this);
	}

	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(this);
		mProgressDialog.setMessage("正在搜索,请稍等...");
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent userInfoIntent = new Intent(this, UserInfoActivity.class);
		// position indexes userList directly because the adapter was built from this same list.
		MyApplication.setOtherUser(userList.get(position));
		startActivity(userInfoIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getActivities().remove(1017);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached by the back key, since the dialog is cancelable but outside touches are
		// disabled.
		mProgressDialog.dismiss();
		isCancle = true;
		if (cntThread != null) {
			cntThread.interrupt();
			cntThread = null;
		}
		finish();
	}

}

/*
 * Shows a paged list of newly joined users, fetched on a background GetNewUsersThread that reports
 * back through mHandler. A message with what 37 carries a page of UserBean in obj, and what 38
 * means failure. begin and number act as offset and page size: a pull-to-refresh restarts at
 * offset 0 and replaces the list, and a load appends the next page. Only the first load shows the
 * cancellable progress dialog, and tapping a user opens UserInfoActivity for that user through
 * MyApplication.
 */
package com.example.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.UserAdapter;
import com.example.bean.UserBean;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.R;
import com.example.hddriverassistant.UserInfoActivity;
import com.example.thread.GetNewUsersThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.PullableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 全网用户,新生界面---->全网用户的Fragment
 * 
 */
public class AllUserFrag_Social extends Fragment implements
		AdapterView.OnItemClickListener, PullableListView.OnRefreshListener,
		PullableListView.OnLoadListener, DialogInterface.OnCancelListener {

	private View mView;

	private PullableListView allUserLV;
	private TextView tipTV;
	private UserAdapter mUserAdapter;

	/**
	 * begin is the offset of the next page, that is the count of users received since the last
	 * refresh; number is the page size asked for. After two full pages begin is 20.
	 */
	private int begin = 0;
	private int number = 10;

	private List<UserBean> allNewUsers;
	private Handler mHandler;
	/**
	 * Only the thread started by init is kept here, so onCancel can interrupt only that first
	 * load.
	 */
	private Thread cntThread;

	private CustomProgressDialog mProgressDialog;
	private boolean isCancle = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_users, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		init();

	}

	/**
	 * Must run after onCreateView, since it looks up the list and tip views in mView.
	 */
	private void init() {
		allNewUsers = new ArrayList<UserBean>();
		allUserLV = (PullableListView) mView.findViewById(R.id.usersLV);
		tipTV = (TextView) mView.findViewById(R.id.tipTV);
		tipTV.setText("没有加载到最新用户,下拉刷新试试吧!");
		allUserLV.setOnItemClickListener(this);
		allUserLV.setOnRefreshListener(this);
		allUserLV.setOnLoadListener(this);

		initProgressDialog();

		// The handler is built before the first thread starts because each thread is given it to
		// post its reply.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A reply that comes after the screen is gone has no activity to show it in.
				if (getActivity() == null) {
					return;
				}
				// Any reply means the tracked thread has finished, so a later cancel has nothing
				// to interrupt.
				cntThread = null;
				switch (msg.what) {
				case 37:
					if (!isCancle) {
						mProgressDialog.dismiss();
						// begin is 0 only for the first load or a refresh, so the old users are
						// cleared here, once the new page is in hand, and paging is switched back
						// on.
						if (begin == 0) {
							allUserLV.onRefreshComplete();
							allNewUsers.clear();
							allUserLV.setOnLoadListener(AllUserFrag_Social.this);
						} else {
							allUserLV.onLoadComplete();
						}
						// A page shorter than number means the server has no more users, so paging
						// is switched off, until a later refresh switches it back on above.
						if (((List<UserBean>) msg.obj).size() != number) {
							allUserLV.setOnLoadListener(null);
						}
						allNewUsers.addAll((List<UserBean>) msg.obj);
						// A new adapter over the whole list is set for each page, so the list view
						// is rebuilt rather than notified.
						mUserAdapter = new UserAdapter(getActivity(), null,-1,-1,-1,-1,
								allNewUsers,false);
						allUserLV.setAdapter(mUserAdapter);
						// Example: with begin at 10, a page of 4 users moves begin to 14, and
						// since 4 is not number it also ends paging.
						begin += ((List<UserBean>) msg.obj).size();

						if (allNewUsers.size() == 0) {
							tipTV.setVisibility(View.VISIBLE);
						} else {
							tipTV.setVisibility(View.GONE);
						}
					}

					break;
				case 38:
					if (!isCancle) {
						mProgressDialog.dismiss();
						allUserLV.onRefreshComplete();
						allUserLV.onLoadComplete();
						Toast.makeText(getActivity(), "获取最新用户失败...请重新进入",
								Toast.LENGTH_SHORT).show();
					}

					break;
				}
			}

		};

		cntThread = new GetNewUsersThread(begin, number, mHandler, 37, 38);
		cntThread.start();
		isCancle = false;
		mProgressDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent userInfoIntent = new Intent(getActivity(), UserInfoActivity.class);
		// Positions here are one ahead of allNewUsers, so position 1 opens the first user; the
		// chosen user is handed over through MyApplication before the activity starts.
		MyApplication.setOtherUser(allNewUsers.get(position - 1));
		startActivity(userInfoIntent);
	}

	@Override
	public void onRefresh() {
		begin = 0;
		// a refresh asks again, so its reply is shown even after a cancelled first load
		isCancle = false;
		new GetNewUsersThread(begin, number, mHandler, 37, 38).start();
	}

	@Override
	public void onLoad() {
		// Asks for the page at the current begin, which each shown reply has already moved past
		// the users on screen.
		new GetNewUsersThread(begin, number, mHandler, 37, 38).start();
	}

	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(getActivity());
		mProgressDialog.setMessage("正在加载最新用户,请稍候...");
		// Back cancels the dialog and calls onCancel, but a touch outside it does not.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mProgressDialog.dismiss();
		// Replies arriving after a cancel are dropped by the handler checks on isCancle, until a
		// refresh asks again.
		isCancle = true;
		if (cntThread != null) {
			cntThread.interrupt();
			cntThread = null;
		}
	}
}

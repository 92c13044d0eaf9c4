/*
 * Loads the users whose ids arrive in the activity's "uids" extra, lists them, and opens
 * UserInfoActivity for the one that is tapped. onActivityCreated calls init to wire the list, the
 * progress dialog and the Handler. It then shows the dialog and starts GetUsersByUidThread, which
 * reports back to the Handler with what 93 carrying the user list, or 94 on failure. Cancelling
 * the dialog sets isCancle and interrupts the thread. The Handler then ignores any reply, so a
 * cancelled load neither fills the list nor shows a toast.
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
import com.example.thread.GetUsersByUidThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.PullableListView;

import java.util.List;

/**
 * 查看附近用户列表
 */
public class NearUsersFrag_Social extends Fragment implements DialogInterface.OnCancelListener,
		AdapterView.OnItemClickListener {
	/**
	 * Set only from a what-93 reply, and onItemClick indexes into it, so it stays null until the
	 * first load succeeds.
	 */
	private List<UserBean> mNearyUsers;
	private CustomProgressDialog mProgressDialog;
	private Handler mHandler;
	private UserAdapter mUserAdapter;
	private PullableListView nearUserLV;
	private Thread cntThread;
	private TextView tipTV;
	private boolean isCancle = false;
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_users, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String uids = getActivity().getIntent().getStringExtra("uids");
		tipTV = (TextView) mView.findViewById(R.id.tipTV);
		tipTV.setText("没有找到附近的用户哦!");
		// Only an exact empty string skips the load. A missing extra gives null, which passes this
		// check and is handed to the thread as it is.
		if (!"".equals(uids)) {
			init();
			mProgressDialog.show();
			cntThread = new GetUsersByUidThread(mHandler, 93, 94, uids);
			cntThread.start();
			// The flag is cleared after start, but replies reach the Handler on the main thread
			// that is running this method, so no reply can be read before the flag is reset.
			isCancle = false;
		}
	}

	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(getActivity());
		mProgressDialog.setMessage("正在加载附近用户,请稍候...");
		mProgressDialog.setCancelable(true);// 可按返回键取消
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(this);// 取消
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mProgressDialog.dismiss();
		isCancle = true;
		if (cntThread != null) {
			cntThread.interrupt();
			cntThread = null;
		}
	}

	private void init() {
		nearUserLV = (PullableListView) mView.findViewById(R.id.usersLV);
		nearUserLV.setOnItemClickListener(this);
		initProgressDialog();
		// Created here on the main thread, so handleMessage runs on the UI thread and may touch
		// the views directly.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A reply that comes after the screen is gone has no activity to show it in.
				if (getActivity() == null) {
					return;
				}
				// Any reply means the thread has finished, so the reference is dropped before
				// either case, and a later onCancel has nothing to interrupt.
				cntThread = null;
				switch (msg.what) {
				case 93:
					if (!isCancle) {
						mProgressDialog.dismiss();
						mNearyUsers = (List<UserBean>) msg.obj;
						mUserAdapter = new UserAdapter(getActivity(), null, -1, -1, -1, -1,
								mNearyUsers, false);
						nearUserLV.setAdapter(mUserAdapter);
						if (mNearyUsers.size() == 0) {
							tipTV.setVisibility(View.VISIBLE);
						} else {
							tipTV.setVisibility(View.GONE);
						}
					}
					break;
				case 94:
					if (!isCancle) {
						mProgressDialog.dismiss();
						Toast.makeText(getActivity(), "获取附近用户失败...请重新进入",
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		/*---用户信息Intent---*/
		Intent userInfoIntent = new Intent(getActivity(), UserInfoActivity.class);
		// The position is one past the list index, so position 1 opens mNearyUsers.get(0).
		MyApplication.setOtherUser(mNearyUsers.get(position-1));
		startActivity(userInfoIntent);
	}
}

/*
 * Shows a paged list of traffic offences for the city in MyApplication's current position, with
 * their rank, count, action and fine. Pages are numbered from 1 and fetched on
 * GetOtherDisobeyActionThread. It replies to mHandler with what 308 and a list in obj, or with 309
 * on failure. A refresh goes back to page 1 and replaces the list, and a load appends the next
 * page while paging is still on. The first fetch shows a cancellable progress dialog, and
 * cancelling it drops later replies.
 */
package com.example.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.GeneralParentAdapter;
import com.example.adapter.ViewHolder;
import com.example.bean.OtherDisobeyActionBean;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.R;
import com.example.thread.GetOtherDisobeyActionThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.PullableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 其它用户 违章界面----->违章的Fragment
 * 
 */
public class DisobeyActionFrag_Disobey extends Fragment implements
		PullableListView.OnRefreshListener, PullableListView.OnLoadListener,
		DialogInterface.OnCancelListener {
	private View mView;

	/**
	 * Number of the next page to ask for; it starts at 1 and goes up by one per shown page.
	 */
	private int cntPage = 1;

	private Handler mHandler;
	private PullableListView mListView;
	private TextView tipTV;
	private List<OtherDisobeyActionBean> mDatas;
	private GeneralParentAdapter<OtherDisobeyActionBean> mAdapter;

	/**
	 * Cleared when a later page reports msg.arg1 at or above msg.arg2; while it is false onLoad
	 * sends no request.
	 */
	private boolean isLoad = true;

	private CustomProgressDialog mProgressDialog;
	/**
	 * Only the first fetch's thread is held, so onCancel can interrupt only that one.
	 */
	private Thread cntThread;
	private boolean isCancle = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_other_disobey, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters. initDatas shows the dialog and hands mHandler to the first thread, so
		// both are built first, and the listeners are set after it because it finds mListView.
		initProgressDialog();
		initHandler();
		initDatas();
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);


	}

	private void initDatas() {
		mListView = (PullableListView) mView.findViewById(R.id.mListView);
		tipTV = (TextView)mView.findViewById(R.id.tipTV);
		
		mDatas = new ArrayList<OtherDisobeyActionBean>();
		mAdapter = new GeneralParentAdapter<OtherDisobeyActionBean>(mDatas,
				getActivity(), R.layout.item_other_disobey_action) {

			@Override
			public void setContent(ViewHolder holder,
					List<OtherDisobeyActionBean> mDatas, int position) {
				// Each row labels the bean's times, action and money with fixed prefixes; rank is
				// shown as it is.
				holder.setText(R.id.rankTV, mDatas.get(position).rank);
				holder.setText(R.id.timesTV1, "次数:" + mDatas.get(position).times);
				holder.setText(R.id.actionTV1, "行为:" + mDatas.get(position).action);
				holder.setText(R.id.moneyTV1, "罚款" + mDatas.get(position).money);
			}
		};
		// The same adapter is kept and notified as mDatas changes, so mDatas must stay this one
		// list object.
		mListView.setAdapter(mAdapter);

		mProgressDialog.show();
		cntThread = new GetOtherDisobeyActionThread(mHandler, 308, 309,
				MyApplication.getCntPosition().getCity(), cntPage);
		cntThread.start();
		isCancle = false;
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A reply that comes after the screen is gone has no activity to show it in.
				if (getActivity() == null) {
					return;
				}
				// Any reply means the tracked thread is done, so a later cancel has nothing to
				// interrupt.
				cntThread = null;
				switch (msg.what) {
				case 308:// 不超时的话
					if (!isCancle) {
						mProgressDialog.dismiss();
						// cntPage 1 means a first fetch or a refresh: the old rows are cleared
						// only now that the new page is in hand.
						if (cntPage == 1) {
							mListView.onRefreshComplete();
							mDatas.clear();
							// a first page may be followed by others again: paging is switched on
							isLoad = true;
							mListView.setOnLoadListener(DisobeyActionFrag_Disobey.this);
						} else {
							mListView.onLoadComplete();
							// Only later pages can end paging this way; a first page always turns
							// it back on above.
							if (msg.arg1 >= msg.arg2) {
								isLoad = false;
							}
						}
						// 12 is the page size expected from the server; a shorter page ends paging
						// by removing the load listener, until the next first page.
						if (((List<OtherDisobeyActionBean>) msg.obj).size() < 12) {
							mListView.setOnLoadListener(null);
						}
						mDatas.addAll((List<OtherDisobeyActionBean>) msg.obj);
						mAdapter.notifyDataSetChanged();
						// Example: after page 1 is shown cntPage is 2, so the next load asks for
						// page 2.
						cntPage++;
					}
					// The tip is updated even when the reply was dropped after a cancel, so it
					// always follows whatever mDatas holds.
					if(mDatas.size() == 0){
						tipTV.setVisibility(View.VISIBLE);
					}else{
						tipTV.setVisibility(View.GONE);
					}
					break;
				case 309:
					if (!isCancle) {
						mProgressDialog.dismiss();
						mListView.onRefreshComplete();
						mListView.onLoadComplete();
						Toast.makeText(getActivity(), "获取数据失败...",
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}

	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(getActivity());
		mProgressDialog.setMessage("正在加载,请稍候...:");
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);

		// Back cancels the dialog and reaches onCancel, but touching outside it does not.
		mProgressDialog.setOnCancelListener(this);
	}

	@Override
	public void onRefresh() {
		cntPage = 1;
		// a refresh asks again, so its reply is shown even after a cancelled first load
		isCancle = false;
		new GetOtherDisobeyActionThread(mHandler, 308, 309,
				MyApplication.getCntPosition().getCity(), cntPage).start();
	}

	@Override
	public void onLoad() {
		if (isLoad) {
			// Requests page cntPage, which the handler has already moved past the pages on screen.
			new GetOtherDisobeyActionThread(mHandler, 308, 309,
					MyApplication.getCntPosition().getCity(), cntPage).start();
		}

	}


	@Override
	public void onCancel(DialogInterface dialog) {
		// isCancle stays true until onRefresh clears it, so replies to loads after a cancel are
		// dropped as well.
		isCancle = true;
		mProgressDialog.dismiss();
		if (cntThread != null) {
			cntThread.interrupt();
			cntThread = null;
		}
	}

}

/*
 * Shows a paged list of disobey records for the current city, fetched by a background thread that
 * posts back to a Handler with 306 on success and 307 on failure. The handler is the only place
 * that changes the list, the page counter and the paging switches. Pull-to-refresh requests page 1
 * again, and load-more requests cntPage. Cancelling the progress dialog interrupts the first fetch
 * and makes the handler drop replies until the next refresh.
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
import com.example.bean.OtherDisobeyRecordBean;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.R;
import com.example.thread.GetOtherDisobeyRecordThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.PullableListView;

import java.util.ArrayList;
import java.util.List;

public class DisobeyRecordFrag_Disobey extends Fragment implements
		PullableListView.OnLoadListener, PullableListView.OnRefreshListener,
		DialogInterface.OnCancelListener
{

	private PullableListView mListView;

	private List<OtherDisobeyRecordBean> mDatas;
	private GeneralParentAdapter<OtherDisobeyRecordBean> mAdapter;

	private Handler mHandler;

	/**
	 * Next page to request. The handler increments it only after an accepted 306 reply, so a
	 * failed or dropped load asks for the same page again.
	 */
	private int cntPage = 1;
	/**
	 * Gates onLoad. It is cleared by a later-page reply whose arg1 is not below arg2 (for example
	 * 3 and 3) and set again by a first-page reply.
	 */
	private boolean isLoad = true;

	private View mView;

	private CustomProgressDialog mProgressDialog;
	private TextView tipTV;

	/**
	 * Only the thread started by initDatas is stored here, so onCancel interrupts that one and no
	 * refresh or load thread.
	 */
	private Thread cntThread;

	private boolean isCancle = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.frag_other_disobey, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The dialog and handler must exist before initDatas, which shows the dialog and passes
		// mHandler to the thread.
		initProgressDialog();
		initHandler();
		initDatas();
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	private void initDatas()
	{
		mListView = (PullableListView) mView.findViewById(R.id.mListView);
		tipTV = (TextView) mView.findViewById(R.id.tipTV);

		mDatas = new ArrayList<OtherDisobeyRecordBean>();
		mAdapter = new GeneralParentAdapter<OtherDisobeyRecordBean>(mDatas,
				getActivity(), R.layout.item_other_disobey_record)
		{
			@Override
			public void setContent(ViewHolder holder,
					List<OtherDisobeyRecordBean> mDatas, int position)
			{
				holder.setText(R.id.licenseTV, mDatas.get(position).license);
				holder.setText(R.id.placeTV, mDatas.get(position).place);
				holder.setText(R.id.actionTV, mDatas.get(position).action);
				holder.setText(R.id.timeTV, mDatas.get(position).time);
			}
		};
		mListView.setAdapter(mAdapter);

		mProgressDialog.show();
		cntThread = new GetOtherDisobeyRecordThread(mHandler, 306, 307,
				MyApplication.getCntPosition().getCity(), cntPage);
		cntThread.start();
		isCancle = false;
	}

	private void initHandler()
	{
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// A reply that comes after the screen is gone has no activity to show it in.
				if (getActivity() == null)
					return;
				// Once a reply has arrived there is no thread left for onCancel to interrupt.
				cntThread = null;
				switch (msg.what)
				{
				case 306:
					// Once the dialog has been cancelled, replies are dropped until a refresh,
					// though the empty-list tip below is still updated.
					if (!isCancle)
					{
						mProgressDialog.dismiss();
						// Page 1 is a refresh or the first load, so the old rows are cleared and
						// the new page replaces them instead of being appended.
						if (cntPage == 1)
						{
							mListView.onRefreshComplete();
							mDatas.clear();
							// a first page may be followed by others again: paging is switched on
							isLoad = true;
							mListView.setOnLoadListener(DisobeyRecordFrag_Disobey.this);
						} else
						{
							if (msg.arg1 >= msg.arg2)
								isLoad = false;
							mListView.onLoadComplete();
						}
						// a short page means there is nothing more to load, until the next first page
						if (((List<OtherDisobeyRecordBean>) msg.obj).size() < 12)
							mListView.setOnLoadListener(null);
						// For example, a first page of 12 items keeps load-more on, while a page
						// of 5 adds its rows and switches it off.
						mDatas.addAll((List<OtherDisobeyRecordBean>) msg.obj);
						mAdapter.notifyDataSetChanged();
						cntPage++;
					}
					// The tip shows when no rows are held, such as after a first page with no
					// items.
					if (mDatas.size() == 0)
						tipTV.setVisibility(View.VISIBLE);
					else
						tipTV.setVisibility(View.GONE);
					break;
				case 307:
					if (!isCancle)
					{
						mProgressDialog.dismiss();
						// A failure may answer either a refresh or a load, so both indicators are
						// stopped; cntPage stays unchanged.
						mListView.onRefreshComplete();
						mListView.onLoadComplete();
						Toast.makeText(getActivity(), "获取数据失败...",
								Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void initProgressDialog()
	{
		mProgressDialog = MyTipProgressDialog.get(getActivity());
		mProgressDialog.setMessage("正在加载,请稍候...:");
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onRefresh()
	{
		// Resetting to 1 makes the 306 branch clear the old rows.
		cntPage = 1;
		// a refresh asks again, so its reply is shown even after a cancelled first load
		isCancle = false;
		new GetOtherDisobeyRecordThread(mHandler, 306, 307, MyApplication
				.getCntPosition().getCity(), cntPage).start();
	}

	@Override
	public void onLoad()
	{
		if (isLoad)
			new GetOtherDisobeyRecordThread(mHandler, 306, 307, MyApplication
					.getCntPosition().getCity(), cntPage).start();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The flag is set first so a reply that still arrives is ignored by the handler.
		isCancle = true;
		mProgressDialog.dismiss();
		if (cntThread != null)
		{
			cntThread.interrupt();
			cntThread = null;
		}
	}
}

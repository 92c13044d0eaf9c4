package com.example.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list whose rows are all inflated from one layout; subclasses fill a row in
 * setContent through the row's ViewHolder.
 */
public abstract class GeneralParentAdapter<T> extends BaseAdapter {

	/**
	 * The caller's list is kept as is, not copied; rows follow its later changes once
	 * notifyDataSetChanged is called.
	 */
	private List<T> mDatas;
	private Context mContext;
	private int mLayoutId;

	public GeneralParentAdapter(List<T> datas, Context context, int layoutId) {
		this.mDatas = datas;
		this.mContext = context;
		this.mLayoutId = layoutId;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an id names a row, not an item, and it shifts when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId);
		setContent(holder, mDatas, position);
		return holder.getConvertView();
	}

	public abstract void setContent(ViewHolder holder, List<T> datas, int position);
}

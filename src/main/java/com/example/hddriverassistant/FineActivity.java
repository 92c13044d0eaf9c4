/*
 * Lists fine records parsed from JSON held by the background service's record timer task, and
 * opens a detail dialog for a tapped record. On open it cancels a notification whose id is the sum
 * of the record count, total money and total score. If parsing yields null, nothing is wired, so
 * the list has no adapter and the top bar has no listener. The activity is stored under key 1024
 * in MyApplication while it is alive.
 */
package com.example.hddriverassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cheshouye.api.client.json.WeizhangResponseHistoryJson;
import com.cheshouye.api.client.json.WeizhangResponseJson;
import com.example.adapter.GeneralParentAdapter;
import com.example.view.Topbar;

import java.util.List;

//罚金管理
@SuppressLint("InflateParams")
public class FineActivity extends Activity implements AdapterView.OnItemClickListener, Topbar.TopBarOnClickListener{

	private WeizhangResponseJson info;
	private GeneralParentAdapter<WeizhangResponseHistoryJson> mAdapter;
	
	private ListView mListView;
	private Topbar mTopbar;
	
	private NotificationManager mNotificationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fine);
		MyApplication.kilActivity(1024);
		MyApplication.getActivities().put(1024,this);
		
		// 获取到后台保存的历史记录
		info = WeizhangResponseJson.fromJson(MyApplication.getmService().getmGetDisobeyRecordTimerTask().getJsonData());

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//取消notification的显示
		if (info != null) {
			// Example: 2 records, a total money of 200 and a total score of 6 give notification id
			// 208.
			mNotificationManager.cancel(info.getCount()+info.getTotal_money()+info.getTotal_score());
		}

		if (info!=null) {
			mListView = (ListView) findViewById(R.id.mListView);
			
			mTopbar = (Topbar) findViewById(R.id.mTopbar);
			mTopbar.setRightIsVisible(false);
			mTopbar.setOnClickListener(this);
			
			// The adapter shows the history list itself, and onItemClick indexes that same list by
			// position.
			mAdapter = new GeneralParentAdapter<WeizhangResponseHistoryJson>(
				info.getHistorys(), this, R.layout.item_disobey_record_simple) {
				
				@Override
				public void setContent(com.example.adapter.ViewHolder holder,
						List<WeizhangResponseHistoryJson> mDatas, int position) {
					// Only a status of exactly "Y" gets the first label; any other value,
					// including null, gets the second.
					holder.setText(R.id.statusTV, "Y".equals(mDatas.get(position).getStatus()) ? "已处理" : "未处理");
					holder.setText(R.id.city_nameTV, mDatas.get(position).getCity_name());
					holder.setText(R.id.fenTV, "扣分:" + mDatas.get(position).getFen());
					holder.setText(R.id.moneyTV, "罚款:" + mDatas.get(position).getMoney());
					holder.setText(R.id.occur_dateTV, mDatas.get(position).getOccur_date());
				}
			};
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}
	}

	
	/**
	 * Inflates a fresh detail view on each tap and fills it from the history entry at the tapped
	 * position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		
		View detailView = getLayoutInflater().inflate(
				R.layout.item_disobey_record_detail, null);
		// This is the nested ViewHolder below, not the adapter package's holder used by the list
		// rows.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.statusTV = (TextView) detailView.findViewById(R.id.statusTV);
		viewHolder.city_nameTV = (TextView) detailView.findViewById(R.id.city_nameTV);
		viewHolder.fenTV = (TextView) detailView.findViewById(R.id.fenTV);
		viewHolder.moneyTV = (TextView) detailView.findViewById(R.id.moneyTV);
		viewHolder.officerTV = (TextView) detailView.findViewById(R.id.officerTV);
		viewHolder.occur_areaTV = (TextView) detailView.findViewById(R.id.occur_areaTV);
		viewHolder.infoTV = (TextView) detailView.findViewById(R.id.infoTV);

		viewHolder.statusTV.setText("Y".equals(info.getHistorys().get(position).getStatus()) ? "已处理" : "未处理");
		viewHolder.city_nameTV.setText(info.getHistorys().get(position).getCity_name());
		viewHolder.fenTV.setText("扣分:"+info.getHistorys().get(position).getFen());
		viewHolder.moneyTV.setText("罚款:"+info.getHistorys().get(position).getMoney());
		viewHolder.officerTV.setText(info.getHistorys().get(position).getOfficer());
		viewHolder.occur_areaTV.setText(info.getHistorys().get(position).getOccur_area());
		viewHolder.infoTV.setText(info.getHistorys().get(position).getInfo());
		
		builder.setView(detailView);
		builder.create().show();
	}

	

	@Override
	protected void onDestroy() {
		// Removes the entry under the same key 1024 that onCreate registered.
		MyApplication.removeActivity(1024, this);
		super.onDestroy();
	}


	@Override
	public void leftClick() {
		finish();
	}


	@Override
	public void rightClick() {
		
	}
	
	/**
	 * Groups the detail dialog's text views so onItemClick can find them once and then fill them.
	 */
	class ViewHolder {
		TextView statusTV;
		TextView city_nameTV;
		TextView fenTV;
		TextView moneyTV;
		TextView officerTV;
		TextView occur_areaTV;
		TextView infoTV;
	}
}

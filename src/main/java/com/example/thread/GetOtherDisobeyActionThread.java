/*
 * Builds one page of a city's traffic-violation ranking by scraping an HTML page. run first maps
 * the city name to a city_id through the citycode.db asset database. It then fetches the ranking
 * page with Jsoup and reads table cells four at a time into OtherDisobeyActionBean objects. On
 * success the Handler gets page as arg1, the count of pager links as arg2 and the list as obj; an
 * unknown city or any exception posts the error code.
 */
package com.example.thread;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.example.bean.OtherDisobeyActionBean;
import com.example.hddriverassistant.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * 根据城市代码获取违章停车排名的子线程
 * 
 */
public class GetOtherDisobeyActionThread extends Thread {
	private String cityName, cityCode;
	private Handler mHandler;
	private int getOtherDisobeyActionSuccessCode, getOtherDisobeyActionErrorCode;
	private SQLiteDatabase db1 = null;
	private Cursor cursor = null;
	private Document document;
	private Elements datas;
	private int page, totalPage;

	public GetOtherDisobeyActionThread(Handler mHandler, int getOtherDisobeyActionSuccessCode,
			int getOtherDisobeyActionErrorCode, String cityName, int page) {
		super();
		this.mHandler = mHandler;
		this.getOtherDisobeyActionSuccessCode = getOtherDisobeyActionSuccessCode;
		this.getOtherDisobeyActionErrorCode = getOtherDisobeyActionErrorCode;
		// Keeps the text before the first "市", so "X市" is looked up as "X"; a name without that
		// character is kept whole.
		this.cityName = cityName.split("市")[0];
		this.page = page;
	}

	@Override
	public void run() {
		try {
			db1 = MyApplication.getmAssetsDatabaseManager().getDatabase("citycode.db");
			cursor = db1.rawQuery("select city_id from citymap where city_name = ?;", new String[] { cityName });
			// An empty cursor means the city is not in the table, which posts the error code
			// without any network call.
			if (cursor != null && cursor.moveToFirst()) {
				cityCode = cursor.getString(cursor.getColumnIndex("city_id"));
				String queryUrl = "http://weizhang.zuzuche.com/wz_action_renking_list.php?city_id=" + cityCode
						+ "&page=" + page;
				// 通过Jsoup从网站获取HTML文档 并查找位置
				document = Jsoup.connect(queryUrl).get();
				// 拿到查询得到的所有数据
				datas = document.select("table table tr td");
				// This is the number of links matching the pager selector, passed on unchanged in
				// arg2.
				totalPage = document.select(".page-styel a").size();
				List<OtherDisobeyActionBean> otherDisobeyActionList = new ArrayList<OtherDisobeyActionBean>();
				// Cells 0 to 3 are skipped, and each pass reads rank, action, times and money from
				// four consecutive cells. If the cell count after index 4 is not a multiple of
				// four, get runs past the end and throws, and the whole page is reported as an
				// error.
				for (int i = 4; i < datas.size();) {
					OtherDisobeyActionBean otherDisobeyActionBean = new OtherDisobeyActionBean();
					otherDisobeyActionBean.rank = datas.get(i++).text();
					otherDisobeyActionBean.action = datas.get(i++).text();
					otherDisobeyActionBean.times = datas.get(i++).text();
					otherDisobeyActionBean.money = datas.get(i++).text();
					otherDisobeyActionList.add(otherDisobeyActionBean);
				}
				mHandler.obtainMessage(getOtherDisobeyActionSuccessCode, page, totalPage, otherDisobeyActionList)
						.sendToTarget();
			} else {
				mHandler.sendEmptyMessage(getOtherDisobeyActionErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(getOtherDisobeyActionErrorCode);
			e.printStackTrace();
		} finally {
			// Only the cursor is closed here; the database reference is just cleared.
			db1 = null;
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
}

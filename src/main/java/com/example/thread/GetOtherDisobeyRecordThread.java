/*
 * Scrapes one page of violation records for a city and posts them to the Handler. The city name is
 * trimmed and resolved to a city_id through citycode.db, then the record list page is fetched with
 * Jsoup. Each record yields a licence, time, place and action. On success the Handler gets page as
 * arg1, the count of pager links as arg2 and a List<OtherDisobeyRecordBean> as obj; a city missing
 * from the table or any exception posts the error code.
 */
package com.example.thread;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.example.bean.OtherDisobeyRecordBean;
import com.example.hddriverassistant.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * 根据城市代码获取对别车辆违章停车记录的子线程
 * 
 */
public class GetOtherDisobeyRecordThread extends Thread {
	private String cityName, cityCode;
	private Handler mHandler;
	private int getOtherDisobeyRecordSuccessCode, getOtherDisobeyRecordErrorCode;
	private SQLiteDatabase db1 = null;
	private Cursor cursor = null;
	private Document document;
	private Elements datas;

	private int page, totalPage;

	public GetOtherDisobeyRecordThread(Handler mHandler, int getOtherDisobeyRecordSuccessCode,
			int getOtherDisobeyRecordErrorCode, String cityName, int page) {
		super();
		this.mHandler = mHandler;
		this.getOtherDisobeyRecordSuccessCode = getOtherDisobeyRecordSuccessCode;
		this.getOtherDisobeyRecordErrorCode = getOtherDisobeyRecordErrorCode;
		// As in the ranking thread, only the part before the first "市" is used for the lookup.
		this.cityName = cityName.split("市")[0];
		this.page = page;
	}

	@Override
	public void run() {
		try {
			db1 = MyApplication.getmAssetsDatabaseManager().getDatabase("citycode.db");
			// The city name is bound as a query argument; if no row matches, the error code is
			// sent and no page is fetched.
			cursor = db1.rawQuery("select city_id from citymap where city_name = ?;", new String[] { cityName });
			if (cursor != null && cursor.moveToFirst()) {
				cityCode = cursor.getString(cursor.getColumnIndex("city_id"));
				String queryUrl = "http://weizhang.zuzuche.com/weizhang_list.php?city_id=" + cityCode + "&page=" + page;
				// 通过Jsoup从网站获取HTML文档 并查找位置
				document = Jsoup.connect(queryUrl).get();
				// 拿到查询得到的所有数据
				datas = document.select("table table tr td");
				// Counts the matching pager links and passes the count on unchanged as arg2.
				totalPage = document.select(".page-styel a").size();
				List<OtherDisobeyRecordBean> otherDisobeyRecordList = new ArrayList<OtherDisobeyRecordBean>();
				// each record spans four cells; the third holds place and action
				for (int i = 4; i < datas.size(); i += 2) {
					// Starting at i = 4, the two i++ read cells 4 and 5, place and action both
					// come from cell 6, and the loop's i += 2 skips cell 7 so the next record
					// starts at 8.
					OtherDisobeyRecordBean otherDisobeyRecordBean = new OtherDisobeyRecordBean();
					otherDisobeyRecordBean.license = datas.get(i++).text();
					otherDisobeyRecordBean.time = datas.get(i++).text();
					// The cell text is split on single whitespace characters: token 0 becomes
					// place and token 1 becomes action. Text with no whitespace, or fewer than
					// three cells left after a record's start, throws and turns the whole page
					// into an error.
					otherDisobeyRecordBean.place = datas.get(i).text().split("\\s")[0];
					otherDisobeyRecordBean.action = datas.get(i).text().split("\\s")[1];
					otherDisobeyRecordList.add(otherDisobeyRecordBean);
				}
				mHandler.obtainMessage(getOtherDisobeyRecordSuccessCode, page, totalPage, otherDisobeyRecordList)
						.sendToTarget();
			} else {
				mHandler.sendEmptyMessage(getOtherDisobeyRecordErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(getOtherDisobeyRecordErrorCode);
			e.printStackTrace();
		} finally {
			// Only the cursor is closed; the database reference is simply dropped.
			db1 = null;
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
}

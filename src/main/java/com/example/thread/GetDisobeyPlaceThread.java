/*
 * Builds a list of places with frequent violations for one city. The city name is looked up in the
 * bundled citycode.db to get a city code. A ranking web page for that code is then scraped page by
 * page with Jsoup. Rows are read in page order until one shows fewer than 3 violations or the page
 * links run out. The places, deduplicated by name, go to the Handler as a List under the success
 * code. A city missing from the table yields an empty list, still sent as success.
 */
package com.example.thread;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.example.bean.DisobeyPlaceBean;
import com.example.hddriverassistant.MyApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetDisobeyPlaceThread extends Thread{
	private Handler mHandler;
	private int getDisobeyPlaceSuccessCode;
	private int getDisobeyPlaceErrorCode;
	
	private String cityName;
	private SQLiteDatabase db1;
	private Cursor cursor;
	/**
	 * Keyed by trimmed place name and kept in first-insertion order; a later row with the same
	 * name replaces the value but keeps the earlier position.
	 */
	private LinkedHashMap<String, DisobeyPlaceBean> disobeyPlaceMap;
	private List<DisobeyPlaceBean> disobeyPlaceList;

	// Jsoup
	private Document document;
	private String queryUrl;
	private Elements locations;
	private Elements data;
	private Elements pages;
	private String cityCode;
	int currentPage = 0;
	private boolean isExist = false;

	public GetDisobeyPlaceThread(Handler mHandler,
			int getDisobeyPlaceSuccessCode, int getDisobeyPlaceErrorCode,
			String cityName) {
		super();
		this.mHandler = mHandler;
		this.getDisobeyPlaceSuccessCode = getDisobeyPlaceSuccessCode;
		this.getDisobeyPlaceErrorCode = getDisobeyPlaceErrorCode;
		// Keeps only the text before the first 市, so a name ending in 市 loses that suffix and a
		// name without it stays whole; a null cityName throws here, in the constructor.
		this.cityName = cityName.split("市")[0];
		disobeyPlaceMap = new LinkedHashMap<String, DisobeyPlaceBean>();
		disobeyPlaceList = new ArrayList<DisobeyPlaceBean>();
	}

	@Override
	public void run() {
		try {
			db1 = MyApplication.getmAssetsDatabaseManager().getDatabase("citycode.db");
			cursor = db1.rawQuery("select city_id from citymap where city_name = ?;", new String[] { cityName });
			// An unknown city skips scraping entirely and falls through to sending the empty list.
			if (cursor != null && cursor.moveToFirst()) {
				cityCode = cursor.getString(cursor.getColumnIndex("city_id"));
				queryUrl = "http://weizhang.zuzuche.com/wz_renking_list.php?city_id=" + cityCode;
				document = Jsoup.connect(queryUrl).get();
				locations = document.select("table table a");
				data = document.select("table table td");
				// Page links are read from the first page only and bound the loop. With 4 links,
				// pages 1, 2 and 3 are fetched: after page 3, currentPage is 4 and 4 < 4 ends it.
				pages = document.select(".page-styel a");
				currentPage = 1;
				do {
					if (currentPage != 1) {
						queryUrl = "http://weizhang.zuzuche.com/wz_renking_list.php?city_id=" + cityCode + "&page=" + currentPage;
						document = Jsoup.connect(queryUrl).get();
						locations = document.select("table table a");
						data = document.select("table table td");
					}
					// Each location link consumes four table cells starting at cell 4: range, one
					// skipped cell, times and total money. The second link (n = 1) therefore reads
					// range from cell 8, skips 9, and reads times from 10 and money from 11.
					int i = 4;
					for (Element location : locations) {

						DisobeyPlaceBean disobeyPlaceBean = new DisobeyPlaceBean();
						// 去掉里程、方向等后缀，只保留地点名
						disobeyPlaceBean.name = location.text().split("\\d+公里|\\d+千米|\\d+米|\\d+M|\\d+m|约|\\d+km|（|\\(|\\d+KM|[东南西北]行")[0];
						disobeyPlaceBean.range = data.get(i++).text();
						// 跳过一列
						i++;
						disobeyPlaceBean.times = data.get(i++).text();
						disobeyPlaceBean.totalMoney = data.get(i++).text();

						// A non-numeric times cell throws NumberFormatException, which discards
						// everything gathered and sends the error code. The row under 3 is itself
						// not stored.
						if (Integer.valueOf(disobeyPlaceBean.times) < 3) {
							isExist = true;
							// 违章次数少于3次时停止抓取
							break;
						}
						// 全部保存
						disobeyPlaceMap.put(disobeyPlaceBean.name, disobeyPlaceBean);
					}
					currentPage++;
				} while (currentPage < pages.size() && !isExist);
			}
			for (Map.Entry<String, DisobeyPlaceBean> disobeyPlace : disobeyPlaceMap.entrySet()) {
				disobeyPlaceList.add(disobeyPlace.getValue());
			}
			mHandler.obtainMessage(getDisobeyPlaceSuccessCode, disobeyPlaceList).sendToTarget();
		} catch (Exception e) {
			mHandler.sendEmptyMessage(getDisobeyPlaceErrorCode);
			e.printStackTrace();
		} finally {
			// Only the cursor is closed; the database field is just cleared.
			db1 = null;

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
	
	/**
	 * Returns the trimmed name, not the string passed to the constructor.
	 */
	public String getCityName() {
		return cityName;
	}
}

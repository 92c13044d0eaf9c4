/*
 * Loads every gas station of a city and posts them to the Handler, preferring the bundled
 * oilstation.db and otherwise reading a paged web API. Locally, a city row must exist and have
 * stations; each station's price and gastprice rows are joined into maps and sent in one success
 * message. Otherwise pages are requested until the API answers 203 or another failure code. Each
 * good page is both written back into the database, replacing the city's old rows, and sent as its
 * own success message, so the Handler may receive several.
 */
package com.example.thread;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.amap.api.maps.model.LatLng;
import com.example.bean.CityAllGasStationBean;
import com.example.bean.GasStationBean;
import com.example.hddriverassistant.MyApplication;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGasStationThread extends Thread{
	// Database
	private SQLiteDatabase db1;
	/**
	 * cr1 walks stations and cr2 walks one station's price rows; the finally block closes
	 * whichever cursors these fields hold last.
	 */
	private Cursor cr1;
	private Cursor cr2;
	
	private Handler mHandler;
	private int getGasStationSuccessCode;
	private int getGasStationErrorCode;

	private String cityName;
	/**
	 * Post-incremented when the URL is built, so while the first reply is handled page is already
	 * 2; every page == 2 test below means "first page".
	 */
	private int page = 1;
	private List<GasStationBean> gasStationList;
	private CityAllGasStationBean mCityAllGasStationBean;
	/**
	 * Also set to true at run time when the local lookup finds no city row or no stations, turning
	 * the read into a web fetch.
	 */
	private boolean mustUseInternet;
	
	public GetGasStationThread(Handler mHandler, int getGasStationSuccessCode,
			int getGasStationErrorCode, String cityName, boolean mustUseInternet) {
		super();
		this.mHandler = mHandler;
		this.getGasStationSuccessCode = getGasStationSuccessCode;
		this.getGasStationErrorCode = getGasStationErrorCode;
		this.cityName = cityName;
		this.mustUseInternet = mustUseInternet;
	}



	@Override
	public void run() {
		try {
			if (!mustUseInternet) {
				db1 = MyApplication.getmAssetsDatabaseManager().getDatabase("oilstation.db");
				// A zero count means the city has never been cached, so the web path is taken.
				cr1 = db1.rawQuery("select count(*) as total from city where name = ?;", new String[] { cityName });
				cr1.moveToFirst();
				int count = cr1.getInt(cr1.getColumnIndex("total"));
				if (count == 0) {
					mustUseInternet = true;
				} else {
					cr1 = db1.rawQuery("select * from station where cityName = ?;", new String[] { cityName });
					if (cr1.moveToFirst()) {
						gasStationList = new ArrayList<GasStationBean>();
						do {
							GasStationBean gasStationBean = new GasStationBean();
							Map<String, String> prices = new HashMap<String, String>();
							Map<String, String> gastPrices = new HashMap<String, String>();

							// sid is read only to join the price tables; it is not copied into the
							// bean.
							String sid = cr1.getString(cr1.getColumnIndex("sid"));
							String area = cr1.getString(cr1.getColumnIndex("area"));
							String name = cr1.getString(cr1.getColumnIndex("name"));
							String areaname = cr1.getString(cr1.getColumnIndex("areaname"));
							String address = cr1.getString(cr1.getColumnIndex("address"));
							String brandname = cr1.getString(cr1.getColumnIndex("brandname"));
							String type = cr1.getString(cr1.getColumnIndex("type"));
							String discount = cr1.getString(cr1.getColumnIndex("discount"));
							String fwlsmc = cr1.getString(cr1.getColumnIndex("fwlsmc"));
							String lon = cr1.getString(cr1.getColumnIndex("lon"));
							String lat = cr1.getString(cr1.getColumnIndex("lat"));

							gasStationBean.area = area;
							gasStationBean.name = name;
							gasStationBean.areaname = areaname;
							gasStationBean.address = address;
							gasStationBean.brandname = brandname;
							gasStationBean.type = type;
							gasStationBean.discount = discount;
							gasStationBean.fwlsmc = fwlsmc;
							// Coordinates are stored as text, and a null or malformed value throws
							// and ends the run with the error code.
							gasStationBean.position = new LatLng(Double.valueOf(lat), Double.valueOf(lon));

							cr2 = db1.rawQuery("select * from price where sid = ?;", new String[] { sid });
							if (cr2.moveToFirst()) {
								do {
									String type1 = cr2.getString(cr2.getColumnIndex("type"));
									String price = cr2.getString(cr2.getColumnIndex("price"));
									prices.put(type1, price);
								} while (cr2.moveToNext());
							}
							// The price map is always set, empty when the station has no price
							// rows.
							gasStationBean.price = prices;

							cr2 = db1.rawQuery("select * from gastprice where sid = ?;", new String[] { sid });
							if (cr2.moveToFirst()) {
								do {
									String name1 = cr2.getString(cr2.getColumnIndex("name"));
									String price = cr2.getString(cr2.getColumnIndex("price"));
									gastPrices.put(name1, price);
								} while (cr2.moveToNext());
								// The gastprice map is set only when gastprice has rows; otherwise
								// it stays as the bean's default.
								gasStationBean.gastprice = gastPrices;
							}
							gasStationList.add(gasStationBean);
						} while (cr1.moveToNext());
						mCityAllGasStationBean = new CityAllGasStationBean();
						mCityAllGasStationBean.name = cityName;
						mCityAllGasStationBean.mGasStationBeans = gasStationList;
						mHandler.obtainMessage(getGasStationSuccessCode, mCityAllGasStationBean).sendToTarget();
						// Returning here skips the web path; the finally block still runs.
						return;
					} else {
						// A city row with no stations also falls back to the web.
						mustUseInternet = true;
					}
				}
			}
			if(mustUseInternet){
				try {
					while (true) {
						// The first pass requests page=1 and leaves page at 2, the second requests
						// page=2, and so on.
						String url = "http://apis.juhe.cn/oil/region?key=YOUR_JUHE_API_KEY&city=" + cityName + "&format=1" + "&page=" + (page++);
						String result = NetWorkUtils.sendHTTPRequestSimple(url);
						// A fresh list per page means each message holds only that page's
						// stations.
						gasStationList = new ArrayList<GasStationBean>();
						JSONObject jsonResult = new JSONObject(result);
						String errorCode = jsonResult.getString("resultcode");
						if (errorCode.equals("200")) {
							mCityAllGasStationBean = new CityAllGasStationBean();
							JSONObject jsonObject = jsonResult.getJSONObject("result");
							JSONArray jsonDatas = jsonObject.getJSONArray("data");
							if(db1 == null){
								db1 = MyApplication.getmAssetsDatabaseManager().getDatabase("oilstation.db");
							}
							if (page == 2) {
								// The city row is removed before the first page is written and
								// re-added only after it, so an exception in between leaves the
								// city uncached and the next run fetches again.
								db1.execSQL("delete from city where name = ?;", new Object[] { cityName });
							}
							for (int i = 0; i < jsonDatas.length(); i++) {
								if (i == 0 && page == 2) {
									// Old stations are cleared only when the first page has at
									// least one entry, since this sits inside the loop at i == 0.
									db1.execSQL("delete from station where cityName = ?;", new Object[] { cityName });
								}

								JSONObject jsonData = jsonDatas.getJSONObject(i);

								GasStationBean gasStationBean = JsonConvert.jsonGasStation2GasStationBean(jsonData);

								gasStationList.add(gasStationBean);
								// old prices of this station give way to the fresh ones
								String sid = jsonData.getString("id");
								// Deleting before inserting keeps a station that appears again
								// from gaining duplicate price rows.
								db1.execSQL("delete from price where sid = ?;", new Object[] { sid });
								db1.execSQL("delete from gastprice where sid = ?;", new Object[] { sid });

								// Values follow the station table's column order with no column
								// list: sid, name, cityName, area, areaname, address, brandname,
								// type, discount, fwlsmc, latitude, longitude.
								db1.execSQL("insert into station values(?,?,?,?,?,?,?,?,?,?,?,?);", new Object[] { sid, gasStationBean.name,
										cityName, gasStationBean.area, gasStationBean.areaname, gasStationBean.address, gasStationBean.brandname, gasStationBean.type,
										gasStationBean.discount, gasStationBean.fwlsmc, gasStationBean.position.latitude, gasStationBean.position.longitude });

								for (Map.Entry<String, String> entry : gasStationBean.price.entrySet()) {
									db1.execSQL("insert into price values(?,?,?);", new Object[] { sid, entry.getKey(), entry.getValue() });
								}
								for (Map.Entry<String, String> entry : gasStationBean.gastprice.entrySet()) {
									db1.execSQL("insert into gastprice values(?,?,?);", new Object[] { sid, entry.getKey(), entry.getValue() });
								}
							} // for
							if (page == 2) {
								if(db1 == null){
									db1 = MyApplication.getmAssetsDatabaseManager().getDatabase("oilstation.db");
								}
								db1.execSQL("insert into city values(?);", new Object[] { cityName });
							}
							mCityAllGasStationBean.name = cityName;
							mCityAllGasStationBean.mGasStationBeans = gasStationList;
							// Sent once per page; the loop then asks for the next page.
							mHandler.obtainMessage(getGasStationSuccessCode, mCityAllGasStationBean).sendToTarget();
						} else if (errorCode.equals("203")) {
							// 203 ends paging with no extra message; as the very first reply (no
							// station for the city) it is reported as an error.
							if (page == 2) {
								mHandler.sendEmptyMessage(getGasStationErrorCode);
							}
							break;
						} else {
							// Any other result code ends paging with one error message, even after
							// earlier pages were already sent as successes.
							mHandler.sendEmptyMessage(getGasStationErrorCode);
							break;
						}
					}
				} catch (Exception e) {
					// This inner catch handles web-path failures itself, so the outer catch does
					// not send a second error.
					mHandler.sendEmptyMessage(getGasStationErrorCode);
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(getGasStationErrorCode);
			e.printStackTrace();
		} finally {
			db1 = null;

			if (cr1 != null) {
				cr1.close();
				cr1 = null;
			}
			if (cr2 != null) {
				cr2.close();
				cr2 = null;
			}
		}
	}



	/**
	 * Returns the city name as passed in.
	 */
	public String getCityName() {
		return cityName;
	}
}

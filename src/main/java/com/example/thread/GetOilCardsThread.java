/*
 * Fetches the current user's oil cards, sending that user's uid and password in the query. It
 * posts successCode with a List<MyOilCardBean> or errorCode to the Handler.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.MyOilCardBean;
import com.example.hddriverassistant.MyApplication;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOilCardsThread extends Thread {
	private Handler mHandler;
	private int successCode, errorCode;

	public GetOilCardsThread(Handler mHandler, int successCode, int errorCode) {
		super();
		this.mHandler = mHandler;
		this.successCode = successCode;
		this.errorCode = errorCode;
	}

	@Override
	public void run() {
		try {
			// getCurrentUser is called twice; if it returns null, the NullPointerException is
			// caught and reported as errorCode.
			String url = "http://203.0.113.1:8081/assistant/get_oil_cards.php?uid="
					+ MyApplication.getCurrentUser().uid + "&password=" + MyApplication.getCurrentUser().password;
			String result = NetWorkUtils.sendHTTPRequestSimple(url);

			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				List<MyOilCardBean> mDatas = new ArrayList<MyOilCardBean>();
				JSONArray jsonDatas = jsonResult.getJSONArray("data");
				// Cards keep the order of the data array; an empty array still counts as success
				// with an empty list.
				for (int i = 0; i < jsonDatas.length(); i++) {
					MyOilCardBean oilCardBean = JsonConvert.jsonOilCard2MyOilCardBean(jsonDatas.getJSONObject(i));
					mDatas.add(oilCardBean);
				}
				mHandler.obtainMessage(successCode, mDatas).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(errorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(errorCode);
			e.printStackTrace();
		}
	}

}

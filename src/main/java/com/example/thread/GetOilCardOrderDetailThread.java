/*
 * Looks up the current state of each order in a history list, sending one HTTP request per order
 * in list order. The "result" object of every reply becomes an OilCardOrderQueryBean. The
 * collected list is posted with the success code only when every lookup succeeds. The first
 * failure stops the loop and posts the error code instead, and beans gathered before it are not
 * sent.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.MyOilChargeOrderHistoryBean;
import com.example.bean.OilCardOrderQueryBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetOilCardOrderDetailThread extends Thread {
	/**
	 * Filled by run and sent as the message payload; an empty history list makes no requests and
	 * yields an empty list.
	 */
	private List<OilCardOrderQueryBean> mDatas = new ArrayList<OilCardOrderQueryBean>();
	private Handler mHandler;
	private int getOilCardOrderSuccessCode, getOilCardOrderErrorCode;

	private List<MyOilChargeOrderHistoryBean> mMyOilChargeOrderHistoryList;

	public GetOilCardOrderDetailThread(Handler mHandler, int getOilCardOrderSuccessCode,
			int getOilCardOrderErrorCode, List<MyOilChargeOrderHistoryBean> mMyOilChargeOrderHistoryList) {
		super();
		this.mHandler = mHandler;
		this.getOilCardOrderSuccessCode = getOilCardOrderSuccessCode;
		this.getOilCardOrderErrorCode = getOilCardOrderErrorCode;
		this.mMyOilChargeOrderHistoryList = mMyOilChargeOrderHistoryList;
	}

	@Override
	public void run() {
		try {
			for (MyOilChargeOrderHistoryBean mMyOilChargeOrderHistoryBean : mMyOilChargeOrderHistoryList) {
				String url = "http://op.juhe.cn/ofpay/sinopec/ordersta" + "?" + "orderid="
						+ mMyOilChargeOrderHistoryBean.orderid + "&key=" + "YOUR_JUHE_API_KEY";

				String result = NetWorkUtils.sendHTTPRequestSimple(url);
				// No status field is checked here; a reply without a "result" object throws and
				// takes the error path.
				JSONObject jsonResult = new JSONObject(result).getJSONObject("result");
				mDatas.add(JsonConvert.jsonOilCardQuery2OilCardQueryBean(jsonResult));

			}
			mHandler.obtainMessage(getOilCardOrderSuccessCode, mDatas).sendToTarget();

		} catch (Exception e) {
			// A null history list also lands here, through the NullPointerException thrown by the
			// for-each loop.
			mHandler.sendEmptyMessage(getOilCardOrderErrorCode);
			e.printStackTrace();
		}
	}
}

/*
 * Places a fuel-card top-up order with an external recharge service on a background thread. The
 * product id, amount, merchant order number, card number and holder phone are sent as URL-encoded
 * GET parameters together with a fixed key. An error_code of 0 means the order was accepted, and
 * its result object is converted into an OilCardStateBean for the success message.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.OilCardStateBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 加油卡充值(聚合数据),成功时返回订单信息,失败时返回失败原因
 */
public class ChargeOilCarThread extends Thread {
	private Handler mHandler;
	private int chargeSuccessCode, chargeErrorCode;

	private String proid; // 商品id
	private String cardnum; // 充值数量
	private String orderid; // 商家订单号
	private String game_userid; // 加油卡卡号
	private String gasCardTel; // 持卡人手机号

	public ChargeOilCarThread(Handler mHandler, int chargeSuccessCode, int chargeErrorCode,
			String proid, String cardnum, String orderid, String game_userid, String gasCardTel) {
		super();
		this.mHandler = mHandler;
		this.chargeSuccessCode = chargeSuccessCode;
		this.chargeErrorCode = chargeErrorCode;
		this.proid = proid;
		this.cardnum = cardnum;
		this.orderid = orderid;
		this.game_userid = game_userid;
		this.gasCardTel = gasCardTel;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("key", "YOUR_JUHE_API_KEY");
			parmas.put("proid", proid);
			parmas.put("cardnum", cardnum);
			parmas.put("orderid", orderid);
			parmas.put("game_userid", game_userid);
			parmas.put("gasCardTel", gasCardTel);
			String url = "http://op.juhe.cn/ofpay/sinopec/onlineorder?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			// getInt throws when error_code is absent or not numeric, which lands in the catch and
			// sends the error code with no reason.
			if (jsonResult.getInt("error_code") == 0) {
				OilCardStateBean oilCardStateBean = JsonConvert
						.jsonOilCardState2OilCardStateBean(jsonResult.getJSONObject("result"));
				mHandler.obtainMessage(chargeSuccessCode, oilCardStateBean).sendToTarget();
			} else {
				// obj is the server's reason text, or null when the response has none, so the
				// handler must accept a null obj on both failure paths.
				mHandler.obtainMessage(chargeErrorCode, jsonResult.optString("reason", null)).sendToTarget();
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(chargeErrorCode);
			e.printStackTrace();
		}
	}
}

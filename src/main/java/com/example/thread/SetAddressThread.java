/*
 * Saves the signed-in user's home or company address on the server and, on success, mirrors it
 * into the in-memory current user before telling the Handler. The action value picks the column: 0
 * for home, any other value for company.
 */
package com.example.thread;

import android.os.Handler;

import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

public class SetAddressThread extends Thread {
	private Handler mHandler;
	private int setAddressSuccessCode;
	private int setAddressErrorCode;
	private int action;
	private String address;
	
	public SetAddressThread(Handler mHandler, int setAddressSuccessCode,
			int setAddressErrorCode, int action, String address) {
		this.mHandler = mHandler;
		this.setAddressSuccessCode = setAddressSuccessCode;
		this.setAddressErrorCode = setAddressErrorCode;
		this.action = action;
		this.address = address;
	}
	
	@Override
	public void run() {
		try {
			String col;
			if(action ==0){//设置家地址
				col = "home";
			}else{
				col = "company";//设置公司地址
			}
			String url = "http://203.0.113.10:8081/assistant/set_address.php"
					+ "?uid="
					+ MyApplication.getCurrentUser().uid + "&"
					+ "password=" + MyApplication.getCurrentUser().password
					+ "&address=" + URLEncoder.encode(address, "UTF-8") + "&col=" + col;
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");

			if ("success".equals(status)) {//更新成功后本地的更新下
				// The local copy is written before the message is posted, so a handler that reads
				// the current user sees the new address.
				if(action == 0){
					MyApplication.getCurrentUser().home = address;
				}else if(action == 1){
					MyApplication.getCurrentUser().company = address;
				}
				// arg1 carries the action and obj the address, so one handler can update the right
				// field.
				mHandler.obtainMessage(setAddressSuccessCode, action, -1,address).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(setAddressErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(setAddressErrorCode);
			e.printStackTrace();
		}
	}
}

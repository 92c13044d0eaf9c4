/*
 * Sends a like or unlike request for one message on a background thread, then moves the shown
 * count and the message's stored good count by one. doInBackground builds the query from the
 * current user's uid and password and the message's author uid and mid, and returns the reply's
 * data field only when its status is "success". onPostExecute changes nothing on null, adds one
 * for "inc" and subtracts one for any other value.
 */
package com.example.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import com.example.bean.MessageBean;
import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 点赞的异步加载类
 * 
 */
public class GoodOperatinAsyncTask extends AsyncTask<Void, Void, String> {
	
	/**
	 * Label showing the like count; its text must parse as an integer when a reply arrives.
	 */
	private TextView view;
	private MessageBean messageBean;

	public GoodOperatinAsyncTask(TextView view, MessageBean messageBean) {
		this.view = view;
		this.messageBean = messageBean;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// 请求失败时不改动赞数
		if (result == null) {
			return;
		}
		// 此时表示点赞操作成功,"inc"时赞++,否则赞--
		if ("inc".equals(result)) {
			// Label and bean move together, e.g. a text and good of "12" both become "13".
			view.setText(String.valueOf(Integer.valueOf(view.getText().toString()) + 1));
			messageBean.good = String.valueOf(Integer.valueOf(messageBean.good) + 1);
		} else {
			// Any non-null reply other than "inc" counts as a removal, e.g. "12" becomes "11".
			view.setText(String.valueOf(Integer.valueOf(view.getText().toString()) - 1));
			messageBean.good = String.valueOf(Integer.valueOf(messageBean.good) - 1);
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		String re = null;
		try {
			Map<String, String> par = new HashMap<String, String>();
			par.put("sender", MyApplication.getCurrentUser().uid);
			par.put("password", MyApplication.getCurrentUser().password);
			par.put("receiver", messageBean.uid);
			par.put("mid", messageBean.mid);
			String url = "http://203.0.113.10:8081/assistant/good_operation.php?"
					+ NetWorkUtils.mapToURLParams(par);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				re = jsonResult.getString("data");
			}
		} catch (Exception e) {

		}
		// Stays null when the request, the JSON parsing or the status check fails, because any
		// exception is caught here.
		return re;
	}

}

/*
 * Loads the comments for one item id on a separate thread and posts them to the caller's Handler.
 * The request carries the current user's uid together with the given mid. Each element of the
 * reply's "data" array is converted by JsonConvert, and the list goes out under the success code.
 * Any other status or any exception sends an empty message with the error code. A user must be set
 * in MyApplication before start(), since the uid is read at run time.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.CommentBean;
import com.example.hddriverassistant.MyApplication;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommentThread extends Thread{
	private Handler mHandler;
	private int getCommentSuccessCode;
	private int getCommentErrorCode;
	private String mid;
	
	public GetCommentThread(Handler mHandler, int getCommentSuccessCode,
			int getCommentErrorCode, String mid) {
		super();
		this.mHandler = mHandler;
		this.getCommentSuccessCode = getCommentSuccessCode;
		this.getCommentErrorCode = getCommentErrorCode;
		this.mid = mid;
	}
	
	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			// If getCurrentUser() returns null, the NullPointerException is caught below and
			// reported as an error, not thrown.
			parmas.put("uid", MyApplication.getCurrentUser().uid);
			parmas.put("mid", mid);
			String url = "http://203.0.113.10:8081/assistant/get_comment.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				JSONArray jsonComs = jsonResult.getJSONArray("data");
				List<CommentBean> commentList = new ArrayList<CommentBean>();
				for (int i = 0; i < jsonComs.length(); i++) {
					JSONObject jsonComment = jsonComs.getJSONObject(i);
					commentList.add(JsonConvert.jsonComment2CommentBean(jsonComment));
				}
				// The message obj is a List of CommentBean, in the same order as the server's
				// array.
				mHandler.obtainMessage(getCommentSuccessCode, commentList).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(getCommentErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(getCommentErrorCode);
			e.printStackTrace();
		}
	}
}

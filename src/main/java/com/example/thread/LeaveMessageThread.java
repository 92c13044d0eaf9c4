/*
 * Posts a text message for the signed-in user, then uploads its attached pictures one by one,
 * reporting each step to the caller's Handler. The message request must come first because its
 * reply supplies the message id that every picture upload sends as "mid". Each picture gets its
 * own success or error message with its index in arg1. A final message carries the id and the
 * names of the pictures the server accepted.
 */
package com.example.thread;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;
import com.example.util.OtherConvert;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LeaveMessageThread extends Thread {
	private Handler mHandler;
	private Context mContext;
	private int uploadPhotoSuccessCode;
	private int uploadPhotoErrorCode;
	private int leaveMessageSuccessCode;
	private int leaveMessageErrorCode;
	private String content;
	private List<Uri> picList;
	/**
	 * File names of the pictures the server accepted, in upload order; handed to the handler as
	 * obj of the final message.
	 */
	private List<String> uploadSuccessPicList;

	public LeaveMessageThread(Handler mHandler, int leaveMessageSuccessCode,
			int leaveMessageErrorCode, int uploadPhotoSuccessCode,
			int uploadPhotoErrorCode, Context mContext, String content,
			List<Uri> picList) {
		this.mHandler = mHandler;
		this.leaveMessageSuccessCode = leaveMessageSuccessCode;
		this.leaveMessageErrorCode = leaveMessageErrorCode;
		this.uploadPhotoSuccessCode = uploadPhotoSuccessCode;
		this.uploadPhotoErrorCode = uploadPhotoErrorCode;
		this.mContext = mContext;
		this.content = content;
		this.picList = picList;
		uploadSuccessPicList = new ArrayList<String>();

	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("content", this.content);
			parmas.put("uid", MyApplication.getCurrentUser().uid);
			parmas.put("password", MyApplication.getCurrentUser().password);
			// Tells the server whether pictures will follow: "0" for an empty list, "1" otherwise.
			parmas.put("pic", picList.size() == 0 ? "0" : "1");
			String url = "http://203.0.113.10:8081/assistant/leave_message.php?"
					+ NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				// The message id from the reply; it ties each picture upload to this message and
				// later becomes arg1 of the final message.
				String mid = jsonResult.getString("data");
				for (int i = 0; i < picList.size(); i++) {
					// Names each cached copy <millis>_<uid>_<index>.jpg so the pictures of one
					// message get distinct files, e.g. index 2 for uid 7 gives <millis>_7_2.jpg.
					String filename = System.currentTimeMillis() + "_"
							+ MyApplication.getCurrentUser().uid + "_" + i
							+ ".jpg";
					File file = new File(MyApplication.getmPicCacheDirPath(),
							filename);
					// The same map, already holding content, uid, password and pic, goes out as
					// extra fields of each upload with mid added; putting it inside the loop
					// writes the same value each time.
					parmas.put("mid", mid);
					// Copies the picture behind the content Uri into the cache file; a false
					// result skips the upload and reports an error for this index.
					boolean convertSuccess = OtherConvert.contentUri2File(
							picList.get(i), file, mContext, true);
					if (convertSuccess) {// 上传文件
						try {
							result = NetWorkUtils.uploadFile(
									"http://203.0.113.10:8081/assistant/upload_pic.php",
									MyApplication.getCurrentUser().uid,
									MyApplication.getCurrentUser().password, file,
									filename, parmas);
							JSONObject jsonResult1 = new JSONObject(result);
							String status1 = jsonResult1.getString("status");
							if ("success".equals(status1)) {// 添加成功
								uploadSuccessPicList.add(filename);
								mHandler.obtainMessage(uploadPhotoSuccessCode, i,
										-1).sendToTarget();
							} else {
								mHandler.obtainMessage(uploadPhotoErrorCode, i, -1)
										.sendToTarget();
							}
						} catch (Exception e) {// 这张图片上传失败,动态已发表
							mHandler.obtainMessage(uploadPhotoErrorCode, i, -1)
									.sendToTarget();
							e.printStackTrace();
						}
					} else {
						mHandler.obtainMessage(uploadPhotoErrorCode, i, -1)
								.sendToTarget();
					}
				}
				// Sent once after every picture has been tried, even if some failed, so the caller
				// learns the message exists; the parsed id is arg1 and the accepted file names are
				// obj.
				mHandler.obtainMessage(leaveMessageSuccessCode,
						Integer.valueOf(mid), -1, uploadSuccessPicList)
						.sendToTarget();
			} else {
				mHandler.sendEmptyMessage(leaveMessageErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(leaveMessageErrorCode);
			e.printStackTrace();
		}
	}

}

/*
 * Posts a comment on a message to the server in the background and reports the result to a
 * Handler. run() sends the message id, the current user as sender with their password, the
 * receiver and the content, then reads the JSON status. On success the returned comment id goes to
 * the handler as arg1, with arg2 set to -1. Any other status or any exception sends the empty
 * error message.
 */
package com.example.thread;

import android.os.Handler;

import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddCommentThread extends Thread {
    private Handler mHandler;
    private int addCommentSuccessCode;
    private int addCommentErrorCode;

    private String mid;
    private String content;
    private String receiver;

    public AddCommentThread(Handler mHandler, int addCommentSuccessCode, int addCommentErrorCode,
            String mid, String content, String receiver) {
        this.mHandler = mHandler;
        this.addCommentSuccessCode = addCommentSuccessCode;
        this.addCommentErrorCode = addCommentErrorCode;
        this.mid = mid;
        this.content = content;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        try {
            Map<String, String> parmas = new HashMap<String, String>();
            parmas.put("mid", mid);
            parmas.put("sender_uid", MyApplication.getCurrentUser().uid);
            parmas.put("password", MyApplication.getCurrentUser().password);
            parmas.put("receiver_uid", receiver);
            parmas.put("content", content);
            String url = "http://203.0.113.10:8081/assistant/add_comment.php?" + NetWorkUtils.mapToURLParams(parmas);
            String result = NetWorkUtils.sendHTTPRequestSimple(url);
            JSONObject jsonResult = new JSONObject(result);
            String status = jsonResult.getString("status");
            if ("success".equals(status)) {
                String cid = jsonResult.getString("data");
                // A non-numeric id makes Integer.valueOf throw, and the catch turns that into the
                // error code.
                mHandler.obtainMessage(addCommentSuccessCode, Integer.valueOf(cid), -1)
                        .sendToTarget();
            } else {
                mHandler.sendEmptyMessage(addCommentErrorCode);
            }
        } catch (Exception e) {
            mHandler.sendEmptyMessage(addCommentErrorCode);
        }
    }
}

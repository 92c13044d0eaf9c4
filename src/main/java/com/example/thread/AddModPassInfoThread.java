/*
 * Asks the server to send a password-change mail to the given address and reports the result to a
 * Handler. Failures are told apart only by arg1 of the error message.
 */
package com.example.thread;

import android.os.Handler;

import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发送修改密码请求的邮件线程
 * 
 */
public class AddModPassInfoThread extends Thread {
    private Handler mHandler;
    private int addModPassInfoSuccessCode;
    private int addModPassInfoErrorCode;

    /**
     * The address sent as the mail parameter.
     */
    private String mail;

    public AddModPassInfoThread(Handler mHandler, int addModPassInfoSuccessCode,
            int addModPassInfoErrorCode, String mailbox) {
        super();
        this.mHandler = mHandler;
        this.addModPassInfoSuccessCode = addModPassInfoSuccessCode;
        this.addModPassInfoErrorCode = addModPassInfoErrorCode;
        this.mail = mailbox;
    }

    @Override
    public void run() {

        try {
            Map<String, String> parmas = new HashMap<String, String>();
            parmas.put("mail", mail);
            String url = "http://203.0.113.10:8081/assistant/add_mod_pass_info.php?" + NetWorkUtils.mapToURLParams(parmas);
            String result = NetWorkUtils.sendHTTPRequestSimple(url);
            // 用json解析
            JSONObject jsonResult = new JSONObject(result);
            String status = jsonResult.getString("status");
            // Error messages carry a reason in arg1: 100 when the server answers exists, 200 for
            // any other status, and 0 when an exception occurs, since sendEmptyMessage leaves arg1
            // at 0.
            if ("success".equals(status))
                mHandler.sendEmptyMessage(addModPassInfoSuccessCode);
            else if ("exists".equals(status))
                mHandler.obtainMessage(addModPassInfoErrorCode, 100, 0).sendToTarget();
            else
                mHandler.obtainMessage(addModPassInfoErrorCode, 200, 0).sendToTarget();
        } catch (Exception e) {
            mHandler.sendEmptyMessage(addModPassInfoErrorCode);
            e.printStackTrace();
        }
    }
}

/*
 * Polls the server for the logged-in user's pending friend requests and notifies only when the
 * response changes. A run does nothing while MyApplication's activity map holds key 1005 or no
 * user is logged in. Otherwise it requests get_friend_req.php with uid and password and parses the
 * JSON reply. The MD5 of the raw reply is compared with the previous one, so an identical reply
 * produces no broadcast or notification. A changed reply broadcasts the "friend" count and, if
 * that count is non-zero, posts a notification that opens HandleFriendReqActivity with the data
 * array as requestData.
 */
package com.example.timertask;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ericssonlabs.R;
import com.example.hddriverassistant.HandleFriendReqActivity;
import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;
import com.example.util.OtherConvert;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class GetFriendReqTimerTask extends TimerTask {
	//用于存储获取数据的md5码
	private String lastGetFriendRequestMD5Code;
	
	private PendingIntent pi;
	private Context mContext;
	private NotificationManager mNotificationManager;
	private Intent intent;
	//使用带建造者的Notification对象  	   
	private Notification.Builder mBuilder;  
	
	//JSON串数据(经过转换)
	private String jsonData;
	/**
	 * Returns the data array text from the last changed, non-empty reply, or null before there has
	 * been one.
	 */
	public String getJsonData() {
		return jsonData;
	}
	
	public GetFriendReqTimerTask(Context mContext, NotificationManager mNotificationManager) {
		super();
		this.mContext = mContext;
		this.mNotificationManager = mNotificationManager;
		//初始化Notification设计者
		mBuilder = new Notification.Builder(mContext);
		//在这个intent里面带上数据，以便跳转之后使用(开启新的Activity)
		intent = new Intent(mContext, HandleFriendReqActivity.class);
	}
	
	public synchronized void run() {
		try {
			if(MyApplication.getActivities().get(1005) == null && MyApplication.getCurrentUser() != null) {
				//准备参数
				Map<String, String> parmas = new HashMap<String, String>();
				parmas.put("uid", MyApplication.getCurrentUser().uid);
				parmas.put("password", MyApplication.getCurrentUser().password);
				
				String url = "http://203.0.113.10:8081/assistant/get_friend_req.php?" + NetWorkUtils.mapToURLParams(parmas);
				//获得结果（JSON串格式的）
				String result = NetWorkUtils.sendHTTPRequestSimple(url);
				// Parsed before hashing, so a reply that is not valid JSON throws into the catch
				// without updating the stored hash.
				JSONObject jsonResult = new JSONObject(result);
				//防止发两个相同的通知
				if(!OtherConvert.byte2Md5(result.getBytes()).equals(lastGetFriendRequestMD5Code) || lastGetFriendRequestMD5Code == null) {
					//记录这次的md5码
					lastGetFriendRequestMD5Code = OtherConvert.byte2Md5(result.getBytes());
					//发送广播
					Intent data = new Intent();
					data.setAction("friend");
					// Sent for every changed reply, including one whose data array is empty.
					data.putExtra("data", jsonResult.getJSONArray("data").length());
					mContext.sendBroadcast(data);
					
					if(jsonResult.getJSONArray("data").length() != 0) {
						//备份数据
						jsonData = jsonResult.getString("data");
						//设置上方滚动的内容
						mBuilder.setTicker("司机出行助手:新的好友请求...");
						//设置显示时间
						mBuilder.setWhen(System.currentTimeMillis());
						//设置内容
						mBuilder.setContentText("你有" + jsonResult.getJSONArray("data").length() + "个好友请求");
						//设置标题
						mBuilder.setContentTitle("点击查看");
						//声音
						mBuilder.setDefaults(Notification.DEFAULT_ALL);  
						//设置通知的图标
						mBuilder.setSmallIcon(R.drawable.ic_launcher);
						//由活动启动Notification时需要调用此函数
						intent.putExtra("requestData", jsonData);
						// Request code 32 is also used by the other notification tasks, but the
						// target activity differs, so the PendingIntents stay distinct.
						pi = PendingIntent.getActivity(mContext, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(pi);
						// The notification id below is the uid parsed as an integer. A non-numeric
						// uid throws at that point, after the hash has already been stored.
						Notification notification = mBuilder.getNotification();
						//发送Notification
						mNotificationManager.notify(Integer.valueOf(MyApplication.getCurrentUser().uid), notification);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//设置上次数据的md5码;置为null时,下一次获取的结果不会被当作重复
	public void setLastGetFriendRequestMD5Code(String lastGetFriendRequestMD5Code) {
		this.lastGetFriendRequestMD5Code = lastGetFriendRequestMD5Code;
	}
	
}

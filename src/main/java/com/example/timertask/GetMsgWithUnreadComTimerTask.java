/*
 * Polls the server for the logged-in user's posts that have unread comments, and keeps one
 * notification in step with that list. A run does nothing while MyApplication's activity map holds
 * key 1020 or no user is logged in. Otherwise it fetches get_msg_with_unread_com.php and reduces
 * the data array to an MD5 of its mid values, so only a change in which messages are listed counts
 * as new. On a change it broadcasts the "comment" count. It then either posts a notification
 * opening UnreadComActivity or, when the list is empty, cancels that notification.
 */
package com.example.timertask;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ericssonlabs.R;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.UnreadComActivity;
import com.example.util.NetWorkUtils;
import com.example.util.OtherConvert;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMsgWithUnreadComTimerTask extends TimerTask {
	//JSON串数据(经过转换)
	private String jsonData;
	public String getJsonData() {
		return jsonData;
	}
	
	//用于存储获取数据的md5码
	private String lastMD5Code;
	/**
	 * Passing null makes the next fetched list count as new even if it is unchanged.
	 */
	public void setLastMD5Code(String lastMD5Code) {
		this.lastMD5Code = lastMD5Code;
	}
	
	private PendingIntent pi;
	private Context mContext;
	private NotificationManager mNotificationManager;
	private Intent intent;
	//使用带建造者的Notification对象  	   
	private Notification.Builder mBuilder;  
	
	public GetMsgWithUnreadComTimerTask(Context mContext, 	NotificationManager mNotificationManager) {
		super();
		this.mContext = mContext;
		this.mNotificationManager = mNotificationManager;
		//初始化Notification设计者
		mBuilder = new Notification.Builder(mContext);
		//点击通知后开启的Activity
		intent = new Intent(mContext, UnreadComActivity.class);

	}
	
	
	public synchronized void run() {
		try {
			if(MyApplication.getActivities().get(1020) == null && MyApplication.getCurrentUser() != null) {
				//准备参数
				Map<String, String> parmas = new HashMap<String, String>();
				parmas.put("uid", MyApplication.getCurrentUser().uid);
				parmas.put("password", MyApplication.getCurrentUser().password);
				
				String url = "http://203.0.113.10:8081/assistant/get_msg_with_unread_com.php?" + NetWorkUtils.mapToURLParams(parmas);
				//获得结果（JSON串格式的）
				String result = NetWorkUtils.sendHTTPRequestSimple(url);
				JSONObject jsonResult = new JSONObject(result);
				//得到MSG列表
				JSONArray jsonMsgs = jsonResult.getJSONArray("data");

				//防止发两个相同的通知
				if(!getMsgsMd5(jsonMsgs).equals(lastMD5Code) || lastMD5Code == null) {
					//记录这次的md5码
					lastMD5Code = getMsgsMd5(jsonMsgs);
					//发送广播
					Intent data = new Intent();
					data.setAction("comment");
					// Sent for every changed list, including an empty one.
					data.putExtra("data", jsonMsgs.length());
					mContext.sendBroadcast(data);
					
					// When the changed list is empty, the else branch cancels the notification
					// under the same id, clearing one posted earlier.
					if(jsonMsgs.length() != 0) {
						//备份数据
						jsonData = jsonResult.getString("data");
						//设置上方滚动的内容
						mBuilder.setTicker("司机出行助手:评论提醒");
						//设置显示时间
						mBuilder.setWhen(System.currentTimeMillis());
						//设置内容
						mBuilder.setContentText("你有" + jsonMsgs.length() + "条动态被评论");
						//设置标题
						mBuilder.setContentTitle("点击查看");
						//声音
						mBuilder.setDefaults(Notification.DEFAULT_ALL);  
						//设置通知的图标
						mBuilder.setSmallIcon(R.drawable.ic_launcher);
						//由活动启动Notification时需要调用此函数
						pi = PendingIntent.getActivity(mContext, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						// No extras are put on this intent; the fetched data is available only
						// through getJsonData.
						mBuilder.setContentIntent(pi);
						// The id used below is Integer.MAX_VALUE minus the uid; for example, uid
						// 15 gives 2147483632. It can never equal the uid itself, so it does not
						// replace the friend-request notification for the same user.
						Notification notification = mBuilder.getNotification();
						//由MAX_VALUE - Integer.valueOf(MyApplication.getCurrentUser().uid）去发送Notification
						mNotificationManager.notify(Integer.MAX_VALUE - Integer.valueOf(MyApplication.getCurrentUser().uid), notification);
					} else {//好的提醒已经看完之后，就要把之前发送的通知消灭掉
						//由MAX_VALUE - Integer.valueOf(MyApplication.getCurrentUser().uid）去取消Notification
						mNotificationManager.cancel(Integer.MAX_VALUE - Integer.valueOf(MyApplication.getCurrentUser().uid));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 获取未读评论List的MD5编码
	 * @param jsonMsgs   JSON消息数组  由 JSONArray jsonMsgs = jsonResult.getJSONArray("data");获得
	 * @return 各条消息mid以逗号连接后的MD5码
	 * @throws Exception 
	 */
	private String getMsgsMd5(JSONArray jsonMsgs) throws Exception {
		// Joins each mid followed by a comma, e.g. mids 7 and 9 give "7,9,", then hashes the
		// result. Order matters, and other fields of a message do not affect the hash.
		String result = "";
		for(int i = 0; i < jsonMsgs.length(); i++) {
			JSONObject jsonMsg = jsonMsgs.getJSONObject(i);
			result += (jsonMsg.getString("mid") + ",");
		}
		
		return OtherConvert.byte2Md5(result.getBytes());
	}

}

/*
 * Checks traffic-violation records for every vehicle the logged-in user has stored locally, and
 * raises a notification when any are found. Each run queries the local data table by uid and
 * starts one GetDisobeyRecordThread per row, passing it mHandler and the codes 58 to 61. Results
 * come back later as handler messages. Only code 58 is acted on: the handler broadcasts the
 * "disobey" count and, when it is above zero, keeps the JSON and posts a notification that opens
 * FineActivity. All runs and all spawned threads share the handler, intent and builder.
 */
package com.example.timertask;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.cheshouye.api.client.json.WeizhangResponseHistoryJson;
import com.cheshouye.api.client.json.WeizhangResponseJson;
import com.ericssonlabs.R;
import com.example.hddriverassistant.FineActivity;
import com.example.hddriverassistant.MyApplication;
import com.example.thread.GetDisobeyRecordThread;

import java.util.List;
import java.util.TimerTask;

/**
 * 获取违章记录的定时器任务
 */
public class GetDisobeyRecordTimerTask extends TimerTask {
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates this task. handleMessage therefore runs on that thread, not on the timer thread.
     */
    private Handler mHandler;     //处理从网络上获取并处理的数据
	private Context mContext;     //上下文
	
	//本地车辆数据库及查询当前用户车辆记录的游标
	private SQLiteDatabase db1;   //本地车辆数据库
	/**
	 * Shared across runs; run closes it and resets it to null in its finally block.
	 */
	private Cursor cr1;           //本地车辆数据库游标
	//车辆信息
	private String hphm;          //号牌号码
	private String classno;       //车辆识别代号
	private String engineno;      //发动机号
	private String registno;      //登记证书编号
	private String city_id;       //城市代号
	
	private PendingIntent pi;     //Notification
	private Intent intent;        //Notification
	private Notification.Builder mBuilder;   //Notification
	private NotificationManager mNotificationManager;  //Notification
	
	//解析得到的返回违章记录数据
	private String jsonData;   //json格式数据
	/**
	 * Holds the JSON of the last result whose count was above zero; a later zero-count result
	 * leaves it unchanged.
	 */
	public String getJsonData() {
		return jsonData;
	}
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
	/**
	 * 构造器
	 * @param mContext    传入Context以创建Intent和Notification，传入NotificationManager以发送通知
	 */
	public GetDisobeyRecordTimerTask(Context mContext, NotificationManager mNotificationManager) {
		super();
		this.mContext = mContext;
		this.mNotificationManager = mNotificationManager;
		//intent初始化
		intent = new Intent(mContext, FineActivity.class);
		//获取数据库
		db1 = MyApplication.getmAssetsDatabaseManager().getDatabase("auto_query_disobey.db");
		//初始化Notification设计者
		mBuilder = new Notification.Builder(mContext);    
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what) {
				// Code 58 carries a WeizhangResponseJson in msg.obj. Every other code, including
				// the 61 that run sends, falls to default and is ignored.
				case 58: {
					WeizhangResponseJson info = (WeizhangResponseJson) msg.obj;
					//广播出去
					Intent data = new Intent();
					data.setAction("disobey");
					// Sent before the count check, so receivers also hear about a zero count.
					data.putExtra("data", info.getCount());
					mContext.sendBroadcast(data);
					
					if(info.getCount() > 0) {
						//备份数据
						jsonData = info.toJson();
						//设置上方滚动的内容
						mBuilder.setTicker("司机出行助手:违章提醒");
						//设置显示时间
						mBuilder.setWhen(System.currentTimeMillis());
						//设置内容
						mBuilder.setContentText("你有" + getUnhandledFineCount(info) + "个罚单需要处理");
						//设置标题
						mBuilder.setContentTitle("点击查看");
						//声音
						mBuilder.setDefaults(Notification.DEFAULT_ALL);  
						//设置通知的图标
						mBuilder.setSmallIcon(R.drawable.ic_launcher);
						//由活动启动Notification时需要调用此函数
						intent.putExtra("requestData", info.toJson());
						// The same intent object is reused and putExtra overwrites requestData.
						// With FLAG_UPDATE_CURRENT, the existing PendingIntent for request code 32
						// gets the newest extras.
						pi = PendingIntent.getActivity(mContext, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(pi);
						// The notification id below is count plus total money plus total score,
						// e.g. 2 + 200 + 6 = 208. Results with the same sum replace each other,
						// while a different sum shows as a separate notification.
						Notification notification = mBuilder.getNotification();
						//发送Notification
						mNotificationManager.notify(info.getCount() + info.getTotal_money() + info.getTotal_score(), notification);		
					}
					break;
				}
				default:
					break;
				}	
			}
		};
	}

	/**
	 * Synchronized, so overlapping calls on this task run one at a time; the threads it starts are
	 * not waited for.
	 */
	public synchronized void run() {
		try {
			//获取当前登陆用户
			if(MyApplication.getCurrentUser() != null) {
				// Reopens the database if the field is null.
				if(db1 == null) {  
					db1 = MyApplication.getmAssetsDatabaseManager().getDatabase("auto_query_disobey.db");
				}
				cr1 = db1.rawQuery("select * from data where uid = " + MyApplication.getCurrentUser().uid + ";", null);
				if(cr1.moveToFirst()) {
					// Starts one thread per row, passing the row's strings as arguments, so the
					// next row overwriting the fields does not affect threads already started.
					while(true) {
						hphm = cr1.getString(cr1.getColumnIndex("hphm"));
						classno = cr1.getString(cr1.getColumnIndex("classno"));
						engineno = cr1.getString(cr1.getColumnIndex("engineno"));
						registno = cr1.getString(cr1.getColumnIndex("registno"));
						city_id = cr1.getString(cr1.getColumnIndex("city_id"));
						//开启线程，通过网络获取数据
						new GetDisobeyRecordThread(mHandler, 58, 59, 
								60, 61, hphm, classno, engineno, registno, city_id).start();
						
						if(!cr1.moveToNext()) {
							break;
						}
					}
				} else {
					// When the user has no vehicles, code 61 is sent, which the handler ignores.
					mHandler.sendEmptyMessage(61);
				}
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(61);
			e.printStackTrace();
		} finally {
			// Runs after success and after an exception, so the cursor never stays open between
			// runs.
			if (cr1 != null) {
				cr1.close();
				cr1 = null;
			}
		}
	}
	
	//处理WeizhangResponseJson的Historys，提取未处理罚单数目
	private int getUnhandledFineCount(WeizhangResponseJson info) {
		// Counts history entries whose status is "N" or "n"; for example, statuses N, Y, n give 2.
		// A count of zero or less returns 0 without reading the history list.
		int result = 0;
		if(info.getCount() > 0) {
			List<WeizhangResponseHistoryJson> historys = info.getHistorys();
			for(WeizhangResponseHistoryJson history: historys) {
				if("N".equals(history.getStatus()) || "n".equals(history.getStatus())) {
					result ++;
				}
			}
		}
		return result;
	}
	
}

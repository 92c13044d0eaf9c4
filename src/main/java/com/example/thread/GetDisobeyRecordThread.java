/*
 * Queries the violation record of one vehicle through the WeizhangClient library on a separate
 * thread. The plate, frame, engine and registration numbers are filled into a CarInfo together
 * with the numeric city id. The response status is then mapped to one of the caller's four message
 * codes. Only the YES code carries a payload: the whole WeizhangResponseJson as obj. The NO,
 * UNKNOW and error codes are sent as empty messages.
 */
package com.example.thread;

import android.os.Handler;

import com.cheshouye.api.client.WeizhangClient;
import com.cheshouye.api.client.json.CarInfo;
import com.cheshouye.api.client.json.WeizhangResponseJson;

public class GetDisobeyRecordThread extends Thread{
	private Handler mHandler;
	private int queryDisobeyRecordYESCode;
	private int queryDisobeyRecordNOCode;
	private int queryDisobeyRecordUNKNOWCode;
	private int queryDisobeyRecordErrorCode;
	
	private String hphm;// 号牌号码
	private String classno;// 车架号
	private String engineno;// 发动机号
	private String registno;// 登记证书编号
	private String city_id;// 城市代码

	public GetDisobeyRecordThread(Handler mHandler, int queryDisobeyRecordYESCode,
			int queryDisobeyRecordNOCode, int queryDisobeyRecordUNKNOWCode, int queryDisobeyRecordErrorCode,
			String hphm, String classno, String engineno, String registno,
			String city_id) {
		super();
		this.mHandler = mHandler;
		this.queryDisobeyRecordYESCode = queryDisobeyRecordYESCode;
		this.queryDisobeyRecordNOCode = queryDisobeyRecordNOCode;
		this.queryDisobeyRecordUNKNOWCode = queryDisobeyRecordUNKNOWCode;
		this.queryDisobeyRecordErrorCode = queryDisobeyRecordErrorCode;
		
		this.hphm = hphm;
		this.classno = classno;
		this.engineno = engineno;
		this.registno = registno;
		this.city_id = city_id;
	}

	@Override
	public void run() {
		try {
			CarInfo car = new CarInfo();
			car.setChepai_no(hphm); 
			car.setChejia_no(classno);
			car.setEngine_no(engineno);
			car.setRegister_no(registno);
			// A null or non-numeric city_id throws here and is reported with the error code before
			// any request is made.
			car.setCity_id(Integer.valueOf(city_id));
			WeizhangResponseJson info = WeizhangClient.getWeizhang(car); 
			// Status 2000 maps to the NO code, 2001 to YES and 5002 to UNKNOW. Any other status,
			// or a null response throwing on getStatus, maps to the error code.
			if(info.getStatus() == 2000){
				mHandler.sendEmptyMessage(queryDisobeyRecordNOCode);
			}else if(info.getStatus() == 2001){
				mHandler.obtainMessage(queryDisobeyRecordYESCode,info).sendToTarget();
			}else if(info.getStatus() == 5002){
				mHandler.sendEmptyMessage(queryDisobeyRecordUNKNOWCode);
			}else{
				mHandler.sendEmptyMessage(queryDisobeyRecordErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(queryDisobeyRecordErrorCode);
			e.printStackTrace();
		}
	}
}

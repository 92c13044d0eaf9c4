/*
 * Pushes the current car's runDistance and cntFuel to the server for the logged-in user, and skips
 * the request when these values are unchanged since the last completed send. The car is found by
 * passing currentCarIndex and the car list to OtherConvert.cid2Position and using the returned
 * value as a list index.
 */
package com.example.timertask;

import com.example.hddriverassistant.MyApplication;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;
import com.example.util.OtherConvert;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class UpdateCarRTDataTimerTask extends TimerTask {
	//用于存储存放数据的md5码
	private String lastCarDataMD5Code;

	/**
	 * lastCarDataMD5Code starts null, so the first run with a user always sends.
	 */
	@Override
	public void run() {
		try {
			if(MyApplication.getCurrentUser() != null) {
				//准备参数
				Map<String, String> parmas = new HashMap<String, String>();
				parmas.put("uid", MyApplication.getCurrentUser().uid);
				parmas.put("password", MyApplication.getCurrentUser().password);
				// The same lookup is repeated here and for both values. An index outside the list
				// throws, and run only prints the stack trace.
				parmas.put("cid", MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(MyApplication.getCurrentUser().currentCarIndex, MyApplication.getCurrentUser().cars))).cid);//注意参数
				
				Map<String, String> mapValues = new HashMap<String, String>();
				mapValues.put("runDistance", MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(MyApplication.getCurrentUser().currentCarIndex, MyApplication.getCurrentUser().cars))).runDistance);
				mapValues.put("cntFuel", MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(MyApplication.getCurrentUser().currentCarIndex, MyApplication.getCurrentUser().cars))).cntFuel);
			
				String jsonValues = JsonConvert.map2JSON(mapValues);
				
				parmas.put("values", jsonValues);  //注意参数
				 
				String url = "http://203.0.113.10:8081/assistant/update_car_rt_data.php?" + NetWorkUtils.mapToURLParams(parmas);
				//数据没有变化的时候就不发送http请求
				if(!OtherConvert.byte2Md5(jsonValues.getBytes()).equals(lastCarDataMD5Code)) {
					// The hash is recorded only after this request returns. If the request throws,
					// the next run sends the same values again.
					NetWorkUtils.sendHTTPRequestSimple(url);
					//记录这次的md5码
					lastCarDataMD5Code = OtherConvert.byte2Md5(jsonValues.getBytes());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}

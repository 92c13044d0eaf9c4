/*
 * Each run marks the logged-in user as online now and reports the last position, the online time
 * and the location-visibility flag to the server. It then replaces the user's friend list with the
 * one the server returns. There is no change check, so a request goes out on every run with a
 * user.
 */
package com.example.timertask;

import com.example.bean.UserBean;
import com.example.hddriverassistant.MyApplication;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateUserRTDataTimerTask extends TimerTask  {
	//获取时间 (yyyy-MM-dd HH:mm:ss)
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	public void run() {
		try {
			if(MyApplication.getCurrentUser() != null) {
				//准备参数
				MyApplication.getCurrentUser().lastOnlineTime = sdf.format(System.currentTimeMillis());
				
				Map<String, String> parmas = new HashMap<String, String>();
				parmas.put("uid", MyApplication.getCurrentUser().uid);
				parmas.put("password", MyApplication.getCurrentUser().password);
				//编辑活部分参数
				Map<String, String> mapValues = new HashMap<String, String>();
				// The two text values are wrapped in single quotes before JSON encoding, while
				// ismylocationshow is sent as it is.
				mapValues.put("lastposition", "'" + MyApplication.getCurrentUser().lastPosition + "'");
				mapValues.put("lastonlinetime", "'" + MyApplication.getCurrentUser().lastOnlineTime + "'");
				mapValues.put("ismylocationshow", MyApplication.getCurrentUser().isMyLocationShow);

				String jsonValues = JsonConvert.map2JSON(mapValues);
				parmas.put("values", jsonValues);  //注意参数
				String url = "http://203.0.113.10:8081/assistant/update_user_rt_data.php?" + NetWorkUtils.mapToURLParams(parmas);
				String result = NetWorkUtils.sendHTTPRequestSimple(url);
				
				//把返回的结果中的好友信息保存到本地
				//解析返回的json串
				JSONObject jsonResult = new JSONObject(result);
				String status = jsonResult.getString("status");
				// On any other status, the existing friend list is kept.
				if("success".equals(status)) {
					//用于存储最新的朋友
					List<UserBean> friendList = new ArrayList<UserBean>();
					JSONArray jsonFriends = jsonResult.getJSONArray("data");
					for(int i = 0; i < jsonFriends.length(); i ++) {
						JSONObject jsonFriend = jsonFriends.getJSONObject(i);
						friendList.add(JsonConvert.jsonUser2UserBean(jsonFriend));
					}
					// The list is replaced as a whole, so an empty data array leaves the user with
					// no friends.
					MyApplication.getCurrentUser().friends = friendList;
				}
			}
		} catch (Exception e) {
			// Failures such as a reply without status are only printed; lastOnlineTime has already
			// been updated locally by then.
			e.printStackTrace();
		}
		
	}

}

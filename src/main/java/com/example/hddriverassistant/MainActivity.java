package com.example.hddriverassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.nearby.NearbyInfo;
import com.amap.api.services.nearby.NearbySearch;
import com.amap.api.services.nearby.NearbySearchResult;
import com.amap.api.services.nearby.UploadInfo;
import com.example.adapter.GeneralParentAdapter;
import com.example.adapter.ViewHolder;
import com.example.bean.CityAllGasStationBean;
import com.example.bean.GasStationBean;
import com.example.bean.OptionBean;
import com.example.service.CarAssistantService;
import com.example.thread.GetGasStationThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen after log-in: starts the background service, the location client and the nearby
 * search, lists the gas stations of the current city and opens the other screens from a grid.
 */
public class MainActivity extends Activity implements AMapLocationListener,
		NearbySearch.NearbyListener, OnItemClickListener {

	private GridView optionsGV;
	private TextView positionTV;
	private ListView stationsLV;

	private List<OptionBean> mOptions;
	private List<GasStationBean> mStations;
	private GeneralParentAdapter<GasStationBean> mStationAdapter;

	private AMapLocationClient mLocationClient;
	private Handler mHandler;
	// city whose gas stations are shown (or being loaded)
	private String mCity;
	// ids of the nearby users, joined by ",", for SocialActivity's "uids"
	private String nearbyUids = "";

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only for a binder handed out by CarAssistantService in this process.
			CarAssistantService mService = ((CarAssistantService.MyBinder) service).getService();
			MyApplication.setmService(mService);
			mService.start();
			// the nearby timer is scheduled on the timer made by start()
			mService.setNearbyQuery(new NearbySearch.NearbyQuery());
			mService.setGetNearbyUsersEnable(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// Registered under key 1008 in MyApplication's activities; onDestroy removes it.
		MyApplication.getActivities().put(1008, this);
		initHandler();
		// The handler and views must exist before location starts, since onLocationChanged writes
		// positionTV and mStations and passes mHandler to the thread.
		initViews();

		bindService(new Intent(this, CarAssistantService.class), mConnection,
				Context.BIND_AUTO_CREATE);

		// NearbySearch is an application-wide instance; onDestroy removes this listener so the
		// instance doesn't keep holding the activity.
		NearbySearch.getInstance(getApplicationContext()).addNearbyListener(this);
		mLocationClient = new AMapLocationClient(getApplicationContext());
		mLocationClient.setLocationListener(this);
		mLocationClient.startLocation();
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 75:
					// the web path sends one message per page, each with that page only
					CityAllGasStationBean bean = (CityAllGasStationBean) msg.obj;
					// Pages of a city that has since been left are dropped, since mCity already
					// names the new one.
					if (bean.name.equals(mCity)) {
						mStations.addAll(bean.mGasStationBeans);
						mStationAdapter.notifyDataSetChanged();
					}
					break;
				case 76:
					Toast.makeText(MainActivity.this, "获取加油站信息失败...", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	private void initViews() {
		optionsGV = (GridView) findViewById(R.id.optionsGV);
		positionTV = (TextView) findViewById(R.id.positionTV);
		stationsLV = (ListView) findViewById(R.id.stationsLV);
		positionTV.setText("正在定位...");

		// positions are switched on in onItemClick
		mOptions = new ArrayList<OptionBean>();
		// Each row's position here is its case number in onItemClick.
		mOptions.add(new OptionBean("个人资料", R.drawable.head_default));
		mOptions.add(new OptionBean("社交", R.drawable.ic_launcher));
		mOptions.add(new OptionBean("最新动态", R.drawable.ic_launcher));
		mOptions.add(new OptionBean("违章查询", R.drawable.ic_launcher));
		mOptions.add(new OptionBean("自动查违章", R.drawable.ic_launcher));
		mOptions.add(new OptionBean("油卡充值", R.drawable.ic_launcher));
		mOptions.add(new OptionBean("音乐", R.drawable.default_music_icon));
		optionsGV.setAdapter(new GeneralParentAdapter<OptionBean>(mOptions, this,
				R.layout.item_main_option) {
			@Override
			public void setContent(ViewHolder holder, List<OptionBean> datas, int position) {
				holder.setImageResource(R.id.optionIV, datas.get(position).imgID);
				holder.setText(R.id.optionNameTV, datas.get(position).optName);
			}
		});
		optionsGV.setOnItemClickListener(this);

		mStations = new ArrayList<GasStationBean>();
		mStationAdapter = new GeneralParentAdapter<GasStationBean>(mStations, this,
				R.layout.item_main_station) {
			@Override
			public void setContent(ViewHolder holder, List<GasStationBean> datas, int position) {
				GasStationBean station = datas.get(position);
				holder.setText(R.id.stationNameTV, station.name);
				holder.setText(R.id.stationAddressTV, station.address);
				// One "name:price" pair per price, each followed by two spaces: {"A": "7.10"}
				// gives "A:7.10  "; no prices gives "".
				String prices = "";
				for (String type : getPriceNames(station)) {
					prices += type + ":" + station.gastprice.get(type) + "  ";
				}
				holder.setText(R.id.stationPricesTV, prices);
			}
		};
		stationsLV.setAdapter(mStationAdapter);
		stationsLV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!hasCar()) {
					return;
				}
				GasStationBean station = mStations.get(position);
				Intent genOilCodeIntent = new Intent(MainActivity.this, GenOilCodeActivity.class);
				genOilCodeIntent.putExtra("station", station.name);
				// The station's price names, an empty list for a station without prices.
				genOilCodeIntent.putStringArrayListExtra("types", getPriceNames(station));
				startActivity(genOilCodeIntent);
			}
		});
	}

	/**
	 * The names of a station's own oil prices (gastprice); the map is null for a station saved
	 * without prices.
	 */
	private ArrayList<String> getPriceNames(GasStationBean station) {
		ArrayList<String> names = new ArrayList<String>();
		if (station.gastprice != null) {
			names.addAll(station.gastprice.keySet());
		}
		return names;
	}

	/** the screens of the user's cars need one; otherwise a toast says where to add it */
	private boolean hasCar() {
		if (MyApplication.getCurrentUser().cars.isEmpty()) {
			Toast.makeText(this, "请先在个人资料中添加车辆...", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 to 6 follow the order of mOptions, and each of them sets an intent.
		Intent intent = null;
		switch (position) {
		case 0:// 个人资料: the own profile
			// With no other user set, UserInfoActivity opens the own page.
			MyApplication.setOtherUser(null);
			intent = new Intent(this, UserInfoActivity.class);
			break;
		case 1:// 社交
			intent = new Intent(this, SocialActivity.class);
			intent.putExtra("uids", nearbyUids);
			break;
		case 2:// 最新动态
			intent = new Intent(this, MessageActivity.class);
			intent.putExtra("action", 1);
			break;
		case 3:// 违章查询: the located city's records
			// Set only by onLocationChanged after a fix without error.
			if (MyApplication.getCntPosition() == null) {
				Toast.makeText(this, "正在定位,请稍候...", Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(this, DisobeyActivity.class);
			break;
		case 4:// 自动查违章
			if (!hasCar()) {
				return;
			}
			intent = new Intent(this, SetAutoQueryDisobeyActivity.class);
			break;
		case 5:// 油卡充值
			intent = new Intent(this, GasActivity.class);
			break;
		case 6:// 音乐: without extras MusicActivity shows the playing list
			intent = new Intent(this, MusicActivity.class);
			break;
		}
		startActivity(intent);
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A failed fix keeps the last good position and the stations shown.
		if (location == null || location.getErrorCode() != 0) {
			return;
		}
		MyApplication.setCntPosition(location);
		if (MyApplication.getCurrentUser() != null) {
			// Stored as "latitude:<lat>#longitude:<lon>", e.g. "latitude:30.5#longitude:114.3".
			MyApplication.getCurrentUser().lastPosition = "latitude:" + location.getLatitude()
					+ "#longitude:" + location.getLongitude();
			UploadInfo uploadInfo = new UploadInfo();
			uploadInfo.setUserID(MyApplication.getCurrentUser().uid);
			uploadInfo.setPoint(new LatLonPoint(location.getLatitude(), location.getLongitude()));
			NearbySearch.getInstance(getApplicationContext()).uploadNearbyInfoAsyn(uploadInfo);
		}
		String city = location.getCity();
		// E.g. "<city>  30.5, 114.3"; without a city, only the coordinates.
		positionTV.setText((city == null ? "" : city + "  ") + location.getLatitude() + ", "
				+ location.getLongitude());
		// stations are loaded once per city
		if (city != null && !city.equals(mCity)) {
			// mCity is set before the thread starts, so a late page of the old city fails the
			// check in handleMessage.
			mCity = city;
			mStations.clear();
			mStationAdapter.notifyDataSetChanged();
			new GetGasStationThread(mHandler, 75, 76, city, false).start();
		}
	}

	@Override
	public void onNearbyInfoSearched(NearbySearchResult result, int resultCode) {
		// Only result code 1000 with a list replaces nearbyUids; any other result keeps the
		// previous ids.
		if (resultCode == 1000 && result != null && result.getNearbyInfoList() != null) {
			String uids = "";
			for (NearbyInfo info : result.getNearbyInfoList()) {
				// The own id is left out; with no current user every id is skipped and the list
				// ends up empty.
				if (MyApplication.getCurrentUser() != null
						&& !info.getUserID().equals(MyApplication.getCurrentUser().uid)) {
					// A comma goes only between ids: "12", then "12,37".
					uids += ("".equals(uids) ? "" : ",") + info.getUserID();
				}
			}
			nearbyUids = uids;
		}
	}

	@Override
	public void onNearbyInfoUploaded(int resultCode) {
	}

	@Override
	public void onUserInfoCleared(int resultCode) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NearbySearch.getInstance(getApplicationContext()).removeNearbyListener(this);
		mLocationClient.onDestroy();
		// Pairs with the bindService in onCreate.
		unbindService(mConnection);
		MyApplication.getActivities().remove(1008);
	}
}

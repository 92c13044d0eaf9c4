// Stand-in for the AMap search SDK (com.amap.api:search, not usable here: it only talks HTTPS with
// key checks to AMap's hosts). Uploads users' positions to and searches them on
// http://restapi.amap.com/nearby/... on a worker thread; results go to every listener on the main thread.
package com.amap.api.services.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.example.util.NetWorkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NearbySearch {
	private static final String BASE_URL = "http://restapi.amap.com/nearby/";
	private static final int CODE_SUCCESS = 1000;
	/**
	 * Any failure gives 1001 in this stub, whether the status is not "1", the server cannot be
	 * reached or the reply does not parse. The AMap SDK instead reports different error codes for
	 * different failures.
	 */
	private static final int CODE_FAILED = 1001;   // the server refused or could not be reached

	private static NearbySearch instance;

	private List<NearbyListener> listeners = new CopyOnWriteArrayList<NearbyListener>();
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	public interface NearbyListener {
		void onUserInfoCleared(int resultCode);

		void onNearbyInfoSearched(NearbySearchResult result, int resultCode);

		void onNearbyInfoUploaded(int resultCode);
	}

	public static class NearbyQuery {
		private LatLonPoint centerPoint;
		private int radius = 10000;   // metres

		public LatLonPoint getCenterPoint() {
			return centerPoint;
		}

		public void setCenterPoint(LatLonPoint centerPoint) {
			this.centerPoint = centerPoint;
		}

		public int getRadius() {
			return radius;
		}

		public void setRadius(int radius) {
			this.radius = radius;
		}
	}

	private NearbySearch() {
	}

	public static synchronized NearbySearch getInstance(Context context) {
		if (instance == null) {
			instance = new NearbySearch();
		}
		return instance;
	}

	public void addNearbyListener(NearbyListener listener) {
		listeners.add(listener);
	}

	public void removeNearbyListener(NearbyListener listener) {
		listeners.remove(listener);
	}

	public void uploadNearbyInfoAsyn(final UploadInfo info) {
		new Thread() {
			@Override
			public void run() {
				int code = CODE_FAILED;
				try {
					String url = BASE_URL + "upload?userid=" + URLEncoder.encode(info.getUserID(), "UTF-8")
							+ "&location=" + encodePoint(info.getPoint());
					if ("1".equals(new JSONObject(NetWorkUtils.sendHTTPRequestSimple(url)).optString("status"))) {
						code = CODE_SUCCESS;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final int resultCode = code;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (NearbyListener listener : listeners) {
							listener.onNearbyInfoUploaded(resultCode);
						}
					}
				});
			}
		}.start();
	}

	public void searchNearbyInfoAsyn(final NearbyQuery query) {
		new Thread() {
			@Override
			public void run() {
				NearbySearchResult searchResult = null;
				int code = CODE_FAILED;
				try {
					String url = BASE_URL + "around?center=" + encodePoint(query.getCenterPoint())
							+ "&radius=" + query.getRadius();
					JSONObject json = new JSONObject(NetWorkUtils.sendHTTPRequestSimple(url));
					if ("1".equals(json.optString("status"))) {
						List<NearbyInfo> infos = new ArrayList<NearbyInfo>();
						JSONArray array = json.getJSONArray("infos");
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							String[] location = item.getString("location").split(",");
							infos.add(new NearbyInfo(item.getString("userid"), item.getInt("distance"),
									new LatLonPoint(Double.parseDouble(location[1]), Double.parseDouble(location[0]))));
						}
						searchResult = new NearbySearchResult(infos);
						code = CODE_SUCCESS;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final NearbySearchResult result = searchResult;
				final int resultCode = code;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (NearbyListener listener : listeners) {
							listener.onNearbyInfoSearched(result, resultCode);
						}
					}
				});
			}
		}.start();
	}

	// "<lon>,<lat>", URL-encoded
	private static String encodePoint(LatLonPoint point) throws Exception {
		return URLEncoder.encode(point.getLongitude() + "," + point.getLatitude(), "UTF-8");
	}
}

/*
 * Holds process-wide shared state in static fields, filled in onCreate before any screen runs.
 * This state covers cache directory paths, a byte-sized bitmap memory cache, the fixed music
 * category list with each category's loaded songs, the current play list, and the playback service
 * set from outside via setmService. It also holds user, location and message beans, and a map of
 * open screens keyed by integer. Screens register in that map so that a later screen can finish an
 * earlier one through kilActivity, and each screen removes only its own entry on destroy. The
 * static getters return null until the matching setter or onCreate step has run.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.amap.api.location.AMapLocation;
import com.example.bean.MessageBean;
import com.example.bean.MusicSongBean;
import com.example.bean.MusicTypeBean;
import com.example.bean.UserBean;
import com.example.service.CarAssistantService;
import com.example.util.AssetsDatabaseManager;
import com.example.util.LoopList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application {


	/**
	 * 缓存目录
	 */
	private static String mCacheDirPath;
	/**
	 * 图片缓存目录
	 */
	private static String mPicCacheDirPath;
	/**
	 * 头像缓存目录
	 */
	private static String mAvatorCacheDirPath;
	/**
	 * 歌曲缓存目录
	 */
	private static String mSongCacheDirPath;
	/**
	 * 离线油价目录
	 */
	private static String mOilCodeDir;
	/**
	 * 图片内存缓存
	 */
	private static LruCache<String, Bitmap> mImageCache;
	/**
	 * 用户信息
	 */
	private static UserBean currentUser ;
	private static UserBean otherUser ;
	private static MessageBean messageBean ;
	/**
	 * 音乐列表
	 */
	private static List<MusicTypeBean> mMusicTypeList;
	/**
	 * 当前播放的歌曲列表
	 */
	private static LoopList<MusicSongBean> cntSongList;
	/**
	 * 当前位置
	 */
	private static AMapLocation cntPosition;
	/**
	 * 播放服务
	 */
	private static CarAssistantService mService;
	/**
	 * 已打开的Activity集合
	 */
	private static Map<Integer, Activity> mActivities;
	/**
	 * 数据库管理类
	 */
	private static AssetsDatabaseManager mAssetsDatabaseManager;

	public static CarAssistantService getmService() {
		return mService;
	}

	public static void setmService(CarAssistantService mService) {
		MyApplication.mService = mService;
	}

	public static LoopList<MusicSongBean> getCntSongList() {
		return cntSongList;
	}

	public static void setCntSongList(LoopList<MusicSongBean> cntSongList) {
		MyApplication.cntSongList = cntSongList;
	}

	public static List<MusicTypeBean> getmMusicTypeList() {
		return mMusicTypeList;
	}

	public static void setmMusicTypeList(List<MusicTypeBean> mMusicTypeList) {
		MyApplication.mMusicTypeList = mMusicTypeList;
	}

	public static AMapLocation getCntPosition() {
		return cntPosition;
	}

	public static void setCntPosition(AMapLocation cntPosition) {
		MyApplication.cntPosition = cntPosition;
	}

	public static MessageBean getMessageBean() {
		return messageBean;
	}

	public static void setMessageBean(MessageBean messageBean) {
		MyApplication.messageBean = messageBean;
	}

	public static LruCache<String, Bitmap> getmImageCache() {
		return mImageCache;
	}

	public static String getCacheDirPath() {
		return mCacheDirPath;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any screen is created, so the registry map and the category list exist by
		// the time screens call kilActivity or getmMusicTypeList.
		initLruCache();
		initCacheDir();
		initMusicType();
		mActivities = new HashMap<Integer, Activity>();
		AssetsDatabaseManager.initManager(getApplicationContext(), getPackageName());  
        mAssetsDatabaseManager = AssetsDatabaseManager.getManager();  
	}

	/**
	 * 创建各个缓存文件夹
	 */
	private void initCacheDir() {
		// getExternalCacheDir can return null when external storage is unavailable; the internal
		// cache directory is then used instead.
		if (getExternalCacheDir() != null) {
			mCacheDirPath = getExternalCacheDir().getAbsolutePath() + File.separator ;
		} else {
			mCacheDirPath = getCacheDir().getAbsolutePath() + File.separator ;
		}
		File avatorDir = new File(mCacheDirPath, "avator");
		// mkdir creates only the last level, which is enough because the parent is the cache
		// directory returned above.
		if (!avatorDir.exists()) {
			avatorDir.mkdir();
		}
		mAvatorCacheDirPath = avatorDir.getAbsolutePath() + File.separator;
		File picDir = new File(mCacheDirPath, "pic");
		if (!picDir.exists()) {
			picDir.mkdir();
		}
		mPicCacheDirPath = picDir.getAbsolutePath() + File.separator;
		File songCacheDir = new File(mCacheDirPath, "song");
		if (!songCacheDir.exists()) {
			songCacheDir.mkdir();
		}
		mSongCacheDirPath = songCacheDir.getAbsolutePath() + File.separator;
		
		
		// Unlike the other folders, this one sits at the external storage root rather than in the
		// app's cache directory.
		File oilCodeDir = new File(Environment.getExternalStorageDirectory(),
				"code");
		if (!oilCodeDir.exists()) {
			oilCodeDir.mkdir();
		}
		mOilCodeDir = oilCodeDir.getAbsolutePath() + File.separator;
	}

	/**
	 * 创建Lrucache
	 */
	private void initLruCache() {
		// Capacity counts the bitmaps' bytes and is set to a quarter of the maximum heap. With a
		// 64 MB heap that is 16777216.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 4);
		mImageCache = new LruCache<String, Bitmap>(maxMemory) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Size in bytes of the bitmap's pixel data. For example, a 100×100 ARGB_8888
				// bitmap has 400 bytes per row, so 400 × 100 = 40000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static UserBean getCurrentUser() {
		return currentUser;
	}

	public static void setCurrentUser(UserBean currentUser) {
		MyApplication.currentUser = currentUser;
	}

	public static UserBean getOtherUser() {
		return otherUser;
	}

	public static void setOtherUser(UserBean otherUser) {
		MyApplication.otherUser = otherUser;
	}

	public static Map<Integer, Activity> getActivities() {
		return mActivities;
	}

	// removes the screen's entry only while it is the one kept under the key: a newer screen of
	// the same kind may have taken its place
	public static void removeActivity(int key, Activity activity) {
		if (mActivities.get(key) == activity) {
			mActivities.remove(key);
		}
	}

	public static AssetsDatabaseManager getmAssetsDatabaseManager() {
		return mAssetsDatabaseManager;
	}

	public static String getmCacheDirPath() {
		return mCacheDirPath;
	}

	public static String getmAvatorCacheDirPath() {
		return mAvatorCacheDirPath;
	}

	public static String getmPicCacheDirPath() {
		return mPicCacheDirPath;
	}

	public static String getmSongCacheDirPath() {
		return mSongCacheDirPath;
	}
	
	/**
	 * Finishes each screen registered under the given ids; a null list and ids with no screen are
	 * skipped. Entries stay in the map until each screen's onDestroy removes itself.
	 */
	public static void kilActivities(List<Integer> idList) {
		if (null != idList) {
			for (Integer cntIndex : idList) {
				Activity cntActivity = mActivities.get(cntIndex);
				if (null != cntActivity) {
					cntActivity.finish();
				}
			}
		}
	}

	/**
	 * Only asks the screen to finish. Its later removeActivity call leaves the entry alone if a
	 * new screen has already been put under the same key.
	 */
	public static void kilActivity(Integer id) {
		Activity cntActivity = mActivities.get(id);
		if (null != cntActivity) {
			cntActivity.finish();
		}
	}
	
	public static String getmOilCodeDir() {
		return mOilCodeDir;
	}


	/**
	 * @Title: initMusicType
	 * @Description: TODO(初始化歌曲类型列表)
	 * @param
	 * @return void
	 * @throws
	 */
	private void initMusicType() {
		// Ten categories at fixed positions 0 to 9. A category's position is both its grid cell in
		// MusicTypeActivity and the typeIndex under which MusicActivity caches its loaded songs,
		// so reordering moves those caches too.
		mMusicTypeList = new ArrayList<MusicTypeBean>();
		// 默认
		mMusicTypeList.add(0, new MusicTypeBean("新歌", 1, R.drawable.song_type_1,
				null));
		mMusicTypeList.add(1, new MusicTypeBean("热歌", 2, R.drawable.song_type_2,
				null));
		// 分类歌曲
		mMusicTypeList.add(2, new MusicTypeBean("摇滚", 11, R.drawable.song_type_11,
				null));
		mMusicTypeList.add(3, new MusicTypeBean("爵士", 12, R.drawable.song_type_12,
				null));
		mMusicTypeList.add(4, new MusicTypeBean("流行", 16, R.drawable.song_type_16,
				null));
		mMusicTypeList.add(5, new MusicTypeBean("欧美金曲", 21,
				R.drawable.song_type_21, null));
		mMusicTypeList.add(6, new MusicTypeBean("经典老歌", 22,
				R.drawable.song_type_22, null));
		mMusicTypeList.add(7, new MusicTypeBean("情歌对唱", 23,
				R.drawable.song_type_23, null));
		mMusicTypeList.add(8, new MusicTypeBean("影视金曲", 24,
				R.drawable.song_type_24, null));
		mMusicTypeList.add(9, new MusicTypeBean("网络歌曲", 25,
				R.drawable.song_type_25, null));
	}

}

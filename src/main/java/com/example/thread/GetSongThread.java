/*
 * Downloads a chart's song list for the type tagID, always the first 20 entries (size=20,
 * offset=0). It posts the songs to the Handler as a LoopList<MusicSongBean> with the success code.
 * A reply whose error_code is not "22000", or any exception, posts the error code instead.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.MusicSongBean;
import com.example.util.JsonConvert;
import com.example.util.LoopList;
import com.example.util.NetWorkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据类型id获取对应榜单歌曲列表的子线程
 * 
 * 
 */
public class GetSongThread extends Thread {
	private Handler mHandler;
	private int getSongSuccessCode, getSongErrorCode;
	/**
	 * Created once per thread and filled in run; this same instance becomes the message payload.
	 */
	private LoopList<MusicSongBean> songList = new LoopList<MusicSongBean>();

	private int tagID;

	public GetSongThread(Handler mHandler, int getSongSuccessCode, int getSongErrorCode, int tagID) {
		super();
		this.mHandler = mHandler;
		this.getSongSuccessCode = getSongSuccessCode;
		this.getSongErrorCode = getSongErrorCode;
		this.tagID = tagID;
	}

	@Override
	public void run() {
		try {
			String url = "http://tingapi.ting.baidu.com/v1/restserver/ting?method=baidu.ting.billboard.billList&size=20&offset=0&type="
					+ tagID;
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResut = new JSONObject(result);
			// error_code is compared as text, so only the exact string "22000" is treated as
			// success.
			String code = jsonResut.getString("error_code");
			if ("22000".equals(code)) {
				JSONArray jsonSongs = jsonResut.getJSONArray("song_list");
				for (int i = 0; i < jsonSongs.length(); i++) {
					JSONObject jsonSong = jsonSongs.getJSONObject(i);
					MusicSongBean musicSongBean = JsonConvert.jsonMusicSong2MusicSongBean(jsonSong);
					songList.add(musicSongBean);
				}
				mHandler.obtainMessage(getSongSuccessCode, songList).sendToTarget();

			} else {
				mHandler.sendEmptyMessage(getSongErrorCode);
			}

		} catch (Exception e) {
			// Parsing stops at the first bad song entry, and songs already added are not sent.
			mHandler.sendEmptyMessage(getSongErrorCode);
			e.printStackTrace();
		}
	}
}

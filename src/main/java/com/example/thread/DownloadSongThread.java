/*
 * Caches one song into a local file on a background thread and sends filePath as obj on success,
 * or an empty error message otherwise. When the bean has no url, the play endpoint is queried by
 * song_id and its bitrate.file_link is downloaded instead. The body is fetched with 15-second
 * connect and read timeouts.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.MusicSongBean;
import com.example.util.NetWorkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 把一首歌缓存到本地文件,成功时obj为该文件的路径
 */
public class DownloadSongThread extends Thread {
	private Handler mHandler;
	private int downloadSuccessCode, downloadErrorCode;
	private MusicSongBean song;
	private String filePath;

	public DownloadSongThread(Handler mHandler, int downloadSuccessCode, int downloadErrorCode,
			MusicSongBean song, String filePath) {
		super();
		this.mHandler = mHandler;
		this.downloadSuccessCode = downloadSuccessCode;
		this.downloadErrorCode = downloadErrorCode;
		this.song = song;
		this.filePath = filePath;
	}

	@Override
	public void run() {
		File tmpFile = null;
		try {
			String songUrl = song.url;
			// 榜单里的歌曲没有地址,先按歌曲id查询文件地址
			if (songUrl == null) {
				String url = "http://tingapi.ting.baidu.com/v1/restserver/ting?method=baidu.ting.song.play&songid="
						+ song.song_id;
				JSONObject jsonResult = new JSONObject(NetWorkUtils.sendHTTPRequestSimple(url));
				// getString returns the code as text even if it is sent as a number; any other
				// code ends the run before a temp file exists.
				if (!"22000".equals(jsonResult.getString("error_code"))) {
					mHandler.sendEmptyMessage(downloadErrorCode);
					return;
				}
				songUrl = jsonResult.getJSONObject("bitrate").getString("file_link");
			}

			File songFile = new File(filePath);
			// 先写临时文件,下载完整后再改名,避免播放半个文件
			tmpFile = File.createTempFile("song", ".tmp", songFile.getParentFile());
			HttpURLConnection conn = (HttpURLConnection) new URL(songUrl).openConnection();
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(tmpFile);
				try {
					NetWorkUtils.copy(in, out);
				} finally {
					in.close();
					out.close();
				}
			} finally {
				conn.disconnect();
			}
			if (tmpFile.renameTo(songFile)) {
				mHandler.obtainMessage(downloadSuccessCode, filePath).sendToTarget();
			} else {
				tmpFile.delete();
				mHandler.sendEmptyMessage(downloadErrorCode);
			}
		} catch (Exception e) {
			if (tmpFile != null) {
				tmpFile.delete();
			}
			mHandler.sendEmptyMessage(downloadErrorCode);
			e.printStackTrace();
		}
	}
}

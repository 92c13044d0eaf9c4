/*
 * Holds one song's id, title, singer, address, picture, album and duration as strings. It is
 * Serializable, as is MusicTypeBean, which keeps a LoopList of these songs.
 */
package com.example.bean;

import java.io.Serializable;

/**
 * 一首歌的相关信息
 * 
 */
public class MusicSongBean implements Serializable {

	private static final long serialVersionUID = -6851975432300884203L;
	public String song_id;			// 歌曲ID　
	public String title; 			// 歌曲标题
	public String author;			// 歌手
	public String url;				// 歌曲地址
	public String pic_url			;	// 播放图片
	public String album_title;		// 专辑名称
	public String file_duration;	// 歌曲时长

	/**
	 * Leaves every field null.
	 */
	public MusicSongBean() {

	}

	public MusicSongBean(String song_id, String title, String author,
			String url, String pic_url, String album_title, String file_duration) {
		super();
		this.song_id = song_id;
		this.title = title;
		this.author = author;
		this.url = url;
		this.pic_url = pic_url;
		this.album_title = album_title;
		this.file_duration = file_duration;
	}
}

/*
 * Holds a music category's name, numeric id and image id, and the LoopList of songs loaded for it.
 */
package com.example.bean;

import com.example.util.LoopList;

import java.io.Serializable;

/**
 * 某一类型的相关信息
 * 
 */
public class MusicTypeBean implements Serializable {

	private static final long serialVersionUID = -8527704868330614333L;

	public String tagName; // 类型名　
	public int tagID; // 类型ID
	public int imgID; // 该类型对应的图片id
	/**
	 * The constructor keeps the given list itself, not a copy.
	 */
	public LoopList<MusicSongBean> songList; // 该类型在线列表中的歌曲

	public MusicTypeBean() {

	}

	public MusicTypeBean(String tagName, int tagID, int imgID,
			LoopList<MusicSongBean> songList) {
		super();
		this.tagName = tagName;
		this.tagID = tagID;
		this.imgID = imgID;
		this.songList = songList;
	}
}

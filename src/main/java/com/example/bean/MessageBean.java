/*
 * Holds one posted message with its author's uid and UserBean, its text, like count, picture data
 * and time. Being Serializable, it writes out the referenced UserBean along with it.
 */
package com.example.bean;

import java.io.Serializable;
import java.util.List;

public class MessageBean implements Serializable {

	private static final long serialVersionUID = -6278028217679661042L;
	public String mid; // 这条微博的id
	public String uid; // 发表该条微博的用户uid,其实这个东西括在userBean里面也没什么不好
	public String content; // 该条微博的内容
	/**
	 * A decimal string that GoodOperatinAsyncTask parses and writes back one higher or one lower.
	 */
	public String good; // 该条微博的点赞次数
	public String pic; // 该条微博的配图信息
	public String time; // 该条微博发表的时间
	public UserBean userBean; // 发表该条微博的用户信息
	public List<String> picList; // 该微博的配图列表

	public MessageBean(String mid, String uid, String content, String good,
			String pic, String time, UserBean userBean, List<String> picList) {
		super();
		this.mid = mid;
		this.uid = uid;
		this.content = content;
		this.good = good;
		this.pic = pic;
		this.time = time;
		this.userBean = userBean;
		this.picList = picList;
	} 
}

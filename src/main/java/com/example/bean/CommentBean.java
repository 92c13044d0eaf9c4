/*
 * Holds one reply to a message, with the reply and message ids, the uids and names of both sides,
 * the text, the time and the read flag, all as strings.
 */
package com.example.bean;

/**
 * 某一条回复信息
 * 
 */
public class CommentBean {
	public String cid;	// 回复对应的id
	public String mid;	// 回复对应的msg id
	public String senderUid; // 回复者uid
	public String receiverUid; // 被回复者uid
	public String senderName;
	public String receiverName;
	public String content; // 回复内容
	public String time;	// 回复的时间
	public String isRead; // 是否被阅读

	public CommentBean(String cid, String mid, String senderUid,
			String receiverUid, String senderName, String receiverName,
			String content, String time, String isRead) {
		super();
		this.cid = cid;
		this.mid = mid;
		this.senderUid = senderUid;
		this.receiverUid = receiverUid;
		this.senderName = senderName;
		this.receiverName = receiverName;
		this.content = content;
		this.time = time;
		this.isRead = isRead;
	}  

	/**
	 * Leaves every field null so they can be filled one at a time.
	 */
	public CommentBean() {

	}
}

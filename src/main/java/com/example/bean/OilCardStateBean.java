/*
 * Holds what comes back after a top-up request: the card number, ordered amount, face value, the
 * order numbers on both sides, the user id and the state.
 */
package com.example.bean;

/**
 * 订单充值之后的返回信息
 * 
 */
public class OilCardStateBean {
	public String cardnum; // 充值卡号
	public String ordercash; // 商户的订单面额
	public String cardname; // 面额
	public String sporder_id; // 蜂信游戏订单号
	public String game_userid; // 用户id
	/**
	 * A string code, so compare it as text, e.g. "2".equals(game_state) for success.
	 */
	public String game_state; // 操作状态(0-初始状态,1-失败,2-成功,9-待处理)
	public String uorderid; // 商户自定义单号

	public OilCardStateBean() {

	}

	public OilCardStateBean(String cardnum, String ordercash, String cardname,
			String sporder_id, String game_userid, String game_state,
			String uorderid) {
		super();
		this.cardnum = cardnum;
		this.ordercash = ordercash;
		this.cardname = cardname;
		this.sporder_id = sporder_id;
		this.game_userid = game_userid;
		this.game_state = game_state;
		this.uorderid = uorderid;
	}
}

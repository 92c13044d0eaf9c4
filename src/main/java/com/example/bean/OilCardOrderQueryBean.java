/*
 * Holds what an order query returns: the amount actually charged, the order number on the paying
 * side and the order state, each as a string.
 */
package com.example.bean;

/**
 * 查询订单游戏支付的返回结果
 * 
 */
public class OilCardOrderQueryBean {

	public String uordercash; // 实际面额
	public String sporder_id; // 蜂信游戏订单号
	public String game_state; // 订单状态查询
	
	public OilCardOrderQueryBean() {
		
	}

	public OilCardOrderQueryBean(String uordercash, String sporder_id,
			String game_state) {
		super();
		this.uordercash = uordercash;
		this.sporder_id = sporder_id;
		this.game_state = game_state;
	}

}

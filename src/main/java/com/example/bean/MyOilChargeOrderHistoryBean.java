/*
 * Holds one oil-card top-up history entry: its record id, the user's uid, the order id and the
 * time, all strings.
 */
package com.example.bean;

/**
 * 加油卡充值的历史记录中的一条信息
 * 
 */
public class MyOilChargeOrderHistoryBean {
	public String id;
	public String uid;
	public String orderid;
	public String time;
	
	public MyOilChargeOrderHistoryBean() {
		
	}

	public MyOilChargeOrderHistoryBean(String id, String uid, String orderid,
			String time) {
		super();
		this.id = id;
		this.uid = uid;
		this.orderid = orderid;
		this.time = time;
	}
	
}

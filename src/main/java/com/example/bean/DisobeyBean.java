/*
 * Holds a violation summary, with total points, total fine and record count as strings, plus the
 * list of DisobeyHistoryBean records behind it.
 */
package com.example.bean;

import java.util.List;

public class DisobeyBean {
	
	public String total_score;	// 总扣分
	public String total_money;	// 总罚款
	public String count;		// 总记录条数
	public List<DisobeyHistoryBean> historys;	// 详细记录
	
	public DisobeyBean() {
		
	}

	public DisobeyBean(String total_score, String total_money, String count,
			List<DisobeyHistoryBean> historys) {
		super();
		this.total_score = total_score;
		this.total_money = total_money;
		this.count = count;
		this.historys = historys;
	}
	
}

package com.example.bean;

/**
 * 一条违章记录,是构成DisobeyRecordBean的某一项
 */
public class DisobeyRecordItem {

	public String date; // 违章时间
	public String area; // 违章地点
	public String act; // 违章行为
	public String code; // 违章代码
	public String fen; // 扣分
	public String money; // 罚款
	public String handled; // 是否处理

	/**
	 * Every value, points and fine included, is kept as the string given; nothing is parsed or
	 * checked.
	 */
	public DisobeyRecordItem(String date, String area, String act, String code,
			String fen, String money, String handled) {
		super();
		this.date = date;
		this.area = area;
		this.act = act;
		this.code = code;
		this.fen = fen;
		this.money = money;
		this.handled = handled;
	}
}

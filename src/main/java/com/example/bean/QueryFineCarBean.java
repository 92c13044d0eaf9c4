/*
 * Groups the plate number, frame number, engine number, registration code and vehicle type that a
 * fine lookup needs, all as strings.
 */
package com.example.bean;

/**
 * 传递给服务器的车辆信息,以获取相关欠款信息
 * 
 */
public class QueryFineCarBean {
	public String hphm;			//  车牌号
	public String classno;		//  车架号(绝大多数城市需要)
	public String engineno;		//  14-16位发动机号
	public String registno;		//  17位车辆识别码 (ZZ判别类型)
	public String car_type;		//  车牌或者车辆类型

	public QueryFineCarBean() {

	}

	public QueryFineCarBean(String hphm, String classno, String engineno,
			String registno, String car_type) {
		super();
		this.hphm = hphm;
		this.classno = classno;
		this.engineno = engineno;
		this.registno = registno;
		this.car_type = car_type;
	}

}

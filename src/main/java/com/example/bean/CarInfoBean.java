/*
 * Holds the full specification of one car model as public strings, from brand and type ids through
 * body, engine, fuel and brake details. It is Serializable with a fixed version id, so a
 * serialized instance can be read back as long as the class stays compatible.
 */
package com.example.bean;

import java.io.Serializable;

/**
 * 车的完整信息
 * 
 */
public class CarInfoBean implements Serializable {

	/**
	 * Changing this value makes streams written with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 2404604925319275133L;
	/**
	 * The brand and type id and name pairs use the same field names as CarBrandBean and
	 * CarTypeBean.
	 */
	public String brandID; // 品牌ID
	public String brandName; // 品牌名
	public String typeID; // 类型ID
	public String typeName; // 类型名
	public String carID; // 车ID
	public String name; // 车型名字
	public String price; // 指导价
	public String level; // 级别
	public String where; // 国产or进口
	public String year; // 上市时间年份
	public String gearbox; // 变速类型
	public String longHighWith; // 长宽高
	public String bodyStructure1; // 车身结构1
	public String maximumSpeed; // 最大车速
	public String officialAcceleration; // 官方0-100加速
	public String ministryOfIntegratedFuelConsumption; // 工信部综合油耗
	public String vehicleQuality; // 整备质量
	public String mailVolume; // 油箱容积
	public String bodyStructure2; // 车身结构2
	/**
	 * Counts are kept as strings, so any arithmetic needs parsing first.
	 */
	public String doorNum; // 车门数
	public String seatNum; // 座位数
	public String model; // 发动机型号
	public String displacement; // 排量
	public String intakeForm; // 进气形式
	public String fuelForm; // 燃油形式
	public String fuel; // 燃料
	public String fuleWay; // 供油方式
	public String environmentalProtection; // 环保标准
	public String drivingMethod; // 驱动方式
	public String frontBrakeType; // 前轮制动器类型
	public String brakeType; // 刹车类型
	public String parkingBrakeType; // 驻车制动类型

	/**
	 * Leaves every field null; all fields are public and can be set afterwards.
	 */
	public CarInfoBean() {

	}

	/**
	 * Takes all thirty-two fields in declaration order; since every parameter is a String, two
	 * swapped arguments still compile, so callers must follow this order exactly.
	 */
	public CarInfoBean(String brandID, String brandName, String typeID,
			String typeName, String carID, String name, String price,
			String level, String where, String year, String gearbox,
			String longHighWith, String bodyStructure1, String maximumSpeed,
			String officialAcceleration,
			String ministryOfIntegratedFuelConsumption, String vehicleQuality,
			String mailVolume, String bodyStructure2, String doorNum,
			String seatNum, String model, String displacement,
			String intakeForm, String fuelForm, String fuel, String fuleWay,
			String environmentalProtection, String drivingMethod,
			String frontBrakeType, String brakeType, String parkingBrakeType) {
		super();
		this.brandID = brandID;
		this.brandName = brandName;
		this.typeID = typeID;
		this.typeName = typeName;
		this.carID = carID;
		this.name = name;
		this.price = price;
		this.level = level;
		this.where = where;
		this.year = year;
		this.gearbox = gearbox;
		this.longHighWith = longHighWith;
		this.bodyStructure1 = bodyStructure1;
		this.maximumSpeed = maximumSpeed;
		this.officialAcceleration = officialAcceleration;
		this.ministryOfIntegratedFuelConsumption = ministryOfIntegratedFuelConsumption;
		this.vehicleQuality = vehicleQuality;
		this.mailVolume = mailVolume;
		this.bodyStructure2 = bodyStructure2;
		this.doorNum = doorNum;
		this.seatNum = seatNum;
		this.model = model;
		this.displacement = displacement;
		this.intakeForm = intakeForm;
		this.fuelForm = fuelForm;
		this.fuel = fuel;
		this.fuleWay = fuleWay;
		this.environmentalProtection = environmentalProtection;
		this.drivingMethod = drivingMethod;
		this.frontBrakeType = frontBrakeType;
		this.brakeType = brakeType;
		this.parkingBrakeType = parkingBrakeType;
	}

}

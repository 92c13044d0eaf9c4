/*
 * Holds one user's car: the model data inherited from CarInfoBean plus the user's own record of
 * that car, such as plate, fuel, mileage, fault flags and dates, all kept as public strings. Three
 * constructors fill it. One takes every value, one copies another UserCarInfoBean, and one starts
 * from bare model data and fills the user fields with starting values.
 */
package com.example.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserCarInfoBean extends CarInfoBean implements Serializable{

	/**
	 * Fixed so that serialized instances still match this class after it is rebuilt, as long as
	 * its fields stay compatible.
	 */
	private static final long serialVersionUID = -2244491112006846429L;

	/**
	 * Leaves every field declared in this class null.
	 */
	public UserCarInfoBean() {
	}

	/**
	 * 用户车辆信息
	 */
	public UserCarInfoBean(String brandID,
			String brandName, String typeID, String typeName, String carID,
			String name, String price, String level, String where, String year,
			String gearbox, String longHighWith, String bodyStructure1,
			String maximumSpeed, String officialAcceleration,
			String ministryOfIntegratedFuelConsumption,String vehicleQuality,String mailVolume,
			String bodyStructure2, String doorNum, String seatNum,
			String model, String displacement, String intakeForm,
			String fuelForm, String fuel, String fuleWay,
			String environmentalProtection, String drivingMethod,
			String frontBrakeType, String brakeType, String parkingBrakeType,
			String cid, String nickName, String uid,
			String vehicleID, String motorNum, String regNum,
			String licencePlate, String cntFuel, String runDistance,
			String engineIsBroken, String gearBoxIsBroken,
			String lightIsBroken, String buyDate, String otherInfo,
			String addTime) {
		// The first 32 values go to CarInfoBean in the same order as the parameters; only the
		// remaining fifteen are stored by this class.
		super(brandID, brandName, typeID, typeName, carID, name, price, level,
				where, year, gearbox, longHighWith, bodyStructure1,
				maximumSpeed, officialAcceleration,
				ministryOfIntegratedFuelConsumption,vehicleQuality,mailVolume, bodyStructure2, doorNum, seatNum, model,
				displacement, intakeForm, fuelForm, fuel, fuleWay,
				environmentalProtection, drivingMethod, frontBrakeType,
				brakeType, parkingBrakeType);
		this.cid = cid;
		this.nickName = nickName;
		this.uid = uid;
		// The field is spelled VehicleID, so it differs from the parameter only in case and needs
		// no this.
		VehicleID = vehicleID;
		this.motorNum = motorNum;
		this.regNum = regNum;
		this.licencePlate = licencePlate;
		this.cntFuel = cntFuel;
		this.runDistance = runDistance;
		this.engineIsBroken = engineIsBroken;
		this.gearBoxIsBroken = gearBoxIsBroken;
		this.lightIsBroken = lightIsBroken;
		this.buyDate = buyDate;
		this.otherInfo = otherInfo;
		this.addTime = addTime;
	}
	
	/**
	 * Copies every field of bean, including the inherited ones it reads directly. Since each field
	 * is a String and strings cannot change, reassigning a field on the copy leaves bean
	 * untouched. bean must not be null.
	 */
	public UserCarInfoBean(UserCarInfoBean bean) {
		super(bean.brandID, bean.brandName,bean.typeID,bean.typeName, bean.carID, bean.name,
				bean.price, bean.level, bean.where, bean.year, bean.gearbox,
				bean.longHighWith, bean.bodyStructure1, bean.maximumSpeed, bean.officialAcceleration,
				bean.ministryOfIntegratedFuelConsumption, bean.vehicleQuality,bean.mailVolume, 
				bean.bodyStructure2,bean.doorNum,bean.seatNum,bean.model, bean.displacement, 
				bean.intakeForm, bean.fuelForm, bean.fuel, bean.fuleWay, 
				bean.environmentalProtection, bean.drivingMethod, bean.frontBrakeType, 
				bean.brakeType, bean.parkingBrakeType);
		this.cid = bean.cid;
		this.nickName = bean.nickName;
		this.uid = bean.uid;
		VehicleID = bean.VehicleID;
		this.motorNum = bean.motorNum;
		this.regNum = bean.regNum;
		this.licencePlate = bean.licencePlate;
		this.cntFuel = bean.cntFuel;
		this.runDistance = bean.runDistance;
		this.engineIsBroken = bean.engineIsBroken;
		this.gearBoxIsBroken = bean.gearBoxIsBroken;
		this.lightIsBroken = bean.lightIsBroken;
		this.buyDate = bean.buyDate;
		this.otherInfo = bean.otherInfo;
		this.addTime = bean.addTime;
	}
	
	/**
	 * Turns bare model data into a new user car: the inherited fields come from bean and the user
	 * fields get starting values, with cid "-1" rather than null and the counters and fault flags
	 * "0".
	 */
	public UserCarInfoBean(CarInfoBean bean) {
		super(bean.brandID, bean.brandName,bean.typeID,bean.typeName, bean.carID, bean.name,
				bean.price, bean.level, bean.where, bean.year, bean.gearbox,
				bean.longHighWith, bean.bodyStructure1, bean.maximumSpeed, bean.officialAcceleration,
				bean.ministryOfIntegratedFuelConsumption, bean.vehicleQuality,bean.mailVolume, 
				bean.bodyStructure2,bean.doorNum,bean.seatNum,bean.model, bean.displacement, 
				bean.intakeForm, bean.fuelForm, bean.fuel, bean.fuleWay, 
				bean.environmentalProtection, bean.drivingMethod, bean.frontBrakeType, 
				bean.brakeType, bean.parkingBrakeType);
		this.cid = "-1";
		this.nickName = "";
		this.VehicleID = "";
		this.motorNum = "";
		this.regNum = "";
		this.licencePlate = "";
		this.cntFuel = "0";
		this.runDistance = "0";
		this.engineIsBroken = "0";//默认无安全隐患
		this.gearBoxIsBroken = "0";
		this.lightIsBroken = "0";//默认无安全隐患
		// Calendar.MONTH counts from 0, hence the +1; month and day are written without zero
		// padding, unlike addTime below.
		this.buyDate = Calendar.getInstance().get(Calendar.YEAR)+"-"+(Calendar.getInstance().get(Calendar.MONTH)+1)+"-"+Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		this.otherInfo = "";
		// addTime uses a 24-hour pattern with zero-padded fields, in the device's default time
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.addTime = sdf.format(new Date());
	}

	public String cid;// 唯一字符串
	public String nickName;// 车辆昵称
	public String uid;// 用户ID
	public String VehicleID;// 车辆自编号,可为空
	public String motorNum;// 发动机号,可为空
	public String regNum;// 初次登记证号,可为空
	public String licencePlate;// 车牌号
	/**
	 * Numeric values such as fuel and distance are kept as text; the constructor from CarInfoBean
	 * starts both at "0".
	 */
	public String cntFuel;// 当前油量(升)
	public String runDistance;// 已行驶公里数

	/**
	 * The three fault flags are strings as well, and the constructor from CarInfoBean sets each to
	 * "0".
	 */
	public String engineIsBroken;// 发动机是否已损坏
	public String gearBoxIsBroken;// 变速箱是否已损坏
	public String lightIsBroken;// 灯光是否已损坏

	public String buyDate;// 购入时间
	public String otherInfo;// 其它信息,可为空
	public String addTime;// 加入时间
}

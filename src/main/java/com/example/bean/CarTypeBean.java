/*
 * Holds one car type together with the id and name of the brand it belongs to, all as public
 * strings.
 */
package com.example.bean;

/**
 * 某个车类型的信息
 * 
 */
public class CarTypeBean {
	public String brandID;
	public String brandName;
	public String typeID;
	public String typeName;

	public CarTypeBean(String brandID, String brandName, String typeID,
			String typeName) {
		super();
		this.brandID = brandID;
		this.brandName = brandName;
		this.typeID = typeID;
		this.typeName = typeName;
	}
}

/*
 * Holds a car brand's id and name as two public strings.
 */
package com.example.bean;

public class CarBrandBean {
	
	public String brandID;
	public String brandName;
	
	public CarBrandBean(String brandID, String brandName) {
		super();
		this.brandID = brandID;
		this.brandName = brandName;
	}
	
}

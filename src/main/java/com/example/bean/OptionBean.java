/*
 * Pairs an option label with the id of its image.
 */
package com.example.bean;

public class OptionBean {
	public String optName;
	public int imgID;
	
	public OptionBean(String optName, int imgID) {
		this.optName = optName;
		this.imgID = imgID;
	}
	
	public OptionBean() {
		
	}
}

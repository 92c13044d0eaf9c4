/*
 * Holds one violation record's action, license, place and time as strings.
 */
package com.example.bean;

public class OtherDisobeyRecordBean {
	public String action;
	public String license;
	public String place;
	public String time;
}

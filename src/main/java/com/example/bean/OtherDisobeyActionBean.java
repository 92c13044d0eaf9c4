/*
 * Holds one violation action with its fine, rank and count as strings.
 */
package com.example.bean;

public class OtherDisobeyActionBean {
	public String action;
	public String money;
	public String rank;
	public String times;
}

/*
 * Pairs an info text with an id and exposes them through IDName, with info returned as the name.
 */
package com.example.bean;

import com.example.adapter.IDName;

public class DisobeyQueryBean implements IDName {
	private String info;
	private String id;

	public DisobeyQueryBean() {
		
	}
	
	public DisobeyQueryBean(String info, String id) {
		super();
		this.info = info;
		this.id = id;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getName() {
		return info;
	}

}

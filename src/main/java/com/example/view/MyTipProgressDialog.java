package com.example.view;

import android.content.Context;

/**
 * Factory of the app's progress dialogs.
 */
public class MyTipProgressDialog {

	/**
	 * Returns a new dialog on every call, not yet shown. The caller shows and dismisses it.
	 */
	public static CustomProgressDialog get(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setMessage("请稍候...");
		return dialog;
	}
}

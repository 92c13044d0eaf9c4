/*
 * Builds a dialog in the R.style.CustomDialog theme whose only content is a padded, slightly
 * see-through dark horizontal row holding a spinner and a white message; setMessage can change the
 * text at any time after construction.
 */
package com.example.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.hddriverassistant.R;

/**
 * Progress dialog: a spinning ProgressBar beside a message.
 */
public class CustomProgressDialog extends Dialog {

	private TextView messageTV;

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomDialog);
		float density = context.getResources().getDisplayMetrics().density;
		// 20 dp in pixels, e.g. 60 px at density 3; the message gets half of it as its gap from
		// the spinner.
		int pad = (int) (20 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.setBackgroundColor(Color.argb(0xDD, 0x33, 0x33, 0x33));

		ProgressBar progressBar = new ProgressBar(context);
		messageTV = new TextView(context);
		messageTV.setTextColor(Color.WHITE);
		messageTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		messageTV.setPadding(pad / 2, 0, 0, 0);

		layout.addView(progressBar);
		layout.addView(messageTV);
		setContentView(layout);
	}

	public void setMessage(String message) {
		messageTV.setText(message);
	}
}

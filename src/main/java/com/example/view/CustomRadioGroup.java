/*
 * Keeps RadioButtons anywhere under a vertical LinearLayout mutually exclusive. After inflation it
 * collects them depth-first into mButtons, unchecks all but the first checked one, then gives each
 * the same watcher. When a button becomes checked, the watcher unchecks every other button and
 * reports the checked button's id to the group listener. Buttons are collected only once, in
 * onFinishInflate, so the group covers just the buttons present when inflation ends.
 */
package com.example.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical layout whose RadioButton descendants, at any depth (e.g. rows of buttons in nested
 * horizontal LinearLayouts), are kept mutually exclusive.
 */
public class CustomRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CustomRadioGroup group, int checkedId);
	}

	private List<RadioButton> mButtons = new ArrayList<RadioButton>();
	private OnCheckedChangeListener mListener;

	public CustomRadioGroup(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public CustomRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findButtons(this);
		CompoundButton.OnCheckedChangeListener watcher = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking the others below fires this watcher again with isChecked false;
				// returning here keeps those calls from recursing or reporting.
				if (!isChecked) {
					return;
				}
				for (RadioButton button : mButtons) {
					if (button != buttonView) {
						button.setChecked(false);
					}
				}
				if (mListener != null) {
					mListener.onCheckedChanged(CustomRadioGroup.this, buttonView.getId());
				}
			}
		};
		// Only the first button checked in the layout stays checked.
		boolean found = false;
		for (RadioButton button : mButtons) {
			if (button.isChecked()) {
				// The first checked button keeps true and later checked ones get false; the
				// watcher is attached after this, so the cleanup reports nothing to the listener.
				button.setChecked(!found);
				found = true;
			}
			button.setOnCheckedChangeListener(watcher);
		}
	}

	private void findButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				mButtons.add((RadioButton) child);
			} else if (child instanceof ViewGroup) {
				findButtons((ViewGroup) child);
			}
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.mListener = listener;
	}
}

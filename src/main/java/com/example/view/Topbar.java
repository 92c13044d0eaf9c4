/*
 * Builds a blue horizontal bar of a back button, a title that takes the remaining width and an
 * action button, reading the title and the right button's word from the Topbar styleable
 * attributes. Both buttons forward clicks to one TopBarOnClickListener, which may be null or be
 * set at any time, since it is read on each click.
 */
package com.example.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.hddriverassistant.R;

/**
 * Title bar: a back button on the left, the title in the middle and an action button on the
 * right. A layout gives the title and the right button's word (titleText, rightText).
 */
public class Topbar extends LinearLayout {

	public interface TopBarOnClickListener {
		void leftClick();

		void rightClick();
	}

	private Button leftBtn;
	private Button rightBtn;
	private TextView titleTV;
	private TopBarOnClickListener mListener;

	public Topbar(Context context) {
		this(context, null);
	}

	public Topbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		int pad = (int) (6 * density);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
		setPadding(pad, pad, pad, pad);

		// With null attrs, as from the one-argument constructor, both strings come back null: the
		// right button falls back to 确定 and the title stays empty.
		TypedArray words = context.obtainStyledAttributes(attrs, R.styleable.Topbar);
		String rightText = words.getString(R.styleable.Topbar_rightText);
		leftBtn = createButton(context, "返回");
		rightBtn = createButton(context, rightText == null ? "确定" : rightText);
		titleTV = new TextView(context);
		titleTV.setText(words.getString(R.styleable.Topbar_titleText));
		// Recycled once both strings are read; the array must not be used after this.
		words.recycle();
		titleTV.setTextColor(Color.WHITE);
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setSingleLine(true);
		titleTV.setEllipsize(TextUtils.TruncateAt.END);

		addView(leftBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Zero width with weight 1 gives the title all the space the buttons leave, so a long
		// title is cut with an ellipsis instead of pushing the right button off.
		addView(titleTV, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(rightBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.leftClick();
				}
			}
		});
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.rightClick();
				}
			}
		});
	}

	private Button createButton(Context context, String text) {
		Button button = new Button(context);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		button.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
		return button;
	}

	/**
	 * This overloads rather than overrides View.setOnClickListener, since the parameter type
	 * differs; clicks on the bar itself are not routed here.
	 */
	public void setOnClickListener(TopBarOnClickListener listener) {
		this.mListener = listener;
	}

	/**
	 * Hides the right button; it stays INVISIBLE (not GONE) so the title stays centred.
	 */
	public void setRightIsVisible(boolean visible) {
		rightBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setTitleText(String title) {
		titleTV.setText(title);
	}
}

/*
 * Shows three fragments in a ViewPager under a top bar, with three text tabs and an indicator
 * image one third of the screen wide. Swiping slides the indicator along with the scroll and
 * recolours the selected tab. Tapping a tab pages to it with animation. Tab order must match
 * fragment order: item1 goes with the query fragment, item2 with the record fragment and item3
 * with the action fragment. The activity is stored under key 1002 in MyApplication while it is
 * alive.
 */
package com.example.hddriverassistant;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.adapter.ViewPagerFragmentAdapter;
import com.example.fragment.DisobeyActionFrag_Disobey;
import com.example.fragment.DisobeyRecordFrag_Disobey;
import com.example.fragment.DisobeyRecordQueryFrag_Disobey;
import com.example.view.Topbar;

import java.util.ArrayList;
import java.util.List;

public class DisobeyActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private ImageView tIV;
	private TextView item1, item2, item3;
	/**
	 * One third of the screen width in pixels, used both as the indicator's width and as the
	 * distance it moves per page.
	 */
	private float screenWidth1_3;
	private ViewPager mViewPager;
	private ViewPagerFragmentAdapter mAdapter;
	private List<Fragment> mFragList;
	private Fragment placeFrag;
	private Fragment queryFrag;
	private Fragment actionFrag;
	
	private Topbar mTopbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_disobey);
		
		// Stored under key 1002; onDestroy removes that key.
		MyApplication.getActivities().put(1002, this);
		
		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {
			
			@Override
			public void rightClick() {
			}
			
			@Override
			public void leftClick() {
				finish();
			}
		});
		// The right button has no action here, so it is hidden.
		mTopbar.setRightIsVisible(false);
		
		initViewPager();
	}

	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		mFragList = new ArrayList<Fragment>();
		queryFrag = new DisobeyRecordQueryFrag_Disobey();
		placeFrag = new DisobeyRecordFrag_Disobey();
		actionFrag = new DisobeyActionFrag_Disobey();
		// The order of these adds fixes page indices 0, 1 and 2, which onPageSelected and onClick
		// rely on.
		mFragList.add(queryFrag);
		mFragList.add(placeFrag);
		mFragList.add(actionFrag);
		mAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(),
				mFragList);
		// A limit of 2 keeps both other pages alive off-screen, so all three fragments stay built
		// while paging.
		mViewPager.setOffscreenPageLimit(2);// 预加载
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);

		tIV = (ImageView) findViewById(R.id.tIV);
		item1 = (TextView) findViewById(R.id.item1);
		item2 = (TextView) findViewById(R.id.item2);
		item3 = (TextView) findViewById(R.id.item3);

		item1.setOnClickListener(this);
		item2.setOnClickListener(this);
		item3.setOnClickListener(this);

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// 初始化图片实际大小
		screenWidth1_3 = dm.widthPixels / 3;
		ViewGroup.LayoutParams lp = tIV.getLayoutParams();
		lp.width = (int) screenWidth1_3;
		tIV.setLayoutParams(lp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getActivities().remove(1002);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// The cast requires tIV's parent to be a LinearLayout.
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) tIV
				.getLayoutParams();
		// The indicator follows the swipe: on page 1 with an offset of 0.5 and screenWidth1_3 at
		// 360, leftMargin is 360·1 + 360·0.5 = 540.
		lp.leftMargin = (int) (screenWidth1_3 * position
				+ screenWidth1_3 * positionOffset);
		tIV.setLayoutParams(lp);
	}

	@Override
	public void onPageSelected(int postion) {
		// The selected tab gets the highlight colour and the other two get the gray one; indices
		// outside 0 to 2 change nothing.
		switch (postion) {
		case 0:
			item1.setTextColor(Color.parseColor("#1eb4eb"));
			item2.setTextColor(Color.parseColor("#5f6164"));
			item3.setTextColor(Color.parseColor("#5f6164"));
			break;
		case 1:
			item1.setTextColor(Color.parseColor("#5f6164"));
			item2.setTextColor(Color.parseColor("#1eb4eb"));
			item3.setTextColor(Color.parseColor("#5f6164"));
			break;
		case 2:
			item1.setTextColor(Color.parseColor("#5f6164"));
			item2.setTextColor(Color.parseColor("#5f6164"));
			item3.setTextColor(Color.parseColor("#1eb4eb"));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Passing true animates the swipe, so onPageScrolled moves the indicator step by step as
		// for a manual swipe.
		switch (v.getId()) {
		case R.id.item1:
			mViewPager.setCurrentItem(0, true);
			break;
		case R.id.item2:
			mViewPager.setCurrentItem(1, true);
			break;
		case R.id.item3:
			mViewPager.setCurrentItem(2, true);
			break;
		default:
			break;
		}
	}
}

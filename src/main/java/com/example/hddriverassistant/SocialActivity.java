/*
 * Hosts three fragment pages in a ViewPager: friends, all users and nearby users, in that order. A
 * one-third-width indicator image slides with scrolling, and each tab label is recoloured when its
 * page is selected. The search button opens SearchResultActivity with the typed keyword. The
 * message button opens MessageActivity with the current page index, plus the incoming uids when
 * the nearby page is showing. The activity registers itself in the application's activity map
 * under 1019 on create and removes itself on destroy.
 */
package com.example.hddriverassistant;

import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.ViewPagerFragmentAdapter;
import com.example.fragment.AllUserFrag_Social;
import com.example.fragment.FriendFrag_Social;
import com.example.fragment.NearUsersFrag_Social;
import com.example.view.Topbar;

import java.util.ArrayList;
import java.util.List;

public class SocialActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	private Topbar mTopbar;
	
	private Fragment frinedUserFrag;
	private Fragment nearUserFrag;
	private Fragment allUserFrag;
	
	/**
	 * Width of one tab, and also the indicator's width and the step of its left margin.
	 */
	private float screenWidth1_3;//屏幕的1/3
	
	private ImageView msgBtn;
	private ViewPager mViewPager;
	private List<Fragment> mFragList;
	private ViewPagerFragmentAdapter mAdapter;
	
	private TextView item1, item2, item3;
	private ImageView tIV;
	
	private Button searchUserBtn;
	private EditText searchUserED;
	
	/**
	 * Index of the current page, updated in onPageSelected. It starts at 0, which matches the
	 * pager's first page.
	 */
	private int cntPager;
	
	private String uids;//从Intent传入的正在通信的用户

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_social);
		uids = getIntent().getStringExtra("uids");
		// Key 1019 must match the removal in onDestroy.
		MyApplication.getActivities().put(1019, this);//添加新建成功的本Activity进Map
		initViews();
	}
	
	private void initViews() {
		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {
			
			@Override
			public void rightClick() {}
			
			@Override
			public void leftClick() {
				finish();
			}
		});
		mTopbar.setRightIsVisible(false);
		mFragList = new ArrayList<Fragment>();
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		msgBtn = (ImageView) findViewById(R.id.msgBtn);
		searchUserED = (EditText) findViewById(R.id.searchUserED);
		searchUserBtn = (Button) findViewById(R.id.searchUserBtn);
		searchUserBtn.setOnClickListener(this);
		msgBtn.setOnClickListener(this);
		frinedUserFrag = new FriendFrag_Social();
		nearUserFrag = new NearUsersFrag_Social();
		allUserFrag = new AllUserFrag_Social();
		// The add order fixes the page indices that item1 to item3 and msgBtn rely on: 0 is
		// friends, 1 is all users, 2 is nearby.
		mFragList.add(frinedUserFrag);
		mFragList.add(allUserFrag);
		mFragList.add(nearUserFrag);
		mAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), mFragList);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		tIV = (ImageView) findViewById(R.id.tIV);
		item1 = (TextView) findViewById(R.id.item1);
		item2 = (TextView) findViewById(R.id.item2);
		item3 = (TextView) findViewById(R.id.item3);
		item1.setOnClickListener(this);
		item2.setOnClickListener(this);
		item3.setOnClickListener(this);
		
		//计算屏幕1/3的宽度
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// The division is integer before the float store, so 1080 or 1081 pixels both give 360.
		screenWidth1_3 = dm.widthPixels / 3;
		ViewGroup.LayoutParams lp = tIV.getLayoutParams();
		lp.width = (int) screenWidth1_3;
		tIV.setLayoutParams(lp);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int postion, float positionOffset,
			int positionOffsetPixels) {
		// The cast requires tIV's parent to be a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tIV.getLayoutParams();
		// The margin is width times (page + offset): with width 360, page 0 and offset 0.5, the
		// indicator sits at 180, halfway toward the second tab.
		lp.leftMargin = (int) ((screenWidth1_3 * postion) + (screenWidth1_3 * positionOffset));
		tIV.setLayoutParams(lp);
	}

	@Override
	public void onPageSelected(int postion) {
		cntPager = postion;
		switch (postion) {
		case 0:
			// The selected tab gets the highlight colour and the other two get the normal colour.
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
		case R.id.searchUserBtn:
			String userKeyword = searchUserED.getText().toString();
			// Only an exact empty string is rejected, so a keyword of only spaces is still
			// searched.
			if (!"".equals(userKeyword)) {
				Intent searchResultIntent = new Intent(this, SearchResultActivity.class);
				searchResultIntent.putExtra("keyword", userKeyword);
				startActivity(searchResultIntent);
			}else {
				Toast.makeText(getApplicationContext(), "请输入搜索关键字", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.msgBtn:
			Intent newsIntent = new Intent(this, MessageActivity.class);
			newsIntent.putExtra("action", cntPager);
			// uids is forwarded only while the nearby page (index 2) is current.
			if (cntPager == 2) {
				newsIntent.putExtra("uids", uids);
			}
			startActivity(newsIntent);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getActivities().remove(1019);//销毁后，将本Activity从Map清除
	}
}

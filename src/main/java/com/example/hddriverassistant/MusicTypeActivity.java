/*
 * Shows the shared music category list as a grid. Tapping a cell opens MusicActivity with that
 * category's index and server id; the top bar's right button reopens the current play list, and
 * the left button closes the screen. The screen registers under the same key 1011 as
 * MusicActivity, so opening either one finishes the other through MyApplication.kilActivity.
 */
package com.example.hddriverassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.example.adapter.GeneralParentAdapter;
import com.example.adapter.ViewHolder;
import com.example.bean.MusicTypeBean;
import com.example.view.NoScrollGridView;
import com.example.view.Topbar;

import java.util.List;

/**
 * 
 * @ClassName: MusicTypeActivity
 * @Description: TODO(音乐类型选择)
 * 
 */
@SuppressLint("InflateParams")
public class MusicTypeActivity extends Activity implements
		Topbar.TopBarOnClickListener, AdapterView.OnItemClickListener {
	private GeneralParentAdapter<MusicTypeBean> mAdapter;
	private NoScrollGridView mNoScrollGridView;
	private Thread cntThread;
	private Topbar mTopbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_musci_type);
		// Key 1011 is shared with MusicActivity; whichever screen was registered under it is
		// finished before this one takes its place.
		MyApplication.kilActivity(1011);
		MyApplication.getActivities().put(1011, this);
		mNoScrollGridView = (NoScrollGridView) findViewById(R.id.typesGV);
		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		mTopbar.setOnClickListener(this);
		initDatas();
	}

	/**
	 * 初始化类型数据
	 */
	private void initDatas() {
		// The adapter reads MyApplication's category list directly, so a grid position is also an
		// index into that list, which onItemClick relies on.
		mAdapter = new GeneralParentAdapter<MusicTypeBean>(MyApplication.getmMusicTypeList(),
				this, R.layout.item_music_type) {

			@Override
			public void setContent(ViewHolder holder,
					List<MusicTypeBean> mDatas, int position) {
				holder.setText(R.id.tagNameTV, mDatas.get(position).tagName);
				holder.setImageResource(R.id.tagPicIV,
						mDatas.get(position).imgID);
			}
		};
		mNoScrollGridView.setAdapter(mAdapter);
		mNoScrollGridView.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.removeActivity(1011, this);
	}

	@Override
	public void leftClick() {
		finish();
	}

	@Override
	public void rightClick() {
		// MusicActivity is opened without extras here, so it shows the current play list; without
		// one, it would forward straight back to this screen, hence the toast instead.
		if (MyApplication.getCntSongList() != null) {
			Intent musicIntent = new Intent(MusicTypeActivity.this,
					MusicActivity.class);
			finish();
			startActivity(musicIntent);
		} else {
			Toast.makeText(this, "请选择一个歌曲列表", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 分类歌曲被点击
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent musicIntent = new Intent(MusicTypeActivity.this,
				MusicActivity.class);
		// This screen is not finished here; the new MusicActivity finishes it when it claims key
		// 1011 in its onCreate.
		musicIntent.putExtra("typeIndex", position);
		musicIntent.putExtra("typeID", MyApplication.getmMusicTypeList().get(position).tagID);// 向服务器传递参数
		startActivity(musicIntent);
	}
}

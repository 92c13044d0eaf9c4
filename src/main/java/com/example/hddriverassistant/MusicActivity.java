/*
 * Shows the songs of one music category in a list, plus a three-page pager whose side pages act as
 * swipe gestures for the previous or next track. When opened with a typeIndex extra, it reuses the
 * category's cached song list or starts GetSongThread, whose result returns on the main thread
 * through mHandler and is stored back into the shared category list. Without that extra, it shows
 * the current play list or forwards to MusicTypeActivity. Playback always goes through the service
 * held by MyApplication. A swipe is recorded in onPageSelected and applied in
 * onPageScrollStateChanged once the pager is idle, after which the pager snaps back to the middle
 * page.
 */
package com.example.hddriverassistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.adapter.GeneralParentAdapter;
import com.example.adapter.MusicPagerAdapter;
import com.example.adapter.ViewHolder;
import com.example.bean.MusicSongBean;
import com.example.fragment.SongFragment;
import com.example.thread.GetSongThread;
import com.example.util.LoopList;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: MusicActivity
 * @Description: TODO(音乐播放器主界面)
 */
@SuppressLint("InflateParams")
public class MusicActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,
		DialogInterface.OnCancelListener {
	private ListView mListView;
	private ViewPager mViewPager;
	private GeneralParentAdapter<MusicSongBean> mAdapter;
	private LoopList<MusicSongBean> mDatas;
	private CustomProgressDialog mProgressDialog;
	private Handler mHandler;
	private int typeIndex;// 音乐类型的索引
	private int typeID;// 服务器音乐类型ID
	private Thread cntThread;
	private MusicPagerAdapter mPagerAdapter;
	private List<Fragment> mFrags;
	private SongFragment preFrag;
	private SongFragment cntFrag;
	private SongFragment nextFrag;
	/**
	 * Direction of the last recorded swipe: index 0 gives -1 (previous), index 2 gives 1 (next),
	 * and index 1 gives 0, which judgeSign ignores.
	 */
	private int sign = -1;
	/**
	 * True while a new swipe may be recorded; it is cleared once a page is selected and set again
	 * only after the pager is back on the middle page.
	 */
	private boolean canRecord = true;
	/**
	 * Swallows the first onPageSelected call, so that the move to the middle page made in
	 * initViews is not taken as a swipe.
	 */
	private boolean isFirst = true;
	/**
	 * Set when the progress dialog is cancelled or the screen destroyed, so a late result from
	 * GetSongThread does not touch the list or the dialog.
	 */
	private boolean isCancle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_music);
		// Finishes whatever screen is registered under key 1011, which MusicTypeActivity also
		// uses, and then registers this one, so only one of the two stays open.
		MyApplication.kilActivity(1011);
		MyApplication.getActivities().put(1011, this);
		init();
		initProgressDialog();
		initHandler();
		initViews();
		// -1 is the default from init, meaning no category was passed, as when opened from
		// MusicTypeActivity.rightClick.
		if (typeIndex != -1) {
			// A null songList means the category has not been fetched yet; a non-null list is
			// reused as a cache without going to the network.
			if (MyApplication.getmMusicTypeList().get(typeIndex).songList == null) {
				// 还没有加载歌曲 启动线程进行加载
				// 网络加载
				mProgressDialog.show();
				// The thread receives the message codes that mHandler treats as success (67) and
				// failure (68), and the server type id to fetch.
				cntThread = new GetSongThread(mHandler, 67, 68, typeID);
				cntThread.start();
				isCancle = false;
				MyApplication.getmService().getmMediaPlayer();
			} else {
				// 缓存加载
				mDatas = MyApplication.getmMusicTypeList().get(typeIndex).songList;
				mAdapter = new MyMsicAdapter(mDatas, this,
						R.layout.item_music_song);
				mListView.setAdapter(mAdapter);
			}
		} else {
			// 从菜单按钮过来的
			if (MyApplication.getCntSongList() == null) {
				Intent musicTypeIntent = new Intent(MusicActivity.this,
						MusicTypeActivity.class);
				finish();
				startActivity(musicTypeIntent);
			} else {
				// mDatas becomes the very same object as the current list, so the identity check
				// in onItemClick treats taps here as moves within the playing list.
				mDatas = MyApplication.getCntSongList();
				mAdapter = new MyMsicAdapter(mDatas, this,
						R.layout.item_music_song);
				mListView.setAdapter(mAdapter);
			}
		}
	}

	/**
	 * @Title: initViews
	 * @Description: TODO(初始化控件)
	 * @param
	 * @return void
	 * @throws
	 */
	private void initViews() {
		mListView = (ListView) findViewById(R.id.songsLV);
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		mListView.setOnItemClickListener(this);
		// Three pages with the current track in the middle; only cntFrag's top bar is updated with
		// buffering titles by this class.
		preFrag = new SongFragment(0);
		cntFrag = new SongFragment(1);
		nextFrag = new SongFragment(2);
		mFrags = new ArrayList();
		mFrags.add(preFrag);
		mFrags.add(cntFrag);
		mFrags.add(nextFrag);
		mPagerAdapter = new MusicPagerAdapter(getSupportFragmentManager(),
				mFrags);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Starts on the middle page so the user can swipe in either direction.
		mViewPager.setCurrentItem(1);
	}

	/**
	 * @Title: init
	 * @Description: TODO(初始化数据)
	 * @param
	 * @return void
	 * @throws
	 */
	private void init() {
		typeIndex = getIntent().getIntExtra("typeIndex", -1);
		typeID = getIntent().getIntExtra("typeID", -1);
	}

	/**
	 * @Title: initProgressDialog
	 * @Description: TODO(初始化进度框)
	 * @param
	 * @return void
	 * @throws
	 */
	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(MusicActivity.this);
		// Back cancels the dialog and runs onCancel, which stops the load and closes the screen;
		// touches outside are ignored.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setMessage("正在加载,请稍候...");
	}

	/**
	 * @Title: initHandler
	 * @Description: TODO(初始化Handler)
	 * @param
	 * @return void
	 * @throws
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Any message means the thread has finished, so the reference is dropped and
				// onDestroy or onCancel will not interrupt it.
				cntThread = null;
				switch (msg.what) {
				case 67:// 拿到数据成功
					// Results that arrive after the dialog was cancelled or the screen destroyed
					// are dropped.
					if (!isCancle) {
						mProgressDialog.dismiss();
						// Stored in the category so the next visit to it loads from cache instead
						// of the network.
						MyApplication.getmMusicTypeList().get(typeIndex).songList = (LoopList<MusicSongBean>) msg.obj;
						mDatas = (LoopList<MusicSongBean>) msg.obj;
						// The first list ever loaded becomes the play list; an existing play list
						// is left alone until a row is tapped.
						if (MyApplication.getCntSongList() == null) {
							MyApplication.setCntSongList(mDatas);
						}
						mAdapter = new MyMsicAdapter(mDatas, MusicActivity.this,
								R.layout.item_music_song);
						mListView.setAdapter(mAdapter);
						// Starts playback only when the service has no player yet, so loading a
						// list does not interrupt a song already playing.
						if (MyApplication.getmService().getmMediaPlayer() == null) {
							// 没有开启播放任务
							MyApplication.getmService().play();
						}
					}
					break;
				case 68:// 拿到数据失败
					if (!isCancle) {
						mProgressDialog.dismiss();
						Toast.makeText(MusicActivity.this, "加载失败...",
								Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * @Title: judgeSign
	 * @Description: TODO(根据按下的按钮不同判定，自动播放哪一首歌)
	 * @param
	 * @return void
	 * @throws
	 */
	private void judgeSign() {
		// sign > 0 plays the next song and sign < 0 the previous one; 0 (the middle page) does
		// nothing. The title is read from the current list's position after the service call.
		if (sign > 0) {
			MyApplication.getmService().next();
			cntFrag.getmTopbar().setTitleText(
					"正在缓冲 "
							+ MyApplication.getCntSongList()
									.get(MyApplication.getCntSongList()
											.getCntPosition()).title + "...");
		} else if (sign < 0) {
			MyApplication.getmService().previous();
			cntFrag.getmTopbar().setTitleText(
					"正在缓冲 "
							+ MyApplication.getCntSongList()
									.get(MyApplication.getCntSongList()
											.getCntPosition()).title + "...");
		}
	}

	/**
	 * 滑动状态改变时触发
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// 0未滑动1正在滑动2滑动完毕自由移动
		if (state == ViewPager.SCROLL_STATE_IDLE && !canRecord) {
			// 滑动到中间界面
			// 先执行下一首/上一首
			judgeSign();
			// Jumps back to the middle page without animation. canRecord is still false at this
			// point, so the onPageSelected(1) this jump causes is not recorded; it is reset only
			// afterwards. Example: a swipe to page 2 records sign 1, plays the next song, then
			// returns to page 1.
			mViewPager.setCurrentItem(1, false);
			// 重新回到中间页面，取消标志，可以标志了
			canRecord = true;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * 选中某一页时触发，发生在滑动后等待状态之前
	 */
	@Override
	public void onPageSelected(int index) {
		if (!isFirst) {// 第一次不做任何动作
			if (canRecord) {// 能够标记才取标志
				// Subtracting the middle index maps page 0 to -1 and page 2 to 1.
				sign = index - 1;// -1为上一首 1为下一首
				canRecord = false;
			}
		} else {
			isFirst = false;
		}
	}

	/**
	 * 列表项被点击
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Compares by identity. Tapping a list other than the playing one makes it current, resets
		// the service index to -1, sets the position and plays.
		if (MyApplication.getCntSongList() != mDatas) {
			MyApplication.setCntSongList(mDatas);
			MyApplication.getmService().setCntIndex(-1);
			MyApplication.getCntSongList().setCntPosition(position);
			cntFrag.getmTopbar().setTitleText(
					"正在缓冲 "
							+ MyApplication.getCntSongList()
									.get(MyApplication.getCntSongList()
											.getCntPosition()).title + " ...");
			MyApplication.getmService().play();
		} else if (MyApplication.getCntSongList().getCntPosition() != position) {
			MyApplication.getCntSongList().setCntPosition(position);
			cntFrag.getmTopbar().setTitleText(
					"正在缓冲 "
							+ MyApplication.getCntSongList()
									.get(MyApplication.getCntSongList()
											.getCntPosition()).title + " ...");
			MyApplication.getmService().play();

		}
	}

	/**
	 * 适配器
	 * 
	 */
	class MyMsicAdapter extends GeneralParentAdapter<MusicSongBean> {

		public MyMsicAdapter(List<MusicSongBean> mDatas, Context mContext,
				int layoutID) {
			super(mDatas, mContext, layoutID);
		}

		@Override
		public void setContent(ViewHolder holder,
				List<MusicSongBean> mDatas, int position) {
			// A duration of "-1" is shown as empty text rather than as a number.
			if (!mDatas.get(position).file_duration.equals("-1")) {
				holder.setText(R.id.durationTV, mDatas.get(position).file_duration);
			} else {
				holder.setText(R.id.durationTV, "");
			}
			holder.setText(R.id.songNameTV, mDatas.get(position).title);
			holder.setText(R.id.singerNameTV, mDatas.get(position).author);
			holder.setText(R.id.albumNameTV, mDatas.get(position).album_title);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the screen cancelled before dismissing, so a message already queued for mHandler
		// is ignored.
		isCancle = true;
		mProgressDialog.dismiss();
		if (cntThread != null) {
			cntThread.interrupt();
			cntThread = null;
		}
		// Removes the registry entry only if it is still this instance, since a newer screen may
		// already hold key 1011.
		MyApplication.removeActivity(1011, this);
	}

	/**
	 * 取消了进度框
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mProgressDialog.dismiss();
		isCancle = true;
		if (cntThread != null) {// 如果还在进行请求则取消该请求
			cntThread.interrupt();
			cntThread = null;
		}
		// Closes the screen because, with the load abandoned, there is no list to show.
		finish();
	}
}

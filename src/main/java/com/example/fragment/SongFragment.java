/*
 * Shows one page of the music player: the cover and background for the previous, current or next
 * song, chosen by tag 0, 1 or 2. Its play, previous and next controls call the music service held
 * by MyApplication. Only page 1 keeps its top bar, wires that bar's buttons and spins the cover
 * while playing; the other pages hide the bar and fade out the control panel on resume.
 * onActivityCreated reads the tag, looks up the views and registers BC for HD_MUSIC_MSG
 * broadcasts, and onDestroy unregisters it. Covers are refreshed from onResume while the player is
 * playing, and from BC when a handled music_state value arrives.
 */
package com.example.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.asynctask.SetURL2ImageViewAsyncTask;
import com.example.bean.MusicSongBean;
import com.example.hddriverassistant.MusicTypeActivity;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.R;
import com.example.view.Topbar;

public class SongFragment extends Fragment implements View.OnClickListener,
		Animator.AnimatorListener {
	private ImageView songPicIV;
	private ImageView preSongIBtn;
	private ImageView nextSongIBtn;
	private ImageView playSongBtn;
	private LinearLayout operationLL;
	private ObjectAnimator showAnimator;
	private ObjectAnimator hideAnimator;
	/**
	 * Registered on the activity in onActivityCreated; onDestroy unregisters it only if it was
	 * created.
	 */
	private BC bc;
	private RotateAnimation mRotateAnimation;
	private View mView;
	private Topbar mTopbar;
	/**
	 * In onResume and BC, 0 selects the previous song, 1 the current song and 2 the next song.
	 */
	private int tag;
	private ImageView musicBg;
	
	// the system re-creates a fragment through this one; its page tag comes back from the arguments
	public SongFragment() {
		this(0);
	}

	/**
	 * Takes the page tag through a constructor argument and keeps it in the arguments too, so a
	 * fragment re-created by the system gets it back in onActivityCreated.
	 */
	public SongFragment(int tag){
		super();
		this.tag = tag;
		setArguments(new Bundle());
		getArguments().putInt("tag", tag);
		// One full turn about the view centre every 5 seconds, repeating without end.
		mRotateAnimation = new RotateAnimation(0, 359,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnimation.setDuration(5000);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setFillEnabled(true);
		mRotateAnimation.setFillAfter(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_music_song, container, false);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tag = getArguments().getInt("tag");
		// The views are found before initBC runs, because a broadcast arriving right after
		// registration writes into playSongBtn, songPicIV and mTopbar.
		initView();
		initBC();
		if(tag == 1){
			mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {
				
				@Override
				public void rightClick() {
					Intent musicTypeIntent = new Intent(getActivity(), MusicTypeActivity.class);
					// The activity finishes before the type screen starts, so going back from
					// MusicTypeActivity does not return to this player.
					getActivity().finish();
					startActivity(musicTypeIntent);
				}
				
				@Override
				public void leftClick() {
					getActivity().finish();
				}
			});
		}else{
			mTopbar.setVisibility(View.GONE);
		}
	}

	private void initBC() {
		bc = new BC();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("HD_MUSIC_MSG");
		getActivity().registerReceiver(bc, intentFilter);
	}

	/**
	 * 界面初始化
	 */
	private void initView() {
		preSongIBtn = (ImageView) mView.findViewById(R.id.preSongIBtn);
		nextSongIBtn = (ImageView) mView.findViewById(R.id.nextSongIBtn);
		songPicIV = (ImageView) mView.findViewById(R.id.songPicIV);
		playSongBtn = (ImageView) mView.findViewById(R.id.playSongBtn);
		operationLL = (LinearLayout) mView.findViewById(R.id.operationLL);
		preSongIBtn.setOnClickListener(this);
		nextSongIBtn.setOnClickListener(this);
		playSongBtn.setOnClickListener(this);
		songPicIV.setOnClickListener(this);
		mView.setOnClickListener(this);
		mTopbar = (Topbar) mView.findViewById(R.id.mTopbar);
		musicBg = (ImageView) mView.findViewById(R.id.musicBG);
		// The stop icon marks a button whose next tap pauses. When nothing is playing, the image
		// from the layout stays.
		if (MyApplication.getmService() != null
				&& MyApplication.getmService().getmMediaPlayer() != null
				&& MyApplication.getmService().getmMediaPlayer().isPlaying()) {
			playSongBtn.setImageResource(R.drawable.stop_icon);
		}
		// The controls fade in and out over alpha; visibility is switched in the animator listener
		// so a hidden panel is GONE and the next tap shows it again.
		showAnimator = ObjectAnimator.ofFloat(operationLL, "alpha",
				new float[] { 0.0f, 1.0f });
		showAnimator.addListener(this);
		showAnimator.setInterpolator(new LinearInterpolator());
		hideAnimator = ObjectAnimator.ofFloat(operationLL, "alpha",
				new float[] { 1.0f, 0.0f });
		hideAnimator.addListener(this);
		hideAnimator.setInterpolator(new LinearInterpolator());
		if (MyApplication.getmService() != null
				&& MyApplication.getmService().getmMediaPlayer() != null
				&& MyApplication.getCntSongList() != null) {
			// The title comes from the song at the list's current position, whatever page tag this
			// fragment has.
			mTopbar.setTitleText(MyApplication.getCntSongList().get(
					MyApplication.getCntSongList().getCntPosition()).title);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Covers are refreshed only while the player is playing; a paused or stopped player leaves
		// whatever images the views already hold.
		if (MyApplication.getmService() != null
				&& MyApplication.getmService().getmMediaPlayer() != null
				&& MyApplication.getmService().getmMediaPlayer().isPlaying()) {
			MusicSongBean musicSongBean = null;
			switch(tag){
			case 0:
				musicSongBean = MyApplication.getCntSongList().getPrevious(false);
				break;
			case 1:
				songPicIV.startAnimation(mRotateAnimation);
				musicSongBean = MyApplication.getCntSongList().get(
						MyApplication.getCntSongList().getCntPosition());
				break;
			case 2:
				musicSongBean = MyApplication.getCntSongList().getNext(false);
				break;
			}
			// A pic_url of "-1" makes both views fall back to the default icon. Any other value is
			// loaded into both the cover and the background by separate tasks that share the song
			// cache directory and image cache.
			if (!"-1".equals(musicSongBean.pic_url)) {
				songPicIV.setTag(musicSongBean.pic_url);
				new SetURL2ImageViewAsyncTask(songPicIV,
						MyApplication.getmSongCacheDirPath(),
						MyApplication.getmImageCache()).execute(musicSongBean.pic_url);
				musicBg.setTag(musicSongBean.pic_url);
				new SetURL2ImageViewAsyncTask(musicBg,
						MyApplication.getmSongCacheDirPath(),
						MyApplication.getmImageCache()).execute(musicSongBean.pic_url);
			} else {
				songPicIV.setImageResource(R.drawable.default_music_icon);
				musicBg.setImageResource(R.drawable.default_music_icon);
			}
		}
		// The side pages fade their controls away each time they come back to the front; page 1
		// keeps its panel as it was.
		if(tag ==0 || tag ==2){
			hideMenu();
		}
	}

	@Override
	public void onClick(View v) {
		// 点击完切歌后，暂停播放...
		if (MyApplication.getmService() != null) {
			switch (v.getId()) {
			case R.id.preSongIBtn:
				MyApplication.getmService().previous();
				// After a skip, the icon goes back to play and the cover stops spinning. BC
				// switches the icon back to stop when state 500, 501 or 502 arrives.
				playSongBtn.setImageResource(R.drawable.play_icon);
				songPicIV.clearAnimation();
				// The title is read after the service call, from whatever position the list holds
				// at that moment. It is shown with a buffering prefix until BC sets the plain
				// title.
				mTopbar.setTitleText("正在缓冲 "
						+ MyApplication.getCntSongList().get(
								MyApplication.getCntSongList().getCntPosition()).title
						+ " ...");
				break;
			case R.id.playSongBtn:
				// A playing player is paused and any other player is told to play. The icon is
				// left for BC's 503 and 504 states to update.
				if (MyApplication.getmService().getmMediaPlayer() != null
						&& MyApplication.getmService().getmMediaPlayer()
								.isPlaying()) {
					MyApplication.getmService().pause();
				} else {
					MyApplication.getmService().play();
				}
				hideMenu();
				break;
			case R.id.nextSongIBtn:
				MyApplication.getmService().next();
				playSongBtn.setImageResource(R.drawable.play_icon);
				songPicIV.clearAnimation();
				mTopbar.setTitleText("正在缓冲 "
						+ MyApplication.getCntSongList().get(
								MyApplication.getCntSongList().getCntPosition()).title
						+ " ...");
				break;
			// Taps on the cover or on the page background land here and toggle the control panel
			// according to its current visibility.
			default:
				if(operationLL.getVisibility() == View.GONE){
					showMenu();
				}else{
					hideMenu();
				}
				break;
			}
		} else {
			Toast.makeText(getActivity(), "音乐服务未启动...",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showMenu() {
		showAnimator.start();
	}

	private void hideMenu() {
		hideAnimator.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bc != null) {
			// The fragment is still attached to its activity in onDestroy, and the receiver has to
			// be unregistered on the same activity that registered it.
			getActivity().unregisterReceiver(bc);
		}
	}

	@Override
	public void onAnimationStart(Animator animator) {
		// The panel becomes VISIBLE as the fade-in starts, so it can be seen while alpha rises
		// from 0.
		if (animator.equals(showAnimator)) {
			operationLL.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		// Waiting for the end keeps the panel laid out through the whole fade, so the drop in
		// alpha can be seen.
		if (animator.equals(hideAnimator)) {
			operationLL.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationCancel(Animator animator) {
	}

	@Override
	public void onAnimationRepeat(Animator animator) {

	}

	/**
	 * Reads the int extra music_state. A missing value reads as 0, which matches none of the
	 * handled states.
	 */
	public class BC extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getExtras() != null) {
				int musicState = intent.getExtras().getInt("music_state");
				// States 500, 501 and 502 refresh the cover and background for the song this page
				// shows, the title for the current song, and switch to the stop icon.
				if (musicState == 500
						|| musicState == 502
						|| musicState == 501) {
					playSongBtn.setImageResource(R.drawable.stop_icon);
					// The page's song is picked the same way onResume picks it, so each page shows
					// the song that onResume would show.
					MusicSongBean musicSongBean = null;
					switch(tag){
					case 0:
						musicSongBean = MyApplication.getCntSongList().getPrevious(false);
						break;
					case 1:
						songPicIV.startAnimation(mRotateAnimation);
						musicSongBean = MyApplication.getCntSongList().get(
								MyApplication.getCntSongList().getCntPosition());
						break;
					case 2:
						musicSongBean = MyApplication.getCntSongList().getNext(false);
						break;
					}
					if (!"-1".equals(musicSongBean.pic_url)) {
						songPicIV.setTag(musicSongBean.pic_url);
						new SetURL2ImageViewAsyncTask(songPicIV,
								MyApplication.getmSongCacheDirPath(),
								MyApplication.getmImageCache()).execute(musicSongBean.pic_url);
						musicBg.setTag(musicSongBean.pic_url);
						new SetURL2ImageViewAsyncTask(musicBg,
								MyApplication.getmSongCacheDirPath(),
								MyApplication.getmImageCache()).execute(musicSongBean.pic_url);
					} else {
						songPicIV.setImageResource(R.drawable.default_music_icon);
						musicBg.setImageResource(R.drawable.default_music_icon);
					}
					// The title always follows the current position, even on pages 0 and 2, whose
					// top bar is hidden.
					mTopbar.setTitleText(MyApplication.getCntSongList().get(
							MyApplication.getCntSongList().getCntPosition()).title);
				} else if (musicState == 504) {
					// Only page 1 starts its spin and switches to the stop icon here; the other
					// pages ignore this state.
					if (tag == 1) {
						songPicIV.startAnimation(mRotateAnimation);
						playSongBtn.setImageResource(R.drawable.stop_icon);
					}
				} else if (musicState == 503) {
					// Only page 1 stops its spin, but every page's button goes back to the play
					// icon.
					if (tag == 1) 
						songPicIV.clearAnimation();
					playSongBtn.setImageResource(R.drawable.play_icon);
				}
			}
		}
	}

	/**
	 * Returns null until onActivityCreated has run initView.
	 */
	public Topbar getmTopbar() {
		return mTopbar;
	}
}

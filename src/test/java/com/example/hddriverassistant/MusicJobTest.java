package com.example.hddriverassistant;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bean.MusicSongBean;
import com.example.bean.MusicTypeBean;
import com.example.fragment.SongFragment;
import com.example.thread.GetSongThread;
import com.example.util.LoopList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Music: the service's start, the type list, a type's songs, the song page's buttons and swipes.
 * The cover's endless rotation makes a free-running choreographer move the clock on every frame, so
 * idling never ends: on the music screens the choreographer is paused and frames pass only where a
 * test lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobTest {

	/**
	 * Also called by hand before each retry in songPageButtonsAndSwipesChangeTheSong.
	 */
	@Before
	public void noListChosenYet() {
		// a fresh process: the static playing list of an earlier test is gone
		MyApplication.setCntSongList(null);
	}

	@Test
	public void startPlaysRockThenTypesListsAndTappedSong() throws Exception {
		MainActivity main = AppRunner.register("m" + System.nanoTime() + "@t.com", "dj", "pw");
		// start(): the rock list (type 11) loads and its random pick (never the first) is downloaded and played
		AppRunner.waitFor(MusicJobTest::pickPlays);
		LoopList<MusicSongBean> rock = rock();
		MusicSongBean picked = rock.get(rock.getCntPosition());
		assertSame(rock, MyApplication.getCntSongList());
		// The stub's rock list has 3 songs; the second one's id is 1102.
		assertEquals(3, rock.size());
		assertEquals("1102", rock.get(1).song_id);
		// More than 1000 bytes: the whole file came down, not an empty one.
		assertTrue(new File(MyApplication.getmSongCacheDirPath(), picked.song_id).length() > 1000);

		// the home grid's music entry shows the playing list and song
		MusicActivity music = openMusic(main);
		assertEquals(picked.title, title(music));
		assertTrue(AppRunner.texts(music.findViewById(R.id.songsLV)).startsWith("公路之王\n"));
		assertEquals("音乐分类", ((TextView) page(music).getmTopbar().getChildAt(2)).getText().toString());
		page(music).getmTopbar().getChildAt(2).performClick();
		// The music screen closes as the type screen opens.
		assertTrue(music.isFinishing());
		MusicTypeActivity types = (MusicTypeActivity) AppRunner.next(music);
		// With the choreographer paused, the grid has children only after frames pass.
		frames(100);
		AdapterView<?> grid = (AdapterView<?>) types.findViewById(R.id.typesGV);
		List<MusicTypeBean> typeList = MyApplication.getmMusicTypeList();
		assertEquals(10, grid.getChildCount());
		for (int i = 0; i < 10; i++) {
			View cell = grid.getChildAt(i);
			assertEquals(typeList.get(i).tagName, ((TextView) cell.findViewById(R.id.tagNameTV)).getText().toString());
			assertEquals(typeList.get(i).imgID, shadowOf(((ImageView) cell.findViewById(R.id.tagPicIV)).getDrawable()).getCreatedFromResId());
		}

		// 新歌 (type 1) loads from the music service; the rock song plays on until a song is tapped
		grid.performItemClick(null, 0, 0);
		final MusicActivity news = (MusicActivity) AppRunner.next(types);
		final AdapterView<?> list = (AdapterView<?>) news.findViewById(R.id.songsLV);
		// The list comes from a worker; await moves the clock so its answer is handled.
		await(() -> list.getAdapter() != null);
		frames(100);
		assertTrue(AppRunner.texts(list).startsWith("晨光\n林晓\n新歌速递\n远行\n"));
		assertEquals(4, list.getCount());
		// Opening another list does not change the song.
		assertTrue(playing(picked));
		list.performItemClick(null, 2, 2);
		assertEquals("正在缓冲 城南旧事 ...", title(news));
		final LoopList<MusicSongBean> newSongs = MyApplication.getmMusicTypeList().get(0).songList;
		// The tapped song's list becomes the playing list.
		assertSame(newSongs, MyApplication.getCntSongList());
		await(() -> playing(newSongs.get(2)));
		frames(20);
		assertEquals("城南旧事", title(news));

		// a list the music service does not have: the code's message
		page(news).getmTopbar().getChildAt(2).performClick();
		types = (MusicTypeActivity) AppRunner.next(news);
		frames(100);
		JSONObject songs = AppRunner.server().data.getJSONObject("songs");
		// Type 24, grid item 8, is removed from the shared stub data and put back in finally.
		Object films = songs.remove("24");
		try {
			((AdapterView<?>) types.findViewById(R.id.typesGV)).performItemClick(null, 8, 8);
			AppRunner.next(types);
			await(() -> "加载失败...".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			songs.put("24", films);
		}
		// The failed load leaves the tapped song playing.
		assertTrue(playing(newSongs.get(2)));
	}

	@Test
	public void twoSongListStartsItsSecondSong() throws Exception {
		JSONObject songs = AppRunner.server().data.getJSONObject("songs");
		JSONArray rock = songs.getJSONArray("11");
		// With two songs and the first never picked, the start must play index 1.
		songs.put("11", new JSONArray().put(rock.get(0)).put(rock.get(1)));
		try {
			AppRunner.register("m" + System.nanoTime() + "@t.com", "dj", "pw");
			AppRunner.waitFor(() -> rock() != null && playing(rock().get(1)));
			assertEquals(2, rock().size());
		} finally {
			songs.put("11", rock);
		}
	}

	@Test
	public void songPageButtonsAndSwipesChangeTheSong() throws Exception {
		// the start's pick is random, the second or the last song: a new user starts again until it is the second
		MainActivity main;
		// Each try resets the list, so rock() cannot return the previous try's list.
		do {
			noListChosenYet();
			main = AppRunner.register("m" + System.nanoTime() + "@t.com", "dj", "pw");
			AppRunner.waitFor(MusicJobTest::pickPlays);
		} while (rock().getCntPosition() != 1);
		final LoopList<MusicSongBean> rock = rock();
		// the last song, an earlier start's pick, is not kept in the cache
		new File(MyApplication.getmSongCacheDirPath(), rock.get(2).song_id).delete();
		MusicActivity music = openMusic(main);
		View page = page(music).getView();
		// Kept to show that resume uses this same player.
		MediaPlayer player = MyApplication.getmService().getmMediaPlayer();

		// play/pause pauses and resumes the same player; the icon follows the service's broadcast,
		// which is ordered: it reaches the three pages one after the other
		page.findViewById(R.id.playSongBtn).performClick();
		// The icon follows a broadcast, so the test waits instead of passing a fixed time.
		await(() -> icon(page) == R.drawable.play_icon);
		assertFalse(player.isPlaying());
		page.findViewById(R.id.playSongBtn).performClick();
		await(() -> icon(page) == R.drawable.stop_icon);
		assertSame(player, MyApplication.getmService().getmMediaPlayer());
		assertTrue(player.isPlaying());

		// next after a pause: buffering title; the paused song stays silent while the next one,
		// not cached, downloads; it plays once downloaded
		page.findViewById(R.id.playSongBtn).performClick();
		frames(20);
		press(page, R.id.nextSongIBtn);
		assertEquals("正在缓冲 夜行者 ...", title(music));
		// The position moves at once, before the song plays.
		assertEquals(2, rock.getCntPosition());
		assertFalse(player.isPlaying());
		assertFalse(playing(rock.get(2)));
		await(() -> playing(rock.get(2)));
		frames(20);
		assertEquals("夜行者", title(music));
		// next from the last song wraps to the first; previous from the first wraps to the last,
		// which is cached now and plays at once
		press(page, R.id.nextSongIBtn);
		// Wraps from 2 to 0.
		assertEquals(0, rock.getCntPosition());
		await(() -> playing(rock.get(0)));
		press(page, R.id.preSongIBtn);
		// Wraps from 0 to 2; the song plays without a wait, since its file is cached.
		assertEquals(2, rock.getCntPosition());
		assertTrue(playing(rock.get(2)));

		// swiping to the next page plays the next song, to the previous page the previous one
		ViewPager pager = (ViewPager) music.findViewById(R.id.mViewPager);
		swipe(pager, -1);
		// The pager comes back to the middle page after each swipe, so each swipe is one step.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0, rock.getCntPosition());
		assertTrue(playing(rock.get(0)));
		assertEquals("公路之王", title(music));
		// Back from 0 to 2.
		swipe(pager, 1);
		assertEquals(2, rock.getCntPosition());
		assertTrue(playing(rock.get(2)));
		assertEquals("夜行者", title(music));
		// after a skip back, a song tapped in the list still shows its title once it plays
		((AdapterView<?>) music.findViewById(R.id.songsLV)).performItemClick(null, 1, 1);
		assertTrue(playing(rock.get(1)));
		frames(20);
		assertEquals("引擎", title(music));
	}

	@Test
	public void screenDestroyedWhileItsSongsLoadClosesItsDialogAndDropsTheLateList() throws Exception {
		MainActivity main = AppRunner.register("m" + System.nanoTime() + "@t.com", "dj", "pw");
		AppRunner.waitFor(MusicJobTest::pickPlays);
		MusicSongBean picked = rock().get(rock().getCntPosition());
		MusicActivity music = openMusic(main);
		page(music).getmTopbar().getChildAt(2).performClick();
		MusicTypeActivity types = (MusicTypeActivity) AppRunner.next(music);
		frames(100);
		((AdapterView<?>) types.findViewById(R.id.typesGV)).performItemClick(null, 0, 0);
		// The screen is built by hand, inside the lock, from this intent.
		Intent loading = shadowOf(types).getNextStartedActivity();
		// the music service answers only once its lock is free: after the system destroyed the screen
		synchronized (AppRunner.serverPart("outsideServices")) {
			ActivityController<MusicActivity> news = Robolectric.buildActivity(MusicActivity.class, loading).setup();
			Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			// Destroyed while the songs load; the dialog closes with it.
			news.pause().stop().destroy();
			assertFalse(wait.isShowing());
		}
		AppRunner.ended(GetSongThread.class);
		frames(100);
		// The late answer is not stored: type 0 still has no song list.
		assertNull(MyApplication.getmMusicTypeList().get(0).songList);
		assertTrue(playing(picked));
	}

	@Test
	public void songPagesComeBackWhenTheScreenIsRecreated() throws Exception {
		MainActivity main = AppRunner.register("m" + System.nanoTime() + "@t.com", "dj", "pw");
		AppRunner.waitFor(MusicJobTest::pickPlays);
		// Paused before the screen opens, as in openMusic, which is not used because the
		// controller is needed.
		ShadowChoreographer.setPaused(true);
		((AdapterView<?>) main.findViewById(R.id.optionsGV)).performItemClick(null, 6, 6);
		Intent intent = shadowOf(main).getNextStartedActivity();
		Bundle state = new Bundle();
		ActivityController<MusicActivity> first = Robolectric.buildActivity(MusicActivity.class, intent).setup();
		frames(100);
		// State saved, then the screen is torn down.
		first.saveInstanceState(state).pause().stop().destroy();
		// the system makes the screen again from its saved state, as after a turn of the screen
		MusicActivity music = Robolectric.buildActivity(MusicActivity.class, intent).setup(state).get();
		frames(100);
		// the current page with its title bar and the playing song's title
		assertEquals("返回\n" + rock().get(rock().getCntPosition()).title + "\n音乐分类\n", AppRunner.texts(music.findViewById(R.id.mViewPager)));
	}

	private static LoopList<MusicSongBean> rock() {
		// Entry 2 of the type list is the rock type, 11.
		return MyApplication.getmMusicTypeList().get(2).songList;
	}

	/** the start's random pick of the rock list (never the first song) plays */
	private static boolean pickPlays() {
		return rock() != null && rock().getCntPosition() != 0 && playing(rock().get(rock().getCntPosition()));
	}

	private static MusicActivity openMusic(MainActivity main) throws Exception {
		ShadowChoreographer.setPaused(true);
		((AdapterView<?>) main.findViewById(R.id.optionsGV)).performItemClick(null, 6, 6);
		MusicActivity music = (MusicActivity) AppRunner.next(main);
		frames(100);
		return music;
	}

	/** the page of the current song */
	private static SongFragment page(MusicActivity music) {
		ViewPager pager = (ViewPager) music.findViewById(R.id.mViewPager);
		// Of the three pages, the middle one holds the current song.
		return (SongFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
	}

	private static String title(MusicActivity music) {
		// Child 1 of the top bar is the song title.
		return ((TextView) page(music).getmTopbar().getChildAt(1)).getText().toString();
	}

	private static int icon(View page) {
		return shadowOf(((ImageView) page.findViewById(R.id.playSongBtn)).getDrawable()).getCreatedFromResId();
	}

	/** a button of the page's panel; a tap on the cover shows the panel when it is hidden */
	private static void press(View page, int id) throws Exception {
		if (page.findViewById(R.id.operationLL).getVisibility() != View.VISIBLE) {
			page.findViewById(R.id.songPicIV).performClick();
			// 400 ms lets the panel's show animation run.
			frames(400);
		}
		page.findViewById(id).performClick();
	}

	/** waits for the condition while the clock moves a millisecond at a time, so frames come */
	private static void await(Callable<Boolean> condition) throws Exception {
		// A 10 s limit on the wall clock, since the looper's clock moves only by frames.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			frames(1);
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The sleep lets worker threads run.
			Thread.sleep(20);
		}
	}

	/** lets time pass: frames are drawn, animations move on, the queue behind a frame runs */
	private static void frames(int ms) {
		// Moves the paused main looper's clock and runs what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** a finger drags half the pager's width (dir -1: to the left); the screen then draws the settling */
	private static void swipe(ViewPager pager, int dir) {
		long t = SystemClock.uptimeMillis();
		float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
		// Ten moves of x / 10 each, 10 ms apart, then the lift at 110 ms: a 400 px wide pager
		// drags 200 px in steps of 20.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dir * i * x / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dir * x, y, 0));
		Canvas canvas = new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888));
		// 30 frames of 20 ms, drawn each time so the settling scroll moves on.
		for (int i = 0; i < 30; i++) {
			frames(20);
			pager.getRootView().draw(canvas);
		}
	}

	/** the service's player plays the song's file in the song cache */
	private static boolean playing(MusicSongBean song) {
		MediaPlayer player = MyApplication.getmService().getmMediaPlayer();
		File file = new File(MyApplication.getmSongCacheDirPath(), song.song_id);
		return player != null && player.isPlaying()
				&& DataSource.toDataSource(Uri.fromFile(file).toString()).equals(shadowOf(player).getDataSource());
	}
}

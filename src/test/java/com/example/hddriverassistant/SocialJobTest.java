package com.example.hddriverassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.adapter.ViewPagerFragmentAdapter;
import com.example.bean.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import com.example.timertask.GetFriendReqTimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialJobTest {

	/** seven digits for short unique names (the app takes at most 8 letters) */
	static String uniq() {
		return String.valueOf(System.nanoTime() % 10000000 + 10000000).substring(1);
	}

	/** a fix from the device's GPS */
	static void locate(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** the device's part: time passes and frames are drawn (smooth scrolls end there) */
	static void frames(Activity a) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			a.getWindow().getDecorView().draw(canvas);
		}
	}

	/** a finger moving over the view by dx, dy */
	static void drag(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 3f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** waits for a new list dialog (catalogue: brands, types, cars) and picks an item */
	static void pickFirst(int i) throws Exception {
		final android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		AppRunner.waitFor(() -> i == 0 || ShadowAlertDialog.getLatestAlertDialog() != shown);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	static void pushUp(Activity a, ListView lv) {
		for (int i = 0; i < 4; i++) {
			drag(lv, 0, -lv.getHeight() * 0.7f);
			frames(a);
		}
	}

	static void pullDown(Activity a, ListView lv) {
		for (int i = 0; i < 4; i++) {
			drag(lv, 0, lv.getHeight() * 0.7f);
			frames(a);
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** the device loses its network while the action runs (the proxy setting points at a closed port) */
	static void offline(Callable<Void> action) throws Exception {
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			action.call();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** the social option of the home screen; the intent carries the nearby users' ids */
	static Intent socialIntent(Activity main) {
		shadowOf((GridView) main.findViewById(R.id.optionsGV)).performItemClick(1);
		return shadowOf(main).getNextStartedActivity();
	}

	static SocialActivity social(Activity main) {
		return Robolectric.buildActivity(SocialActivity.class, socialIntent(main)).setup().get();
	}

	static void clickRow(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	static void topbar(Activity a, int button) {
		View bar = a.findViewById(R.id.mTopbar);
		((ViewGroup) (bar == null ? a.findViewById(R.id.carInfoTB) : bar)).getChildAt(button).performClick();
	}

	static String serverGet(String pathAndQuery) throws Exception {
		InputStream in = new URL("http://203.0.113.10:8081/assistant/" + pathAndQuery).openStream();
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	static Activity started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
	}

	static void waitForText(final View v, final String text) throws Exception {
		AppRunner.waitFor(() -> AppRunner.texts(v).contains(text));
	}

	static int margin(Activity s) {
		return ((LinearLayout.LayoutParams) s.findViewById(R.id.tIV).getLayoutParams()).leftMargin;
	}

	static View page(FragmentActivity s, int i) {
		return ((ViewPagerFragmentAdapter) ((ViewPager) s.findViewById(R.id.mViewPager)).getAdapter()).getItem(i).getView();
	}

	@Test
	public void socialTabsNewestAndNearbyUsersUserPageAndFriendRequest() throws Exception {
		String n = uniq();
		double lat = 20 + Math.random() * 10, lon = 100 + Math.random() * 10;
		// B: at a spot of this test, with a car and a message
		MainActivity bMain = AppRunner.register("b" + n + "@t.com", "b" + n, "pw");
		final UserBean b = MyApplication.getCurrentUser();
		locate(lat, lon);
		shadowOf((GridView) bMain.findViewById(R.id.optionsGV)).performItemClick(0);
		Activity bPage = started(bMain, UserInfoActivity.class);
		bPage.findViewById(R.id.addCarBtn).performClick();
		for (int i = 0; i < 4; i++) {
			pickFirst(i);
		}
		Activity car = started(bPage, CarInfoActivity.class);
		((TextView) car.findViewById(R.id.nickNameET)).setText("c" + n);
		topbar(car, 2);
		AppRunner.waitFor(() -> car.isFinishing());
		shadowOf((GridView) bMain.findViewById(R.id.optionsGV)).performItemClick(2);
		Activity bFeed = started(bMain, MessageActivity.class);
		topbar(bFeed, 2);
		Activity leave = started(bFeed, LeaveMessageActivity.class);
		((TextView) leave.findViewById(R.id.contentET)).setText("hello from b" + n);
		topbar(leave, 2);
		AppRunner.waitFor(() -> leave.isFinishing());

		// A: near B
		final MainActivity main = AppRunner.register("a" + n + "@t.com", "a" + n, "pw");
		final UserBean a = MyApplication.getCurrentUser();
		locate(lat + 0.001, lon);
		AppRunner.waitFor(() -> b.uid.equals(socialIntent(main).getStringExtra("uids")));
		final SocialActivity s = social(main);
		ViewPager pager = (ViewPager) s.findViewById(R.id.mViewPager);
		AppRunner.waitFor(() -> true);
		assertTrue(AppRunner.texts(page(s, 0)).contains("快去添加你的小伙伴吧!"));
		int third = s.findViewById(R.id.tIV).getLayoutParams().width;

		// tab click: newest users, newest first
		s.findViewById(R.id.item2).performClick();
		frames(s);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(third, margin(s));
		assertEquals(Color.parseColor("#1eb4eb"), ((TextView) s.findViewById(R.id.item2)).getCurrentTextColor());
		ListView newest = (ListView) page(s, 1).findViewById(R.id.usersLV);
		assertEquals(a.uid, ((UserBean) newest.getAdapter().getItem(1)).uid);
		assertEquals(b.uid, ((UserBean) newest.getAdapter().getItem(2)).uid);

		// swipe: nearby users, B with his car
		drag(pager, -pager.getWidth() * 0.6f, 0);
		frames(s);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2 * third, margin(s));
		assertEquals(Color.parseColor("#1eb4eb"), ((TextView) s.findViewById(R.id.item3)).getCurrentTextColor());
		ListView nearby = (ListView) page(s, 2).findViewById(R.id.usersLV);
		assertEquals(1, nearby.getAdapter().getCount() - 2);
		assertEquals(b.uid, ((UserBean) nearby.getAdapter().getItem(1)).uid);
		assertEquals("1", ((TextView) nearby.getAdapter().getView(1, null, nearby).findViewById(R.id.carCountTV)).getText().toString());

		// the nearby feed
		s.findViewById(R.id.msgBtn).performClick();
		Activity feed = started(s, MessageActivity.class);
		waitForText(feed.getWindow().getDecorView(), "hello from b" + n);
		assertTrue(AppRunner.texts(feed.getWindow().getDecorView()).contains("附近好友动态"));

		// B's page: his car and his feed
		clickRow(nearby, 1);
		Activity page = started(s, UserInfoActivity.class);
		final ListView cars = (ListView) page.findViewById(R.id.carsLV);
		AppRunner.waitFor(() -> cars.getAdapter().getCount() == 1);
		assertTrue(AppRunner.texts(cars.getAdapter().getView(0, null, cars)).startsWith("c" + n));
		assertTrue(AppRunner.texts(page.getWindow().getDecorView()).contains("b" + n + "的资料"));
		page.findViewById(R.id.feedBtn).performClick();
		Activity hisFeed = started(page, MessageActivity.class);
		waitForText(hisFeed.getWindow().getDecorView(), "hello from b" + n);
		assertTrue(AppRunner.texts(hisFeed.getWindow().getDecorView()).contains("b" + n + "的动态"));

		// the friend request reaches B on the server
		page.findViewById(R.id.addFriendBtn).performClick();
		AppRunner.waitFor(() -> "好友请求已发送!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(serverGet("get_friend_req.php?uid=" + b.uid + "&password=" + b.password).contains("\"mail\":\"a" + n + "@t.com\""));
	}

	/** B's message, then B's request to A from A's page found by the search */
	static void askFriend(String who, String aMail) throws Exception {
		MainActivity m = AppRunner.register(who + "@t.com", who, "pw");
		SocialActivity s = social(m);
		((TextView) s.findViewById(R.id.searchUserED)).setText(aMail);
		s.findViewById(R.id.searchUserBtn).performClick();
		Activity result = started(s, SearchResultActivity.class);
		final ListView found = (ListView) result.findViewById(R.id.searchUsersLV);
		AppRunner.waitFor(() -> found.getAdapter() != null);
		clickRow(found, 0);
		Activity page = started(result, UserInfoActivity.class);
		page.findViewById(R.id.addFriendBtn).performClick();
		AppRunner.waitFor(() -> "好友请求已发送!".equals(toast()));
	}

	@Test
	public void friendRequestsNotifiedAcceptedRefusedAndNotNotifiedTwice() throws Exception {
		final String n = uniq();
		AppRunner.register("a" + n + "@t.com", "a" + n, "pw");
		final UserBean a = MyApplication.getCurrentUser();
		askFriend("b" + n, "a" + n + "@t.com");
		final UserBean b = MyApplication.getCurrentUser();
		askFriend("c" + n, "a" + n + "@t.com");
		MainActivity main = AppRunner.login("a" + n + "@t.com", "pw");

		// the service's timer finds the two requests
		final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		final int id = Integer.valueOf(a.uid);
		AppRunner.waitFor(() -> shadowOf(nm).getNotification(id) != null);
		Notification note = shadowOf(nm).getNotification(id);
		assertEquals("你有2个好友请求", shadowOf(note).getContentText());
		// the same requests again: no second notification (every timer of the app has run once since)
		Thread.sleep(9000);
		nm.cancelAll();
		GetFriendReqTimerTask task = MyApplication.getmService().getmGetFriendRequestTimerTask();
		task.run();
		assertEquals(0, shadowOf(nm).size());

		// accept B, then leave with C pending: the next run notifies again
		ActivityController<HandleFriendReqActivity> screen = Robolectric.buildActivity(HandleFriendReqActivity.class,
				shadowOf(note.contentIntent).getSavedIntent()).setup();
		ListView reqs = (ListView) screen.get().findViewById(R.id.friendReqLV);
		assertEquals(2, reqs.getAdapter().getCount());
		reqs.getAdapter().getView(0, null, reqs).findViewById(R.id.allowBtn).performClick();
		AppRunner.waitFor(() -> "已成功添加好友!".equals(toast()));
		assertEquals(b.uid, MyApplication.getCurrentUser().friends.get(0).uid);
		JSONArray friends = new JSONObject(serverGet("get.php?type=user&uid=" + a.uid)).getJSONObject("data").getJSONArray("friends");
		assertEquals(b.uid, friends.getJSONObject(0).getString("uid"));
		assertEquals(1, reqs.getAdapter().getCount());
		topbar(screen.get(), 0);
		screen.pause().stop().destroy();
		task.run();
		note = shadowOf(nm).getNotification(id);
		assertEquals("你有1个好友请求", shadowOf(note).getContentText());

		// refuse C: the screen closes, no request is left
		screen = Robolectric.buildActivity(HandleFriendReqActivity.class, shadowOf(note.contentIntent).getSavedIntent()).setup();
		reqs = (ListView) screen.get().findViewById(R.id.friendReqLV);
		reqs.getAdapter().getView(0, null, reqs).findViewById(R.id.rejectBtn).performClick();
		AppRunner.waitFor(() -> "已拒绝添加好友!".equals(toast()));
		assertTrue(screen.get().isFinishing());
		assertEquals(1, MyApplication.getCurrentUser().friends.size());
		assertEquals(0, new JSONObject(serverGet("get_friend_req.php?uid=" + a.uid + "&password=" + a.password)).getJSONArray("data").length());

		// the friends tab lists B
		SocialActivity s = social(main);
		assertEquals(b.uid, ((UserBean) ((ListView) page(s, 0).findViewById(R.id.usersLV)).getAdapter().getItem(1)).uid);
	}

	@Test
	public void searchUsersAndNewestUsersPages() throws Exception {
		String n = uniq();
		MainActivity main = AppRunner.register("d" + n + "@t.com", "d" + n, "pw");
		while (new JSONObject(serverGet("get_new_users.php?begin=0&number=1000")).getJSONArray("data").length() <= 10) {
			main = AppRunner.register("f" + uniq() + "@t.com", "f" + uniq(), "pw");
		}
		final SocialActivity s = social(main);
		// empty keyword, no match, a match that opens the user's page
		s.findViewById(R.id.searchUserBtn).performClick();
		assertEquals("请输入搜索关键字", toast());
		((TextView) s.findViewById(R.id.searchUserED)).setText("zz" + n);
		s.findViewById(R.id.searchUserBtn).performClick();
		Activity result = started(s, SearchResultActivity.class);
		waitForText(result.getWindow().getDecorView(), "没有搜索到与 zz" + n + " 相关用户");
		((TextView) s.findViewById(R.id.searchUserED)).setText("driver2@example.com");
		s.findViewById(R.id.searchUserBtn).performClick();
		result = started(s, SearchResultActivity.class);
		waitForText(result.getWindow().getDecorView(), "搜索 driver2@example.com 结果如下");
		clickRow((ListView) result.findViewById(R.id.searchUsersLV), 0);
		Activity page = started(result, UserInfoActivity.class);
		assertTrue(AppRunner.texts(page.getWindow().getDecorView()).contains("小李的资料"));

		// newest users by pages of 10: load more until a short page, then no more loading; refresh gives page 1
		s.findViewById(R.id.item2).performClick();
		frames(s);
		final ListView newest = (ListView) page(s, 1).findViewById(R.id.usersLV);
		AppRunner.waitFor(() -> newest.getAdapter() != null);
		assertEquals(10, newest.getAdapter().getCount() - 2);
		int total = new JSONObject(serverGet("get_new_users.php?begin=0&number=1000")).getJSONArray("data").length();
		for (int shown = 10; shown < total; shown += 10) {
			final int expected = Math.min(shown + 10, total);
			pushUp(s, newest);
			AppRunner.waitFor(() -> newest.getAdapter().getCount() - 2 == expected);
		}
		pushUp(s, newest);
		assertEquals(total, newest.getAdapter().getCount() - 2);
		assertTrue(!AppRunner.texts(newest).contains("正在加载..."));
		pullDown(s, newest);
		AppRunner.waitFor(() -> newest.getAdapter().getCount() - 2 == 10);
	}

	@Test
	public void serverFailuresShowToasts() throws Exception {
		String n = uniq();
		final MainActivity main = AppRunner.register("e" + n + "@t.com", "e" + n, "pw");
		// near the user of the data file who is about
		locate(30.5951, 114.3091);
		AppRunner.waitFor(() -> !"".equals(socialIntent(main).getStringExtra("uids")));
		final SocialActivity s = social(main);
		final ListView newest = (ListView) page(s, 1).findViewById(R.id.usersLV);
		AppRunner.waitFor(() -> newest.getAdapter() != null);
		clickRow(newest, 2);
		final Activity page = started(s, UserInfoActivity.class);
		AppRunner.waitFor(() -> true);
		offline(() -> {
			page.findViewById(R.id.addFriendBtn).performClick();
			AppRunner.waitFor(() -> ShadowToast.showedToast("好友请求发送失败..."));
			((TextView) s.findViewById(R.id.searchUserED)).setText("x");
			s.findViewById(R.id.searchUserBtn).performClick();
			Activity result = started(s, SearchResultActivity.class);
			AppRunner.waitFor(() -> ShadowToast.showedToast("搜索异常..."));
			assertTrue(result.isFinishing());
			SocialActivity offlineSocial = social(main);
			offlineSocial.findViewById(R.id.item3).performClick();
			frames(offlineSocial);
			AppRunner.waitFor(() -> ShadowToast.showedToast("获取最新用户失败...请重新进入")
					&& ShadowToast.showedToast("获取附近用户失败...请重新进入"));
			return null;
		});
	}
}

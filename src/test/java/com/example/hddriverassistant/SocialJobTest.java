package com.example.hddriverassistant;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.amap.api.services.nearby.NearbySearch;
import com.amap.api.services.nearby.NearbySearchResult;
import com.example.adapter.ViewPagerFragmentAdapter;
import com.example.bean.UserBean;
import com.example.thread.GetNewUsersThread;
import com.example.timertask.GetFriendReqTimerTask;
import com.example.util.NetWorkUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static com.example.hddriverassistant.AppRunner.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Social (with the helpers of FeedJobTest too) and friend requests. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobTest {

	/** seven digits for unique names (the app takes 8 letters at most) */
	static String uniq() {
		// For example, 42 gives 10000042 and then "0000042": always seven digits, leading zeros
		// kept.
		return String.valueOf(System.nanoTime() % 10000000 + 10000000).substring(1);
	}

	/** the next activity that the screens started, started */
	static Activity started(Class<? extends Activity> cls) {
		// This consumes the started intent, so each call takes the next one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** the intent of an option of the home screen: 0 profile, 1 social, 2 newest feed */
	static Intent option(Activity main, int i) {
		shadowOf((GridView) main.findViewById(R.id.optionsGV)).performItemClick(i);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static SocialActivity social(Activity main) {
		return Robolectric.buildActivity(SocialActivity.class, option(main, 1)).setup().get();
	}

	/** the user list of a tab: 0 friends, 1 newest, 2 nearby */
	static ListView users(SocialActivity s, int i) {
		return (ListView) ((ViewPagerFragmentAdapter) ((ViewPager) s.findViewById(R.id.mViewPager)).getAdapter())
				.getItem(i).getView().findViewById(R.id.usersLV);
	}

	/** the left (0) or right (2) button of the title bar */
	static void bar(Activity a, int button) {
		View bar = a.findViewById(R.id.mTopbar);
		((ViewGroup) (bar == null ? a.findViewById(R.id.carInfoTB) : bar)).getChildAt(button).performClick();
	}

	static MainActivity reg(String name) throws Exception {
		return AppRunner.register(name + "@t.com", name, "pw");
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void clickRow(AdapterView<?> list, int position) {
		// A real row view is passed so the item listener gets a view, as with a touch.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	static String texts(Activity a) {
		return AppRunner.texts(a.getWindow().getDecorView());
	}

	static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void toasted(String text) throws Exception {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	static JSONObject server(String query) throws Exception {
		URL url = new URL("http://203.0.113.10:8081/assistant/" + query);
		// The \A delimiter makes the whole response a single token.
		return new JSONObject(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** the device's part: a GPS fix */
	static void locate(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** the device's part: time passes and frames are drawn (smooth scrolls and flings end there) */
	static void frames(Activity a) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// 40 frames of 20 ms each: 800 ms of main-looper time.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			a.getWindow().getDecorView().draw(canvas);
		}
	}

	/** a finger moving over the view by dx, dy */
	static void drag(Activity a, View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// The finger starts at the centre of the width, a third of the way down.
		float x = v.getWidth() / 2f, y = v.getHeight() / 3f;
		// Twelve events 20 ms apart: down at step 0, moves up to the full offset at step 10, and
		// up at step 11 at the same point.
		for (int i = 0; i <= 11; i++) {
			float k = Math.min(i, 10) / 10f;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x + dx * k, y + dy * k, 0));
		}
		frames(a);
	}

	/** swipes a list up to its end (load more), or down to its top and beyond (refresh), however long it is */
	static void swipe(Activity a, ListView lv, boolean up) {
		// The first drag always runs. More follow, up to 60, while the count is unchanged and the
		// end is not yet visible.
		int count = lv.getCount();
		for (int i = 0; i < 60 && (i == 0 || lv.getCount() == count
				&& (up ? lv.getLastVisiblePosition() < count - 1 : lv.getFirstVisiblePosition() > 0)); i++) {
			drag(a, lv, 0, lv.getHeight() * (up ? -0.7f : 0.7f));
		}
		// Once at the top, one more pull down starts the refresh.
		if (!up) {
			drag(a, lv, 0, lv.getHeight() * 0.7f);
		}
	}

	/** rows of a pullable list, without its header and footer */
	static int rows(ListView lv) {
		return lv.getAdapter().getCount() - 2;
	}

	static ListView loaded(ListView lv) throws Exception {
		waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	static boolean loading(ListView lv) {
		return AppRunner.texts(lv).contains("正在加载...");
	}

	/** the device loses its network meanwhile (the proxy setting points at a closed port) */
	static void offline(Callable<Void> action) throws Exception {
		// The port comes from a socket that was just closed, so nothing listens there. The old
		// value is restored in finally.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			action.call();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void socialTabsNewestAndNearbyUsersUserPageAndFriendRequest() throws Exception {
		String n = uniq();
		// A random spot keeps the nearby searches of other tests and runs away from B.
		double lat = 20 + Math.random() * 10, lon = 100 + Math.random() * 10;
		// B, at a spot of this test alone, adds a catalogue car and posts a message
		MainActivity bMain = reg("b" + n);
		UserBean b = MyApplication.getCurrentUser();
		locate(lat, lon);
		// alone there: once a search at his spot finds only B (a search at the fix of an earlier test may answer first),
		// his nearby feed is empty, and a pull ends at once with the tip kept
		boolean[] foundAlone = {false};
		NearbySearch.NearbyListener searched = new NearbySearch.NearbyListener() {
			public void onNearbyInfoSearched(NearbySearchResult result, int resultCode) {
				foundAlone[0] |= result != null && result.getNearbyInfoList() != null && result.getNearbyInfoList().size() == 1
						&& b.uid.equals(result.getNearbyInfoList().get(0).getUserID());
			}

			public void onNearbyInfoUploaded(int resultCode) {
			}

			public void onUserInfoCleared(int resultCode) {
			}
		};
		// The listener only watches the search results and is removed once B was found alone.
		NearbySearch.getInstance(bMain).addNearbyListener(searched);
		waitFor(() -> foundAlone[0]);
		NearbySearch.getInstance(bMain).removeNearbyListener(searched);
		SocialActivity alone = social(bMain);
		// item3 is the nearby tab, and its feed button opens the nearby feed.
		click(alone, R.id.item3);
		frames(alone);
		click(alone, R.id.msgBtn);
		Activity empty = started(MessageActivity.class);
		swipe(empty, (ListView) empty.findViewById(R.id.newsLV), false);
		assertTrue(!texts(empty).contains("正在刷新...") && texts(empty).contains("还没有动态,下拉刷新试试吧!"));
		// Adding a car opens four dialogs in turn. The first item of each is picked, waiting for
		// each new dialog after the first.
		Robolectric.buildActivity(UserInfoActivity.class, option(bMain, 0)).setup().get().findViewById(R.id.addCarBtn).performClick();
		for (int i = 0; i < 4; i++) {
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			boolean first = i == 0;
			waitFor(() -> first || ShadowAlertDialog.getLatestAlertDialog() != shown);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		Activity car = started(CarInfoActivity.class);
		type(car, R.id.nickNameET, "c" + n);
		// The bar's right button saves the car and closes its screen.
		bar(car, 2);
		waitFor(() -> car.isFinishing());
		FeedJobTest.post(FeedJobTest.newest(bMain), "hello from b" + n);

		// A, near B
		MainActivity main = reg("a" + n);
		String a = MyApplication.getCurrentUser().uid;
		// 0.001 degree of latitude is about 111 m from B.
		locate(lat + 0.001, lon);
		// This waits until the home screen's social option carries B as the only nearby uid.
		waitFor(() -> b.uid.equals(option(main, 1).getStringExtra("uids")));
		SocialActivity s = social(main);
		waitFor(() -> true);
		assertTrue(texts(s).contains("快去添加你的小伙伴吧!"));
		assertEquals("返回\n社交\n", AppRunner.texts(s.findViewById(R.id.mTopbar)));
		ViewPager pager = (ViewPager) s.findViewById(R.id.mViewPager);
		LinearLayout.LayoutParams indicator = (LinearLayout.LayoutParams) s.findViewById(R.id.tIV).getLayoutParams();

		// a tab click: the newest users, newest first
		click(s, R.id.item2);
		frames(s);
		assertEquals(1, pager.getCurrentItem());
		// The indicator's left margin is its width times the tab index: 1 here, 2 after the swipe.
		assertEquals(indicator.width, indicator.leftMargin);
		assertEquals(Color.parseColor("#1eb4eb"), ((TextView) s.findViewById(R.id.item2)).getCurrentTextColor());
		// Item 0 is the list's header, and A, the newest user, comes first.
		assertEquals(a, ((UserBean) loaded(users(s, 1)).getAdapter().getItem(1)).uid);
		assertEquals(b.uid, ((UserBean) users(s, 1).getAdapter().getItem(2)).uid);

		// a swipe: the nearby users, and their feed
		drag(s, pager, -pager.getWidth() * 0.6f, 0);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2 * indicator.width, indicator.leftMargin);
		ListView nearby = users(s, 2);
		assertEquals(1, rows(nearby));
		assertEquals(b.uid, ((UserBean) nearby.getAdapter().getItem(1)).uid);
		click(s, R.id.msgBtn);
		Activity feed = started(MessageActivity.class);
		waitFor(() -> texts(feed).contains("hello from b" + n));
		assertTrue(texts(feed).contains("附近好友动态"));
		swipe(feed, FeedJobTest.list(feed), false);
		waitFor(() -> !texts(feed).contains("正在刷新...") && texts(feed).contains("hello from b" + n));

		// B's page: his car, his feed; a friend request reaches him
		clickRow(nearby, 1);
		Activity page = started(UserInfoActivity.class);
		ListView cars = (ListView) page.findViewById(R.id.carsLV);
		waitFor(() -> cars.getAdapter().getCount() == 1);
		assertTrue(AppRunner.texts(cars.getAdapter().getView(0, null, cars)).startsWith("c" + n));
		click(page, R.id.feedBtn);
		Activity hisFeed = started(MessageActivity.class);
		waitFor(() -> texts(hisFeed).contains("hello from b" + n));
		assertTrue(texts(hisFeed).contains("b" + n + "的动态"));
		click(page, R.id.addFriendBtn);
		toast("好友请求已发送!");
		// The request lands on the server, with A as the first requester of B.
		assertEquals(a, server("get_friend_req.php?uid=" + b.uid + "&password=" + b.password)
				.getJSONArray("data").getJSONObject(0).getString("uid"));
	}

	/** a new user posts, finds A by the search and asks A from A's page */
	static UserBean askFriend(String who, String aMail) throws Exception {
		MainActivity m = reg(who);
		FeedJobTest.post(FeedJobTest.newest(m), "from " + who);
		SocialActivity s = social(m);
		type(s, R.id.searchUserED, aMail);
		click(s, R.id.searchUserBtn);
		ListView found = (ListView) started(SearchResultActivity.class).findViewById(R.id.searchUsersLV);
		waitFor(() -> found.getAdapter() != null);
		clickRow(found, 0);
		ShadowToast.reset();
		// The toast is reset first, so only the send's toast is awaited.
		started(UserInfoActivity.class).findViewById(R.id.addFriendBtn).performClick();
		toast("好友请求已发送!");
		return MyApplication.getCurrentUser();
	}

	/** the pending requests as the screen opened from the notification lists them */
	static ActivityController<HandleFriendReqActivity> requests(Notification note) {
		return Robolectric.buildActivity(HandleFriendReqActivity.class, shadowOf(note.contentIntent).getSavedIntent()).setup();
	}

	static void answer(ActivityController<HandleFriendReqActivity> screen, int button) {
		ListView reqs = (ListView) screen.get().findViewById(R.id.friendReqLV);
		reqs.getAdapter().getView(0, null, reqs).findViewById(button).performClick();
	}

	@Test
	public void friendRequestsNotifiedOnceAcceptedAndRefused() throws Exception {
		String n = uniq();
		reg("a" + n);
		UserBean a = MyApplication.getCurrentUser();
		UserBean b = askFriend("b" + n, "a" + n + "@t.com");
		askFriend("c" + n, "a" + n + "@t.com");
		MainActivity main = AppRunner.login("a" + n + "@t.com", "pw");

		// the service's timer notifies the two requests
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's id is the user's uid as an int.
		int id = Integer.valueOf(a.uid);
		waitFor(() -> shadowOf(nm).getNotification(id) != null);
		Notification note = shadowOf(nm).getNotification(id);
		assertEquals("你有2个好友请求", shadowOf(note).getContentText());
		// the same requests again: not notified again (every timer of the app has run once since)
		Thread.sleep(9000);
		// The notification is cancelled so a new one would show. The timer task is run directly,
		// without waiting for its period.
		nm.cancelAll();
		GetFriendReqTimerTask task = MyApplication.getmService().getmGetFriendRequestTimerTask();
		task.run();
		assertEquals(0, shadowOf(nm).size());

		// accept B; the screen left with C pending: notified again
		ActivityController<HandleFriendReqActivity> screen = requests(note);
		answer(screen, R.id.allowBtn);
		toast("已成功添加好友!");
		assertEquals(b.uid, MyApplication.getCurrentUser().friends.get(0).uid);
		assertEquals(b.uid, server("get.php?type=user&uid=" + a.uid).getJSONObject("data").getJSONArray("friends")
				.getJSONObject(0).getString("uid"));
		assertEquals(1, ((ListView) screen.get().findViewById(R.id.friendReqLV)).getAdapter().getCount());
		// The left button leaves with C pending, and the next run of the task notifies again.
		bar(screen.get(), 0);
		screen.pause().stop().destroy();
		task.run();
		note = shadowOf(nm).getNotification(id);
		assertEquals("你有1个好友请求", shadowOf(note).getContentText());

		// refuse C: none left, the screen closes
		screen = requests(note);
		answer(screen, R.id.rejectBtn);
		toast("已拒绝添加好友!");
		// With no request left, the screen finishes by itself.
		assertTrue(screen.get().isFinishing());
		assertEquals(1, MyApplication.getCurrentUser().friends.size());
		assertEquals(0, server("get_friend_req.php?uid=" + a.uid + "&password=" + a.password).getJSONArray("data").length());

		// the friends tab lists B; the friends' feed (action 0) shows his message
		SocialActivity s = social(main);
		assertEquals(b.uid, ((UserBean) users(s, 0).getAdapter().getItem(1)).uid);
		click(s, R.id.msgBtn);
		Activity feed = started(MessageActivity.class);
		waitFor(() -> texts(feed).contains("from b" + n));
		assertFalse(texts(feed).contains("from c" + n));
	}

	@Test
	public void searchUsersAndNewestUsersPages() throws Exception {
		String n = uniq();
		MainActivity main = reg("d" + n);
		// More than 10 users must exist, so the newest tab has a second page.
		while (server("get_new_users.php?begin=0&number=1000").getJSONArray("data").length() <= 10) {
			main = reg("f" + uniq());
		}
		SocialActivity s = social(main);
		// empty keyword; no match; a match opens the user's page
		click(s, R.id.searchUserBtn);
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		type(s, R.id.searchUserED, "zz" + n);
		click(s, R.id.searchUserBtn);
		Activity result = started(SearchResultActivity.class);
		waitFor(() -> texts(result).contains("没有搜索到与 zz" + n + " 相关用户"));
		type(s, R.id.searchUserED, "driver2@example.com");
		click(s, R.id.searchUserBtn);
		Activity found = started(SearchResultActivity.class);
		waitFor(() -> texts(found).contains("搜索 driver2@example.com 结果如下"));
		clickRow((ListView) found.findViewById(R.id.searchUsersLV), 0);
		assertTrue(texts(started(UserInfoActivity.class)).contains("小李的资料"));

		// the newest users by pages of 10 up to a short page, then no more requests; a refresh gives page 1
		click(s, R.id.item2);
		frames(s);
		ListView newest = loaded(users(s, 1));
		assertEquals(10, rows(newest));
		int total = server("get_new_users.php?begin=0&number=1000").getJSONArray("data").length();
		// For example, with 23 users the swipes bring 20 and then 23 rows.
		for (int shown = 10; shown < total; shown += 10) {
			int expected = Math.min(shown + 10, total);
			swipe(s, newest, true);
			waitFor(() -> rows(newest) == expected);
		}
		// The short page ended the paging, so offline a swipe neither loads nor fails.
		swipe(s, newest, true);
		waitFor(() -> !loading(newest));
		offline(() -> {
			swipe(s, newest, true);
			assertFalse(loading(newest) || ShadowToast.showedToast("获取最新用户失败...请重新进入"));
			return null;
		});
		assertEquals(total, rows(newest));
		// A refresh drops back to the first page of 10.
		swipe(s, newest, false);
		waitFor(() -> rows(newest) == 10);
		// and the pages after it load again
		swipe(s, newest, true);
		waitFor(() -> rows(newest) == Math.min(20, total));
	}

	@Test
	public void recycledUserRowDropsThePreviousAvatar() throws Exception {
		// a found user with an avatar and one without, in the same search
		String n = uniq();
		reg("a" + n);
		UserBean withAvatar = MyApplication.getCurrentUser();
		// The avatar is an 8 by 8 JPEG, uploaded under the name uid_1.jpg.
		File jpg = File.createTempFile("avatar", ".jpg");
		FileOutputStream out = new FileOutputStream(jpg);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		NetWorkUtils.uploadFile("http://203.0.113.10:8081/assistant/upload_avator.php", withAvatar.uid,
				withAvatar.password, jpg, withAvatar.uid + "_1.jpg", null);
		SocialActivity s = social(reg("b" + n));
		type(s, R.id.searchUserED, n);
		click(s, R.id.searchUserBtn);
		Activity found = started(SearchResultActivity.class);
		ListView list = (ListView) found.findViewById(R.id.searchUsersLV);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The two found users come in either order, so A's index is looked up.
		int a = withAvatar.uid.equals(((UserBean) list.getAdapter().getItem(0)).uid) ? 0 : 1;
		View row = list.getAdapter().getView(a, null, list);
		ImageView avatar = (ImageView) row.findViewById(R.id.avatorIV);
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
		// the list hands the row on to the user without an avatar
		list.getAdapter().getView(1 - a, row, list);
		waitFor(() -> true);
		assertEquals(R.drawable.head_default, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void socialServerFailuresShowToasts() throws Exception {
		MainActivity main = reg("e" + uniq());
		// near the user of the data file who is about
		locate(30.5951, 114.3091);
		// This waits until the social option carries some nearby uid.
		waitFor(() -> !"".equals(option(main, 1).getStringExtra("uids")));
		SocialActivity s = social(main);
		clickRow(loaded(users(s, 1)), 2);
		Activity page = started(UserInfoActivity.class);
		offline(() -> {
			click(page, R.id.addFriendBtn);
			toasted("好友请求发送失败...");
			type(s, R.id.searchUserED, "x");
			click(s, R.id.searchUserBtn);
			Activity result = started(SearchResultActivity.class);
			toasted("搜索异常...");
			// A failed search closes its result screen.
			assertTrue(result.isFinishing());
			SocialActivity again = social(main);
			click(again, R.id.item3);
			frames(again);
			toasted("获取最新用户失败...请重新进入");
			toasted("获取附近用户失败...请重新进入");
			return null;
		});
	}

	@Test
	public void newestUsersAfterACancelledLoadAFailedPageAndLeaving() throws Exception {
		MainActivity m = reg("g" + uniq());
		while (server("get_new_users.php?begin=0&number=1000").getJSONArray("data").length() <= 10) {
			m = reg("g" + uniq());
		}
		MainActivity main = m;
		// Holding this object's monitor keeps the server's answer back for the blocks below.
		Object app = AppRunner.serverPart("appServer");
		// the first load's answer waits until its dialog is cancelled with Back; a pull still loads
		SocialActivity s;
		synchronized (app) {
			s = social(main);
			AppRunner.cancelDialogs();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This waits for the held load's thread to end after the lock is released.
		AppRunner.ended(GetNewUsersThread.class);
		click(s, R.id.item2);
		frames(s);
		ListView newest = users(s, 1);
		swipe(s, newest, false);
		waitFor(() -> newest.getAdapter() != null && rows(newest) == 10);
		// a page lost to the network ends its loading; the next try loads it
		offline(() -> {
			swipe(s, newest, true);
			toasted("获取最新用户失败...请重新进入");
			return null;
		});
		// The failed page leaves no loading footer behind.
		assertFalse(loading(newest));
		swipe(s, newest, true);
		waitFor(() -> rows(newest) > 10);
		// the screen left before the first load's answer
		synchronized (app) {
			// The screen is destroyed while its first answer is still held back.
			Robolectric.buildActivity(SocialActivity.class, option(main, 1)).setup().pause().stop().destroy();
		}
		AppRunner.ended(GetNewUsersThread.class);
	}
}

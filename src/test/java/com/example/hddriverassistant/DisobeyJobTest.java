/*
 * Exercises the violations screen, reached as home-grid item 3 by a new user whose position comes
 * from a simulated GPS fix. Pager page 0 is the query form: its province and city spinners decide
 * which number fields are enabled, their required length and their hints. Pages 1 and 2 are
 * pull-to-refresh lists that load in pages. The static field main is set by openDisobey and used
 * by reopen and the tests, so each test calls openDisobey first. Several tests hold
 * AppRunner.serverPart("outsideServices") to keep answers back while the screen is cancelled or
 * destroyed, then wait for the loader threads to end.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.example.adapter.ViewPagerFragmentAdapter;
import com.example.thread.GetDisobeyRecordThread;
import com.example.thread.GetOtherDisobeyActionThread;
import com.example.thread.GetOtherDisobeyRecordThread;
import com.example.view.PullableListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Violations screen: my car's query (first tab), the city's records and the action ranking. */
@RunWith(RobolectricTestRunner.class)
public class DisobeyJobTest {
	/**
	 * Reassigned by each openDisobey call. Only the latest user's home screen is kept.
	 */
	private static MainActivity main;

	@Test
	public void myCarsViolationsShowInListAndDetail() throws Exception {
		// openDisobey returns only after the app's position reports the city 武汉.
		View q = page(openDisobey(30.59, 114.30, "武汉"), 0);
		pick(q, 2, 0); // 湖北 武汉: engine 6, frame 6, no registration
		String shown = AppRunner.texts(q);
		// The texts of page 0 list the three number hints in this order.
		assertTrue(shown, shown.contains("[请输入车架号后 6 位]\n[请输入发动机号后 6 位]\n[不需要输入证书编号]"));
		final ListView list = query(q, "鄂A12345", "123456", "654321", "");
		AppRunner.waitFor(rows(list, 2));
		assertEquals("未处理\n武汉\n分数:3\n罚款:200元\n2015-05-12 08:35:00\n已处理\n武汉\n分数:0\n罚款:150元\n2015-03-02 17:10:00\n",
				rowTexts(list, 0, 2));
		// Row 1 opens a detail dialog that adds the authority, the place and the description to
		// the row's fields.
		list.performItemClick(null, 1, 1);
		assertEquals("已处理\n武汉\n分数:0\n罚款:150元\n武汉市公安局交通管理局\n中山大道江汉路口\n机动车违反规定停放、临时停车\n",
				AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		// without a fix, as before the first one, the grid opens nothing and says so
		MyApplication.setCntPosition(null);
		((GridView) main.findViewById(R.id.optionsGV)).performItemClick(null, 3, 3);
		assertEquals("正在定位,请稍候...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void cityDecidesWhichNumbersAndHowManyDigits() throws Exception {
		View q = page(openDisobey(30.59, 114.30, "武汉"), 0);
		// 北京: engine -1 (full), frame 0, registration 0 (not needed, field off)
		pick(q, 0, 0);
		assertField(q, R.id.modelET, "请输入完整发动机号", true);
		assertField(q, R.id.vehicleIDET, "不需要输入车架号", false);
		assertField(q, R.id.regET, "不需要输入证书编号", false);
		// a full number is taken at any length
		AppRunner.waitFor(rows(query(q, "京N66666", "", "E1", ""), 1));
		// 东莞, after 广州's frame 6: engine 4 (last 4, longer input is cut), frame -1 (any length)
		pick(q, 1, 2);
		assertField(q, R.id.modelET, "请输入发动机号后 4 位", true);
		assertField(q, R.id.vehicleIDET, "请输入完整车架号", true);
		((TextView) q.findViewById(R.id.modelET)).setText("123456");
		// Six typed digits keep the first four.
		assertEquals("1234", ((TextView) q.findViewById(R.id.modelET)).getText().toString());
		((TextView) q.findViewById(R.id.vehicleIDET)).setText("LSVAB1234567890");
		assertEquals("LSVAB1234567890", ((TextView) q.findViewById(R.id.vehicleIDET)).getText().toString());
		// The engine value "12" is shorter than 4, so the query is refused with the engine-number
		// toast.
		query(q, "粤S12345", "LSV", "12", "");
		assertEquals("请按提示输入发动机号...", ShadowToast.getTextOfLatestToast());
		// 襄阳: engine 0, frame 4, registration 6
		pick(q, 2, 2);
		assertField(q, R.id.modelET, "不需要输入发动机号", false);
		assertField(q, R.id.vehicleIDET, "请输入车架号后 4 位", true);
		assertField(q, R.id.regET, "请输入证书编号后 6 位", true);
		// The checks run plate first: a six-character plate is refused before frame or
		// registration are looked at.
		query(q, "鄂F1234", "1234", "", "123456");
		assertEquals("请输入正确车牌号...", ShadowToast.getTextOfLatestToast());
		// A three-character frame misses the required four.
		query(q, "鄂F12345", "123", "", "123456");
		assertEquals("请按提示输入车架号...", ShadowToast.getTextOfLatestToast());
		// A five-character registration number misses the required six.
		query(q, "鄂F12345", "1234", "", "12345");
		assertEquals("请按提示输入证书编号...", ShadowToast.getTextOfLatestToast());
		// 宜昌: registration -1
		pick(q, 2, 1);
		assertField(q, R.id.regET, "请输入完整证书编号", true);
	}

	@Test
	public void queryAnswersNoRecordsUnknownAndError() throws Exception {
		View q = page(openDisobey(30.59, 114.30, "武汉"), 0);
		pick(q, 2, 0);
		query(q, "鄂A99999", "123456", "654321", ""); // 2000
		AppRunner.waitFor(toast("恭喜你,没有违章记录!"));
		pick(q, 2, 1); // 宜昌: the service does not know the city, 5002
		query(q, "鄂E12345", "", "", "R1");
		AppRunner.waitFor(toast("该城市没有查找到你的违章记录!"));
		String port = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// The app's requests go to the proxy port named by http.proxyPort. A port taken from a
		// socket that was just closed makes the query fail. The finally block restores the port
		// for later tests.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			query(q, "鄂E12345", "", "", "R1");
			AppRunner.waitFor(toast("查询出现错误,请检查信息并重试..."));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// None of the three answers added a row to the list.
		assertEquals(0, ((ListView) q.findViewById(R.id.mListView)).getAdapter().getCount());
	}

	@Test
	public void citysRecordsAndActionRankingPageAndRefresh() throws Exception {
		Activity disobey = openDisobey(30.59, 114.30, "武汉");
		// For each list page: page one gives 12 rows, and an idle scroll near the end adds a short
		// second page of 2 rows. A pull reloads page one alone, and paging works again after that.
		for (int tab = 1; tab <= 2; tab++) {
			final PullableListView list = (PullableListView) page(disobey, tab).findViewById(R.id.mListView);
			AppRunner.waitFor(rows(list, 12));
			assertEquals(View.GONE, page(disobey, tab).findViewById(R.id.tipTV).getVisibility());
			String first = tab == 1 ? "鄂A3**21\n2015-06-20 08:00\n解放大道\n违反规定停放\n" : "1\n行为:违反禁令标志指示\n次数:320\n罚款64000\n";
			// Adapter position 0 is the header, so position 1 is the first record.
			assertEquals(first, rowTexts(list, 1, 2));
			list.setSelection(list.getCount() - 2);
			frame();
			// Called directly, since no real fling happens: an idle state with the end in view
			// starts the next page.
			list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			AppRunner.waitFor(rows(list, 14)); // the second, short page is added
			list.setSelection(0);
			frame();
			pull(list);
			AppRunner.waitFor(rows(list, 12)); // page 1 again replaces the list
			// and the pages after it can be loaded again
			list.setSelection(list.getCount() - 2);
			frame();
			list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			AppRunner.waitFor(rows(list, 14));
		}
	}

	@Test
	public void refreshAfterTheFirstLoadWasCancelled() throws Exception {
		openDisobey(30.59, 114.30, "武汉");
		Activity disobey;
		// the pages' answers wait until both loading dialogs are cancelled with Back
		synchronized (AppRunner.serverPart("outsideServices")) {
			disobey = reopen(main);
			AppRunner.cancelDialogs();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Waits until both list loaders have ended, once the released lock lets their answers
		// through.
		AppRunner.ended(GetOtherDisobeyRecordThread.class, GetOtherDisobeyActionThread.class);
		for (int tab = 1; tab <= 2; tab++) {
			PullableListView list = (PullableListView) page(disobey, tab).findViewById(R.id.mListView);
			// The cancelled first loads leave the lists empty. A pull then fills them.
			assertTrue(rows(list, 0).call());
			pull(list);
			AppRunner.waitFor(rows(list, 12));
		}
	}

	@Test
	public void answersAfterTheScreenIsLeftAreDropped() throws Exception {
		openDisobey(30.59, 114.30, "武汉");
		((GridView) main.findViewById(R.id.optionsGV)).performItemClick(null, 3, 3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// data is the stub server's JSON store. Removing "zuzuche" while the lock is held makes
		// the city's pages fail once their answers go out.
		JSONObject data = AppRunner.server().data;
		Object pages;
		// a query and the city's pages are on their way when the user leaves; the pages then fail
		synchronized (AppRunner.serverPart("outsideServices")) {
			ActivityController<DisobeyActivity> screen = Robolectric.buildActivity(DisobeyActivity.class, intent).setup();
			View q = page(screen.get(), 0);
			pick(q, 2, 0);
			query(q, "鄂A99999", "123456", "654321", "");
			pages = data.remove("zuzuche");
			// The screen is destroyed while all three answers are still held.
			screen.pause().stop().destroy();
		}
		try {
			AppRunner.ended(GetOtherDisobeyRecordThread.class, GetOtherDisobeyActionThread.class, GetDisobeyRecordThread.class);
		} finally {
			// Restores the removed entry, even if waiting for the threads fails.
			data.put("zuzuche", pages);
		}
		// Neither the failure toast nor the query's result toast may appear for the destroyed
		// screen.
		assertFalse(ShadowToast.showedToast("获取数据失败...") || ShadowToast.showedToast("恭喜你,没有违章记录!"));
	}

	@Test
	public void cityWithoutRecordsAndUnknownCity() throws Exception {
		// 上海 is in citycode.db but has no records: the tip shows
		Activity disobey = openDisobey(31.23, 121.47, "上海");
		for (int tab = 1; tab <= 2; tab++) {
			final TextView tip = (TextView) page(disobey, tab).findViewById(R.id.tipTV);
			AppRunner.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return tip.getVisibility() == View.VISIBLE;
				}
			});
			assertEquals("暂无数据,下拉刷新试试吧!", tip.getText().toString());
		}
		// a city that citycode.db lacks: the pages are not read; each tab's loading ends with a message
		AMapLocation far = new AMapLocation(MyApplication.getCntPosition());
		// Copies the current position and changes only its city.
		far.setCity("拉萨市");
		MyApplication.setCntPosition(far);
		ShadowToast.reset();
		disobey = reopen(main);
		// Polls for two toasts, one from each list page.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == 2;
			}
		});
		assertEquals("获取数据失败...", ShadowToast.getTextOfLatestToast());
		// The loading dialog is dismissed as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		for (int tab = 1; tab <= 2; tab++) {
			assertTrue(rows((ListView) page(disobey, tab).findViewById(R.id.mListView), 0).call());
		}
	}

	/** a new user at the given place opens the violations screen from the home grid */
	private static Activity openDisobey(double lat, double lon, final String city) throws Exception {
		main = AppRunner.register("d" + System.nanoTime() + "@t.com", "d", "123456");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through the shadowed LocationManager, so the app receives it as a GPS
		// update.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Waits until the app's own position object carries the expected city, not merely any fix.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MyApplication.getCntPosition() != null && city.equals(MyApplication.getCntPosition().getCity());
			}
		});
		return reopen(main);
	}

	private static Activity reopen(Activity main) throws Exception {
		((GridView) main.findViewById(R.id.optionsGV)).performItemClick(null, 3, 3);
		return AppRunner.next(main);
	}

	private static View page(Activity disobey, int tab) {
		ViewPager pager = (ViewPager) disobey.findViewById(R.id.mViewPager);
		// The adapter returns the fragment for the tab. Its view is read directly, without
		// scrolling the pager.
		return ((ViewPagerFragmentAdapter) pager.getAdapter()).getItem(tab).getView();
	}

	private static void pick(View root, int province, int city) {
		((Spinner) root.findViewById(R.id.prosS)).setSelection(province);
		// Idling after the province change lets the city spinner refill before the city is chosen.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) root.findViewById(R.id.cityS)).setSelection(city);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertField(View root, int id, String hint, boolean enabled) {
		TextView field = (TextView) root.findViewById(id);
		assertEquals(hint, field.getHint().toString());
		assertEquals(enabled, field.isEnabled());
	}

	/** types the numbers (into the enabled fields) and presses query; returns the result list */
	private static ListView query(View q, String plate, String frame, String engine, String reg) {
		int[] ids = { R.id.licencePlateET, R.id.vehicleIDET, R.id.modelET, R.id.regET };
		String[] values = { plate, frame, engine, reg };
		for (int i = 0; i < ids.length; i++) {
			// Disabled fields are skipped and keep whatever they held.
			if (q.findViewById(ids[i]).isEnabled()) {
				((TextView) q.findViewById(ids[i])).setText(values[i]);
			}
		}
		q.findViewById(R.id.queryDisobeyBtn).performClick();
		return (ListView) q.findViewById(R.id.mListView);
	}

	/** a list with that many rows (PullableListView's header and footer not counted) */
	private static Callable<Boolean> rows(final ListView list, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null
						&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count;
			}
		};
	}

	/** the texts of the adapter's rows from..to-1 */
	private static String rowTexts(ListView list, int from, int to) {
		String out = "";
		for (int i = from; i < to; i++) {
			// Concatenates AppRunner.texts of each row view built fresh by the adapter.
			out += AppRunner.texts(list.getAdapter().getView(i, null, list));
		}
		return out;
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		};
	}

	/** lets the screen draw a frame (layout after a scroll) */
	private static void frame() {
		// Runs 100 ms of main-looper time, so layout after setSelection takes effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** a finger drags the list down from its top and lets go */
	private static void pull(View list) {
		// All event times are relative to t. The finger goes down at y 10, moves in 100-pixel
		// steps to 1000 over one second, and lifts at 1100 ms, a drag of 990 pixels.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 1000; y += 100) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 1000, 0));
	}
}

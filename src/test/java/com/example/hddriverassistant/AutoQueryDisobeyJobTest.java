/*
 * Drives the automatic violation query through the real screens against the stub server. Each test
 * registers a fresh account, saves cars with AddCarThread, binds them to cities on the screen
 * opened from the main grid, and runs the service's hourly task directly. Results are read back
 * from the list rows, the auto_query_disobey.db rows, the "disobey" broadcasts and the fines
 * notification. The helpers share the static main activity that start sets, so each test calls
 * start first.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.bean.UserCarInfoBean;
import com.example.thread.AddCarThread;
import com.example.thread.GetDisobeyRecordThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Automatic violation query: binding cars to cities, the service's hourly query, the fines screen. */
@RunWith(RobolectricTestRunner.class)
public class AutoQueryDisobeyJobTest {
	private static MainActivity main;

	@Test
	public void boundCarIsQueriedAndItsFinesListed() throws Exception {
		start();
		addCar("鄂A12345", "LSVAB2BC1EA123456", "EA888654321", "");
		Activity set = open();
		pick(set, 2, 0); // 湖北 武汉: last 6 of engine and frame
		assertTrue(set.findViewById(R.id.bindBtn).isEnabled());
		set.findViewById(R.id.bindBtn).performClick();
		assertEquals("鄂A12345-大众-武汉\n", listed(set));
		// The stored numbers are cut to what 武汉 needs: the last 6 of frame LSVAB2BC1EA123456
		// (123456) and of engine EA888654321 (654321), no registration, city id 301.
		assertEquals("鄂A12345|123456|654321||301|武汉\n", bindings());
		// the hourly task, run as its timer would
		int sent = broadcasts().size();
		MyApplication.getmService().getmGetDisobeyRecordTimerTask().run();
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The query ends off the test thread; looping until the fines notification appears is the
		// sign that it is done.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notification(nm) != null;
			}
		});
		assertEquals(sent + 1, broadcasts().size());
		// The "data" extra is 2 here, matching the two records named below.
		assertEquals(2, broadcasts().get(sent).getIntExtra("data", -1));
		Notification n = notification(nm);
		// two records, one of them handled
		assertEquals("你有1个罚单需要处理", shadowOf(n).getContentText().toString());
		// Building FineActivity from the intent saved in the notification's PendingIntent acts as
		// the tap, and the notification must be gone by then.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		Activity fines = Robolectric.buildActivity(FineActivity.class, tap).setup().get();
		assertEquals(null, notification(nm));
		ListView list = (ListView) fines.findViewById(R.id.mListView);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the handled record; texts puts each shown text on its own line.
		assertEquals("已处理\n武汉\n扣分:0\n罚款:150\n2015-03-02 17:10:00\n", AppRunner.texts(list.getAdapter().getView(1, null, list)));
		// Clicking row 0 opens a details dialog, read through its decor view.
		list.performItemClick(null, 0, 0);
		assertEquals("未处理\n武汉\n扣分:3\n罚款:200\n武汉市公安局交通管理局\n解放大道航空路口\n机动车违反禁令标志指示的\n",
				AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void bindButtonFollowsTheNumbersTheCityNeeds() throws Exception {
		start();
		// no car yet: the grid opens nothing and says so
		((GridView) main.findViewById(R.id.optionsGV)).performItemClick(null, 4, 4);
		assertEquals("请先在个人资料中添加车辆...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		addCar("京A00001", "1234", "1234", ""); // short numbers
		addCar("京N66666", "LSVAB2BC1EA123456", "EA888654321", "440100123456");
		addCar("京A00002", "", "12", "");
		Activity set = open();
		assertTrue(set.findViewById(R.id.bindBtn).isEnabled()); // 北京 needs the full engine number only
		String[][] cities = { // province, city, what the short car lacks
				{ "1", "0", "车架号后 6 位或以上" }, { "2", "0", "发动机号后 6 位或以上" }, { "1", "2", "完整车架号" },
				{ "2", "1", "完整证书编号" }, { "2", "2", "证书编号后 6 位或以上" }, { "0", "0", "完整发动机号" } };
		for (String[] c : cities) {
			// Only the last case, 北京, switches to the third car added, 京A00002, whose engine
			// number 12 is short; the other cases use the car selected when the screen opened.
			if (c[0].equals("0")) {
				((Spinner) set.findViewById(R.id.carsS)).setSelection(2);
			}
			pick(set, Integer.valueOf(c[0]), Integer.valueOf(c[1]));
			// The assertion message names the failing case, and the toast must name the same
			// missing number.
			assertFalse(c[2], set.findViewById(R.id.bindBtn).isEnabled());
			assertEquals("请修改该车信息(" + c[2] + ")", ShadowToast.getTextOfLatestToast());
		}
		// the full car: -1 keeps the whole number, 0 none, N the last N
		((Spinner) set.findViewById(R.id.carsS)).setSelection(1);
		int[][] binds = { { 2, 1 }, { 2, 2 }, { 1, 2 }, { 0, 0 } }; // 宜昌 襄阳 东莞 北京
		for (int[] b : binds) {
			pick(set, b[0], b[1]);
			assertTrue(set.findViewById(R.id.bindBtn).isEnabled());
			set.findViewById(R.id.bindBtn).performClick();
		}
		// another car, lacking what the chosen city needs: no binding
		((Spinner) set.findViewById(R.id.carsS)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(set.findViewById(R.id.bindBtn).isEnabled());
		// Each city keeps a different cut: 宜昌 only the full registration, 襄阳 frame 3456 and
		// registration 123456, 东莞 the full frame and engine 4321, 北京 the full engine.
		assertEquals("京N66666|||440100123456|302|宜昌\n京N66666|3456||123456|303|襄阳\n"
				+ "京N66666|LSVAB2BC1EA123456|4321||203|东莞\n京N66666||EA888654321||101|北京\n", bindings());
		// long press, confirm: 宜昌 goes from the list and the database
		ListView list = (ListView) set.findViewById(R.id.mListView);
		// The long-click listener is called directly for row 0, the first binding, 宜昌.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否需要该条绑定信息?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(bindings().contains("宜昌"));
		// kept: the screen opened again lists them
		assertEquals("京N66666-大众-襄阳\n京N66666-大众-东莞\n京N66666-大众-北京\n",
				listed(open()));
		// the hourly query: 北京 has one record (2001), 襄阳 and 东莞 are unknown to the service (5002)
		int sent = broadcasts().size();
		MyApplication.getmService().getmGetDisobeyRecordTimerTask().run();
		// Waits until no GetDisobeyRecordThread is alive and the main looper has handled their
		// answers.
		AppRunner.ended(GetDisobeyRecordThread.class);
		assertEquals(sent + 1, broadcasts().size());
		assertEquals(1, broadcasts().get(sent).getIntExtra("data", -1));
	}

	private static void start() throws Exception {
		// nanoTime makes each mail new, so registration never meets an address already used.
		main = AppRunner.register("a" + System.nanoTime() + "@t.com", "a", "123456");
	}

	/** a car saved with AddCarThread and added to the user's cars, as CarInfoActivity and UserInfoActivity do */
	private static void addCar(String plate, String frame, String engine, String reg) throws Exception {
		UserCarInfoBean car = new UserCarInfoBean();
		// Every public String field is set to "" first, so fields this test leaves alone are empty
		// rather than null.
		for (Field f : UserCarInfoBean.class.getFields()) {
			if (f.getType() == String.class) {
				f.set(car, "");
			}
		}
		car.cid = "-1";
		car.uid = MyApplication.getCurrentUser().uid;
		car.nickName = plate;
		car.brandName = "大众";
		car.licencePlate = plate;
		car.VehicleID = frame;
		car.motorNum = engine;
		car.regNum = reg;
		final Object[] added = new Object[1];
		// The handler is created on the test thread, so the looper idling in waitFor delivers the
		// saved car in msg.obj.
		new AddCarThread(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				added[0] = msg.obj;
			}
		}, 8, 9, car).start();
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return added[0] != null;
			}
		});
		// The car returned in msg.obj, not the local bean, is appended to the current user's cars.
		MyApplication.getCurrentUser().cars.add((UserCarInfoBean) added[0]);
	}

	/**
	 * Position 4 of the main grid opens the binding screen once the user has a car; next waits for
	 * that start and builds the activity.
	 */
	private static Activity open() throws Exception {
		((GridView) main.findViewById(R.id.optionsGV)).performItemClick(null, 4, 4);
		return AppRunner.next(main);
	}

	private static void pick(Activity set, int province, int city) {
		((Spinner) set.findViewById(R.id.prosS)).setSelection(province);
		// Idling after the province lets its listener refill the city spinner before a city index
		// is chosen.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) set.findViewById(R.id.cityS)).setSelection(city);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String listed(Activity set) {
		ListView list = (ListView) set.findViewById(R.id.mListView);
		String out = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out += AppRunner.texts(list.getAdapter().getView(i, null, list));
		}
		return out;
	}

	/** the user's rows of auto_query_disobey.db: plate|frame|engine|registration|city id|city */
	private static String bindings() {
		// Columns 3 to 8 are read in that order, and rows come ordered by id.
		Cursor c = MyApplication.getmAssetsDatabaseManager().getDatabase("auto_query_disobey.db")
				.rawQuery("select * from data where uid = " + MyApplication.getCurrentUser().uid + " order by id;", null);
		String out = "";
		while (c.moveToNext()) {
			out += c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getString(6) + "|"
					+ c.getString(7) + "|" + c.getString(8) + "\n";
		}
		c.close();
		return out;
	}

	private static List<Intent> broadcasts() {
		List<Intent> all = new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		// Walking backwards lets remove(i) drop entries without skipping the next one.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (!"disobey".equals(all.get(i).getAction())) {
				all.remove(i);
			}
		}
		return all;
	}

	/** the fines notification */
	private static Notification notification(NotificationManager nm) {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Matched by the ending of its content text; null when there is none, which the first
			// test uses both to wait for it and to check that it was cleared.
			if (shadowOf(n).getContentText().toString().endsWith("个罚单需要处理")) {
				return n;
			}
		}
		return null;
	}
}

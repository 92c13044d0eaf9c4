/*
 * Runs the app's oil features under Robolectric: oil cards, card recharge and its history, gas
 * stations found from a simulated GPS fix, and fuel QR codes. Each test registers a fresh account
 * through AppRunner and opens screens from the home grid. It then types into fields, clicks, and
 * checks the toasts, list rows, dialogs and started intents that follow. Started activities are
 * never launched by Robolectric, so each test reads the next intent from a shadow and builds the
 * activity itself. The shared helpers poll with AppRunner.waitFor, because much of the app's work
 * finishes only after the click returns.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.bean.UserBean;
import com.example.bean.UserCarInfoBean;
import com.example.thread.GetGasStationThread;
import com.example.util.NetWorkUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.example.hddriverassistant.AppRunner.next;
import static com.example.hddriverassistant.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Oil cards, recharge and its history, gas stations and fuel QR codes. */
@RunWith(RobolectricTestRunner.class)
public class OilJobTest {

	@Test
	public void oilCardsListAddDeleteAndFollowInTheRechargeSpinner() throws Exception {
		MainActivity main = AppRunner.register(mail(), "card", "pass123");
		// Grid position 5 opens the recharge screen, so the cast to GasActivity holds only while
		// the grid keeps that order.
		GasActivity gas = (GasActivity) option(main, 5);
		gas.findViewById(R.id.myOilCardBtn).performClick();
		// The card list is started for a result; the test keeps the intent so it can build the
		// screen and later hand the result back with the same request.
		Intent toCards = shadowOf(gas).getNextStartedActivityForResult().intent;
		MyOilCardActivity cards = Robolectric.buildActivity(MyOilCardActivity.class, toCards).setup().get();
		ListView list = cards.findViewById(R.id.mListView);
		// The empty-list tip is checked only after the loading dialog has closed, because the list
		// is filled when the server answers.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, cards.findViewById(R.id.tipTV).getVisibility());

		View add = cards.findViewById(R.id.addOilCardBtn);
		assertEquals("请填写完整信息...", toast(add::performClick));
		type(cards, R.id.numberET, "1000111");
		type(cards, R.id.phoneET, "13900000001");
		assertEquals("添加加油卡成功!", toast(add::performClick));
		type(cards, R.id.numberET, "1000222");
		type(cards, R.id.phoneET, "13900000002");
		assertEquals("添加加油卡成功!", toast(add::performClick));
		assertEquals(View.GONE, cards.findViewById(R.id.tipTV).getVisibility());
		// rows() uses each adapter item's String.valueOf, so this checks the card item's text
		// form, number line first and phone line second.
		assertEquals(Arrays.asList("加油卡号:1000111\n电话号码:13900000001", "加油卡号:1000222\n电话号码:13900000002"), rows(list));

		// The long-click listener is called directly for position 0, the first card added, so the
		// remaining row must be the second card.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("删除加油卡成功!", toast(() -> confirm("是否删除该加油卡?")));
		assertEquals(Arrays.asList("加油卡号:1000222\n电话号码:13900000002"), rows(list));

		// back on the recharge screen: the spinner takes the list, the selected card fills the fields
		topbar(cards, false);
		assertTrue(cards.isFinishing());
		// The result is delivered to the recharge screen by hand, as the framework would on
		// return, so the spinner is refilled from the card list's result.
		shadowOf(gas).receiveResult(toCards, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
		Spinner spinner = gas.findViewById(R.id.oilCardS);
		assertEquals(1, spinner.getCount());
		// The fields are polled because they are filled when the spinner's selection is handled,
		// not during receiveResult.
		waitFor(() -> text(gas, R.id.numberET).equals("1000222"));
		assertEquals("13900000002", text(gas, R.id.phoneET));

		// a new recharge screen loads the remaining card from the server
		GasActivity again = (GasActivity) option(main, 5);
		// A new recharge screen knows nothing of the earlier result, so finding the card here
		// shows that the deletion reached the server.
		waitFor(() -> text(again, R.id.numberET).equals("1000222"));
		assertEquals("1000222", ((Spinner) again.findViewById(R.id.oilCardS)).getSelectedItem());
		assertEquals("13900000002", text(again, R.id.phoneET));
	}

	@Test
	public void cardAddedAfterTheListFailedToLoad() throws Exception {
		GasActivity gas = (GasActivity) option(AppRunner.register(mail(), "late", "pass123"), 5);
		gas.findViewById(R.id.myOilCardBtn).performClick();
		Intent toCards = shadowOf(gas).getNextStartedActivityForResult().intent;
		// A one-slot array lets the lambda below store the activity it builds, since a lambda can
		// only capture effectively final locals.
		MyOilCardActivity[] cards = new MyOilCardActivity[1];
		// offline points the HTTP proxy at a closed port for the length of the action, so the card
		// list's first load fails while the screen is built.
		SocialJobTest.offline(() -> {
			assertEquals("获取加油卡失败...", toast(() -> cards[0] = Robolectric.buildActivity(MyOilCardActivity.class, toCards).setup().get()));
			return null;
		});
		// Adding works after the failed load, and the list then holds only the new card.
		type(cards[0], R.id.numberET, "1000444");
		type(cards[0], R.id.phoneET, "13900000004");
		assertEquals("添加加油卡成功!", toast(cards[0].findViewById(R.id.addOilCardBtn)::performClick));
		assertEquals(Arrays.asList("加油卡号:1000444\n电话号码:13900000004"), rows(cards[0].findViewById(R.id.mListView)));
	}

	@Test
	public void rechargeRefusedUnpaidThenPaidWithItsHistory() throws Exception {
		MainActivity main = AppRunner.register(mail(), "charge", "pass123");
		GasActivity gas = (GasActivity) option(main, 5);
		View charge = gas.findViewById(R.id.chargeOilCardBtn);
		// With no fields filled, the click stops at the input check; it stops there again below
		// while the phone is still empty.
		assertEquals("请按照要求输入完整...", toast(charge::performClick));
		type(gas, R.id.countET, "2");
		type(gas, R.id.numberET, "1000333");
		assertEquals("请按照要求输入完整...", toast(charge::performClick));
		type(gas, R.id.phoneET, "13900000003");
		gas.findViewById(R.id.oilType2RB).performClick();
		// Every field is now filled, so the click reaches the server, which refuses the unpaid
		// order.
		assertEquals("充值失败:账户余额不足", toast(charge::performClick));

		// the unpaid order left no history
		assertEquals("返回\n油卡充值\n充值记录\n", AppRunner.texts(gas.findViewById(R.id.mTopbar)));
		// The right button of the top bar opens the history screen.
		topbar(gas, true);
		OilHistoryActivity empty = (OilHistoryActivity) next(gas);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tipTV).getVisibility());
		assertEquals(0, rows(empty.findViewById(R.id.mListView)).size());

		String info;
		// Both server flags are reset in the finally block, so a failed wait cannot leave the
		// server paying for the tests that follow.
		AppRunner.server().rechargePaid = true;
		AppRunner.server().rechargePending = true;
		try {
			charge.performClick();
			// dialogText returns an empty string while no dialog shows, so this keeps polling
			// until the order dialog is up.
			waitFor(() -> dialogText().contains("订单号"));
			info = dialogText();
		} finally {
			AppRunner.server().rechargePaid = false;
			AppRunner.server().rechargePending = false;
		}
		assertTrue(info, info.startsWith("充值数量:2\n进货价格:197.00\n充值名称:中石化100元加油卡\n"));
		assertTrue(info, info.contains("加油卡卡号:1000333\n充值状态:充值中\n订单号:"));
		// Dismissing the order dialog is what starts the history sync whose toast is awaited here.
		assertEquals("同步历史成功!", toast(() -> ShadowDialog.getLatestDialog().dismiss()));

		topbar(gas, true);
		OilHistoryActivity history = (OilHistoryActivity) next(gas);
		ListView list = history.findViewById(R.id.mListView);
		waitFor(() -> rows(list).size() == 1);
		// The order number is taken from the dialog's fourth line, after its first colon; the
		// history row must show the same number.
		String sporder = info.split("\n")[3].split(":")[1];
		assertEquals("扣除金额:197.00\n聚合单号:" + sporder + "\n单号状态:充值中", rows(list).get(0));
		assertEquals(View.GONE, history.findViewById(R.id.tipTV).getVisibility());

		// Deleting the only record empties the list and brings the tip back.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("删除记录成功!", toast(() -> confirm("是否删除该充值记录?")));
		assertEquals(0, rows(list).size());
		assertEquals(View.VISIBLE, history.findViewById(R.id.tipTV).getVisibility());
	}

	@Test
	public void gasStationsOfACityInTheBundledDatabase() throws Exception {
		MainActivity main = AppRunner.register(mail(), "station", "pass123");
		// The fix is near the point of the first city, and the list must end with exactly two
		// stations.
		ListView stations = locate(main, 30.59, 114.30, "武汉", 2);
		// the bundled database holds two of the price service's five stations of the city
		assertEquals("中石化青年路加油站", names(stations).get(0));
		assertEquals("中石油珞喻路加油站", names(stations).get(1));
		// a user without a car is sent to add one first
		stations.performItemClick(null, 1, 1);
		assertEquals("请先在个人资料中添加车辆...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// An empty car bean is enough to pass the car check, because it is added straight to the
		// current user's list.
		MyApplication.getCurrentUser().cars.add(new UserCarInfoBean());
		stations.performItemClick(null, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GenOilCodeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("中石油珞喻路加油站", intent.getStringExtra("station"));
		// The fuel types are compared as sets, so their order in the extra does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("92#", "95#")), new HashSet<String>(intent.getStringArrayListExtra("types")));
	}

	@Test
	public void gasStationsPagedFromThePriceServiceAndStoredForNextTime() throws Exception {
		MainActivity main = AppRunner.register(mail(), "paging", "pass123");
		MyApplication.getCurrentUser().cars.add(new UserCarInfoBean());
		// each test's app data starts from the bundled database
		assertEquals(Arrays.asList("武汉"), cities());
		// This count is taken before any station load, so one new toast can be awaited later.
		int toasts = ShadowToast.shownToastCount();
		// not in the database: three pages (3 + 1 stations, then 203 ends the paging)
		ListView stations = locate(main, 39.90, 116.40, "北京", 4);
		assertEquals(Arrays.asList("中石化西直门加油站", "中石油三元桥加油站", "中石化丰台路加油站", "中石油回龙观加油站"), names(stations));
		// a city the price service doesn't know: its first page answers 203, nothing is listed
		locate(main, 31.23, 121.47, "上海", 0);
		// The wait is for exactly one toast more than the count taken before, namely the failure
		// toast of this city.
		AppRunner.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
		assertEquals("获取加油站信息失败...", ShadowToast.getTextOfLatestToast());

		// back in Beijing: now from the database, each station with its fuel types
		assertEquals(Arrays.asList("武汉", "北京"), cities());
		locate(main, 39.90, 116.40, "北京", 4);
		// Clicking each of the four stored stations must start an intent that lists 92# among its
		// types.
		for (int i = 0; i < 4; i++) {
			stations.performItemClick(null, i, i);
			assertTrue(shadowOf(main).getNextStartedActivity().getStringArrayListExtra("types").contains("92#"));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fuelQrCodeMadeSavedListedShownAndDeleted() throws Exception {
		String mail = mail();
		AppRunner.register(mail, "code", "pass123");
		// the user's car, on the server before the log-in that brings it
		UserBean user = MyApplication.getCurrentUser();
		// The car is added over HTTP with the user's uid and URL-encoded password, so it is only
		// on the server; the log-in below loads it into the app.
		NetWorkUtils.sendHTTPRequestSimple("http://203.0.113.10:8081/assistant/add_custom_car.php?uid=" + user.uid
				+ "&password=" + URLEncoder.encode(user.password, "UTF-8") + "&car_name=" + URLEncoder.encode("大众朗逸", "UTF-8")
				+ "&licencePlate=" + URLEncoder.encode("鄂A12345", "UTF-8"));
		MainActivity main = AppRunner.login(mail, "pass123");
		ListView stations = locate(main, 30.59, 114.30, "武汉", 2);
		stations.performItemClick(null, 0, 0);
		GenOilCodeActivity gen = (GenOilCodeActivity) next(main);
		assertEquals("中石化青年路加油站", text(gen, R.id.stationTV));
		assertEquals("大众朗逸\n鄂A12345", ((Spinner) gen.findViewById(R.id.mCardSpinner)).getSelectedItem());
		Spinner types = gen.findViewById(R.id.mOilTypeSpinner);
		// The last fuel type is chosen, and its text is kept for the expected QR content.
		types.setSelection(types.getCount() - 1);
		String type = (String) types.getItemAtPosition(types.getCount() - 1);

		View genBtn = gen.findViewById(R.id.genOilCodeBtn);
		type(gen, R.id.nameET, "张三");
		// A name without a fuel amount fails, and below an amount without a name fails too; both
		// are needed to generate.
		assertEquals("生成二维码失败,请填写完整....", toast(genBtn::performClick));
		type(gen, R.id.nameET, "");
		type(gen, R.id.oilET, "30");
		assertEquals("生成二维码失败,请填写完整....", toast(genBtn::performClick));
		File dir = new File(MyApplication.getmOilCodeDir());
		// Neither failed attempt may leave a file in the code directory.
		assertEquals(0, dir.list().length);
		type(gen, R.id.nameET, "张三");
		genBtn.performClick();

		String time = text(gen, R.id.timeTV);
		String[] files = dir.list();
		assertEquals(1, files.length);
		// The saved file is named by its epoch milliseconds plus .jpg, so formatting that number
		// must give the time shown on screen.
		assertEquals(time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(files[0].replace(".jpg", ""))));
		assertTrue(new File(dir, files[0]).length() > 0);
		// The decoded QR text must list name, plate, station, type, amount and time in this order.
		assertEquals("姓名:张三\n车牌:鄂A12345\n加油站:中石化青年路加油站\n类型:" + type + "\n加油数:30升\n时间:" + time,
				decode(((BitmapDrawable) ((ImageView) gen.findViewById(R.id.codeIV)).getDrawable()).getBitmap()));

		// the saved codes, listed by their time
		assertEquals("返回\n加油二维码\n我的二维码\n", AppRunner.texts(gen.findViewById(R.id.mTopbar)));
		topbar(gen, true);
		MyOilCodeActivity codes = (MyOilCodeActivity) next(gen);
		ListView list = codes.findViewById(R.id.mListView);
		assertEquals(Arrays.asList(time), rows(list));
		list.performItemClick(null, 0, 0);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// The viewer dialog's content holds the image as its first child; comparing widths shows
		// it shows the generated code.
		Bitmap saved = ((BitmapDrawable) ((ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(((BitmapDrawable) ((ImageView) gen.findViewById(R.id.codeIV)).getDrawable()).getBitmap().getWidth(), saved.getWidth());
		shown.dismiss();

		// a finger's long press asks to delete; its release opens no viewer
		View first = list.getChildAt(0);
		// A real press is sent: down, one second of looper time (longer than the long-press
		// timeout), then up at the same point.
		long t = SystemClock.uptimeMillis();
		float y = first.getTop() + first.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The long press must have raised the delete prompt, and the earlier viewer must still be
		// closed.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(shown.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The delete is confirmed through the listener directly, and it removes both the file and
		// the row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm("是否需要删除该二维码?");
		assertEquals(0, dir.list().length);
		assertEquals(0, rows(list).size());
		assertEquals(View.VISIBLE, codes.findViewById(R.id.tipTV).getVisibility());
	}

	// ---- helpers

	private static String mail() {
		// nanoTime makes each test's mail distinct, so the registrations never collide on the
		// server.
		return "oil" + System.nanoTime() + "@t.com";
	}

	/** opens an entry of the home screen's grid */
	private static Activity option(MainActivity main, int position) throws Exception {
		((GridView) main.findViewById(R.id.optionsGV)).performItemClick(null, position, position);
		// The home screen starts the entry's activity, and AppRunner.next builds that activity
		// from the started intent.
		return next(main);
	}

	/** a fix near the point (the device's part); waits for the city's stations to be loaded */
	private static ListView locate(MainActivity main, double lat, double lon, String city, int count) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		fix.setAccuracy(10);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// the client asks for a fix a second at most
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The elapsed time is set after the idle, so the fix is current by the advanced clock.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		ListView stations = main.findViewById(R.id.stationsLV);
		// The position text alone is not enough; the wait also needs every GetGasStationThread to
		// have ended, so no load is still running.
		waitFor(() -> text(main, R.id.positionTV).startsWith(city)
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof GetGasStationThread));
		// The count is checked last, after loading has ended, so a partial page cannot satisfy it.
		waitFor(() -> stations.getAdapter().getCount() == count);
		return stations;
	}

	private static List<String> names(ListView stations) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < stations.getAdapter().getCount(); i++) {
			// The adapter items are cast to GasStationBean to read their names.
			names.add(((com.example.bean.GasStationBean) stations.getAdapter().getItem(i)).name);
		}
		return names;
	}

	/** the cities in the app's copy of oilstation.db */
	private static List<String> cities() {
		// The query runs on the database opened through the app's own manager, so it reads the
		// app's copy that the tests change.
		Cursor c = MyApplication.getmAssetsDatabaseManager().getDatabase("oilstation.db").rawQuery("select name from city", null);
		List<String> cities = new ArrayList<String>();
		while (c.moveToNext()) {
			cities.add(c.getString(0));
		}
		c.close();
		return cities;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// String.valueOf turns a null item into the text "null" instead of throwing.
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** the Topbar's left ("返回") or right button */
	private static void topbar(Activity activity, boolean right) {
		ViewGroup bar = activity.findViewById(R.id.mTopbar);
		// The right button is the bar's last child and the left button is its first.
		bar.getChildAt(right ? bar.getChildCount() - 1 : 0).performClick();
	}

	/** runs the action and waits for the toast that follows */
	private static String toast(Runnable action) throws Exception {
		// The count is taken before the action, so an earlier toast with the same text cannot end
		// the wait.
		int before = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void confirm(String question) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		// Clicking the positive button and then idling the main looper lets the deletion and its
		// toast run before the caller checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The decor view's texts are joined by AppRunner.texts.
		return dialog.isShowing() ? AppRunner.texts(dialog.getWindow().getDecorView()) : "";
	}

	private static String decode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// the code's background is transparent
			pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i];
		}
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// HybridBinarizer turns the luminance into black and white for QRCodeReader, which returns
		// the encoded text.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}

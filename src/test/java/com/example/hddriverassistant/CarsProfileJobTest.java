/*
 * Drives a freshly registered user through the profile page, the car page and their dialogs under
 * Robolectric, then checks both the views and the stub server's JSON, read back with direct HTTP
 * calls. Each test registers with newUser, opens its own page with ownPage and reaches child
 * screens through AppRunner.next. A child's result is not handed back by itself: back passes it to
 * the page before rows reads the car list. Setup calls such as addCar and setPrivate take uid and
 * password from MyApplication's current user, so they only work after a registration or login.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.bean.UserBean;
import com.example.bean.UserCarInfoBean;

import com.example.util.NetWorkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.example.hddriverassistant.AppRunner.next;
import static com.example.hddriverassistant.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarsProfileJobTest {

	/**
	 * Catalogue path: the add-car dialog's first item leads through the brand, series and model
	 * dialogs. The unsaved car carries cid "-1" and a name already filled in from the chosen
	 * model. After the save, the expected row joins the nickname, two spaces, the brand, one space
	 * and the model name, and the server's copy holds the catalogue's car_id and drive type.
	 */
	@Test
	public void addCarFromTheCatalogue() throws Exception {
		UserInfoActivity page = ownPage(newUser());
		page.findViewById(R.id.addCarBtn).performClick();
		pick("添加车辆", 0);
		pick("选择品牌", 0);
		pick("选择车系", 0);
		pick("选择车型", 1);
		Activity car = next(page);
		assertEquals("-1", ((UserCarInfoBean) car.getIntent().getSerializableExtra("carInfo")).cid);
		assertEquals("2015款 1.4TSI DSG舒适版", text(car, R.id.carNameET));
		setText(car, R.id.nickNameET, "小白");
		save(car, "添加车辆成功!");
		back(page, car);
		assertEquals("小白  大众 2015款 1.4TSI DSG舒适版", rows(page));
		JSONObject saved = serverCars().getJSONObject(0);
		assertEquals("小白", saved.getString("nickName"));
		assertEquals("1002", saved.getString("car_id"));
		assertEquals("前置前驱", saved.getString("drivingMethod"));
	}

	/**
	 * The add-car dialog's second item opens an empty car page for a custom car.
	 */
	@Test
	public void customCarNeedsTheRequiredFields() throws Exception {
		UserInfoActivity page = ownPage(newUser());
		page.findViewById(R.id.addCarBtn).performClick();
		pick("添加车辆", 1);
		Activity car = next(page);
		// each save is refused until the next required field is filled; "-" counts as blank
		int[] ids = { R.id.nickNameET, R.id.runDistanceET, R.id.cntFuelET, R.id.mailVolumeET, R.id.mailVolumeET,
				R.id.ministryOfIntegratedFuelConsumptionET, R.id.ministryOfIntegratedFuelConsumptionET };
		// The values pair with ids by index. Mail volume and the consumption field each get two
		// rounds, first "-" and then a number, so seven rounds cover five required fields. The car
		// name is not required and is set after the loop.
		String[] values = { "小蓝", "1200", "20.5", "-", "50", "-", "7.5" };
		for (int i = 0; i < ids.length; i++) {
			// Top-bar child 2 is the save button.
			topbarButton(car, 2).performClick();
			assertEquals("名字,行驶距离,当前油量,油箱容积,工信部综合油耗为必填项目!", ShadowToast.getTextOfLatestToast());
			setText(car, ids[i], values[i]);
		}
		setText(car, R.id.carNameET, "自己的车");
		save(car, "添加车辆成功!");
		back(page, car);
		// With no brand, the row keeps both separators around the empty brand, which gives three
		// spaces between the nickname and the car name.
		assertEquals("小蓝   自己的车", rows(page));
		JSONObject saved = serverCars().getJSONObject(0);
		assertEquals("20.5", saved.getString("cntFuel"));
		assertEquals("1200", saved.getString("runDistance"));
		// A car without a catalogue brand is stored with brand_id "-1".
		assertEquals("-1", saved.getString("brand_id"));
	}

	@Test
	public void editCarWithDatePlatePrefixAndCalculator() throws Exception {
		MainActivity main = newUser();
		addCar("nickName=甲&cntFuel=35.7&runDistance=100&mailVolume=50&ministryOfIntegratedFuelConsumption=7");
		UserInfoActivity page = ownPage(main);
		Activity car = openCar(page, 0);
		// The stored 35.7 shows only its integer part, "35". The server keeps 35.7 as long as the
		// field is not retyped, as the checks further down confirm.
		assertEquals("35", text(car, R.id.cntFuelET));
		car.findViewById(R.id.buyDateV).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is May, and the field shows "2020-5-6"
		// without zero padding.
		date.updateDate(2020, 4, 6);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work so the date text is set before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2020-5-6", text(car, R.id.buyDateV));
		select(car, R.id.prosS, 2);
		select(car, R.id.cityS, 2);
		// Clicking the prefix label copies the prefix built from province 2 and city 2 into the
		// plate field.
		car.findViewById(R.id.prefixTV).performClick();
		assertEquals("鄂F", text(car, R.id.licencePlateET));
		// 45 litres over 600 km gives 45 / 600 × 100 = 7.5 per 100 km for the consumption field,
		// and 45 goes into the mail-volume field. Both are checked on the server below.
		calculate(car, "45", "600");
		setText(car, R.id.nickNameET, "乙");
		save(car, "资料更新成功!");
		// The test expects result code 102 after an existing car is updated. A deletion gives 101
		// instead.
		assertEquals(102, shadowOf(car).getResultCode());
		back(page, car);
		// The row of a car with neither brand nor name.
		assertEquals("乙   ", rows(page));
		JSONObject saved = serverCars().getJSONObject(0);
		assertEquals("35.7", saved.getString("cntFuel"));
		assertEquals("2020-5-6", saved.getString("buyDate"));
		assertEquals("鄂F", saved.getString("licencePlate"));
		assertEquals("45", saved.getString("mailVolume"));
		assertEquals("7.5", saved.getString("ministryOfIntegratedFuelConsumption"));
		// A second save with the fuel field untouched still leaves 35.7, so the shortened "35" on
		// screen is not written back.
		save(car, "资料更新成功!");
		assertEquals("35.7", serverCars().getJSONObject(0).getString("cntFuel"));
		// a typed current fuel replaces the stored one
		setText(car, R.id.cntFuelET, "20");
		save(car, "资料更新成功!");
		// the service's car-data timer sends the page's cars too: wait until they agree
		back(page, car);
		// Polls instead of asserting once, because the timer and the page both write this car.
		AppRunner.waitFor(() -> "20".equals(serverCars().getJSONObject(0).getString("cntFuel")));
	}

	@Test
	public void calculatorAndPlatePrefixRules() throws Exception {
		MainActivity main = newUser();
		addCar("nickName=甲&cntFuel=1&runDistance=1&mailVolume=50&ministryOfIntegratedFuelConsumption=7");
		Activity car = openCar(ownPage(main), 0);
		// the first province and its first city at start, then the first city of each chosen province
		assertEquals("京", text(car, R.id.prefixTV));
		// Choosing province 1 selects its first city, and the prefix becomes that city's letter.
		select(car, R.id.prosS, 1);
		assertEquals("粤A", text(car, R.id.prefixTV));
		// City 1 of the same province gives the next prefix, "粤B".
		select(car, R.id.cityS, 1);
		assertEquals("粤B", text(car, R.id.prefixTV));
		car.findViewById(R.id.countDialogBtn).performClick();
		AlertDialog count = ShadowAlertDialog.getLatestAlertDialog();
		// Three incomplete inputs: both fields blank, km blank, fuel blank. Each one shows the
		// fill-in toast and keeps the dialog open.
		for (String[] in : new String[][] { { "", "" }, { "40", "" }, { "", "500" } }) {
			((TextView) count.findViewById(R.id.mailET)).setText(in[0]);
			((TextView) count.findViewById(R.id.kmET)).setText(in[1]);
			count.findViewById(R.id.begin2CountBtn).performClick();
			assertEquals("请填写完成...", ShadowToast.getTextOfLatestToast());
			assertTrue(count.isShowing());
		}
		// The car's own mail volume stays 50 until a calculation succeeds.
		assertEquals("50", text(car, R.id.mailVolumeET));
		// 40 litres over 500 km gives 40 / 500 × 100 = 8.0, which is written with one decimal.
		calculate(car, "40", "500");
		assertEquals("40", text(car, R.id.mailVolumeET));
		assertEquals("8.0", text(car, R.id.ministryOfIntegratedFuelConsumptionET));
		// 33 / 600 × 100 = 5.5.
		calculate(car, "33", "600");
		assertEquals("5.5", text(car, R.id.ministryOfIntegratedFuelConsumptionET));
		// a lone decimal point is no number: refused like a blank
		((TextView) count.findViewById(R.id.mailET)).setText(".");
		car.findViewById(R.id.countDialogBtn).performClick();
		count.findViewById(R.id.begin2CountBtn).performClick();
		assertEquals("请填写完成...", ShadowToast.getTextOfLatestToast());
		// The refused calculation leaves the previous result, 5.5, in place.
		assertEquals("5.5", text(car, R.id.ministryOfIntegratedFuelConsumptionET));
	}

	/**
	 * Deleting the second of two cars removes it from the server, sets result 101 and finishes the
	 * car page. Deleting the only remaining car is refused with a toast, and the page stays open.
	 */
	@Test
	public void deleteCarButKeepTheLast() throws Exception {
		MainActivity main = newUser();
		addCar("nickName=甲&cntFuel=1&runDistance=1&mailVolume=50&ministryOfIntegratedFuelConsumption=7");
		addCar("nickName=乙&cntFuel=1&runDistance=1&mailVolume=50&ministryOfIntegratedFuelConsumption=7");
		UserInfoActivity page = ownPage(main);
		Activity car = openCar(page, 1);
		car.findViewById(R.id.delCarBtn).performClick();
		// The deletion toast appears asynchronously, so the test polls for it.
		waitFor(() -> "删除成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(101, shadowOf(car).getResultCode());
		assertTrue(car.isFinishing());
		back(page, car);
		assertEquals("甲   ", rows(page));
		assertEquals(1, serverCars().length());
		car = openCar(page, 0);
		car.findViewById(R.id.delCarBtn).performClick();
		assertEquals("至少保留一辆车", ShadowToast.getTextOfLatestToast());
		assertFalse(car.isFinishing());
		assertEquals(1, serverCars().length());
	}

	/**
	 * A long press on the code writes carInfo_<cid>.png to external storage.
	 */
	@Test
	public void qrCodeOfASavedCarIsSavedByLongPress() throws Exception {
		MainActivity main = newUser();
		String cid = addCar("nickName=甲&cntFuel=1&runDistance=1&mailVolume=50&ministryOfIntegratedFuelConsumption=7");
		Activity car = openCar(ownPage(main), 0);
		ImageView qr = (ImageView) car.findViewById(R.id.QRCodeIV);
		assertEquals(View.VISIBLE, qr.getVisibility());
		File png = new File(Environment.getExternalStorageDirectory(), "carInfo_" + cid + ".png");
		// The old file is deleted first, so the length check proves that this press wrote it.
		png.delete();
		qr.performLongClick();
		assertEquals("二维码已保存", ShadowToast.getTextOfLatestToast());
		assertTrue(png.length() > 0);
		// a catalogue car not saved yet has no code
		UserInfoActivity page = ownPage(main);
		page.findViewById(R.id.addCarBtn).performClick();
		pick("添加车辆", 0);
		pick("选择品牌", 0);
		pick("选择车系", 0);
		pick("选择车型", 0);
		assertEquals(View.GONE, next(page).findViewById(R.id.QRCodeIV).getVisibility());
	}

	/**
	 * A second account adds a car with a plate and hides its private data. A new user then finds
	 * that account through the home grid's second option and a search by mail.
	 */
	@Test
	public void othersCarIsReadOnlyWithPrivateFieldsOnlyWhenShown() throws Exception {
		String otherMail = "o" + System.nanoTime() + "@t.com";
		AppRunner.register(otherMail, "别人", "123456");
		UserBean other = MyApplication.getCurrentUser();
		addCar("nickName=他的车&cntFuel=30&runDistance=900&licencePlate=鄂A12345&mailVolume=50&ministryOfIntegratedFuelConsumption=7");
		setPrivate(other, "0");
		MainActivity main = newUser();
		GridView options = (GridView) main.findViewById(R.id.optionsGV);
		options.performItemClick(null, 1, 1);
		Activity social = next(main);
		setText(social, R.id.searchUserED, otherMail);
		social.findViewById(R.id.searchUserBtn).performClick();
		final Activity results = next(social);
		final ListView users = (ListView) results.findViewById(R.id.searchUsersLV);
		// The result list fills asynchronously. Exactly one row is expected, because the nanoTime
		// suffix makes the mail unique.
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
		users.performItemClick(null, 0, 0);
		Activity car = openCar(next(results), 0);
		assertEquals("他的车", text(car, R.id.nickNameET));
		assertFalse(car.findViewById(R.id.nickNameET).isEnabled());
		// On another user's car the save button is invisible, delete and the licence area are
		// gone, and the plate and fuel fields stay empty.
		assertEquals(View.INVISIBLE, topbarButton(car, 2).getVisibility());
		assertEquals(View.GONE, car.findViewById(R.id.delCarBtn).getVisibility());
		assertEquals(View.GONE, car.findViewById(R.id.licenseLayout).getVisibility());
		assertEquals("", text(car, R.id.licencePlateET));
		assertEquals("", text(car, R.id.cntFuelET));
		// once the other user shows his private data, his refreshed page shows them
		setPrivate(other, "1");
		// Clicking the result again opens a new page for the same user, which reads the changed
		// flag.
		users.performItemClick(null, 0, 0);
		final Activity page = next(results);
		// "手机:" in the info text shows that the private part has loaded.
		waitFor(() -> text(page, R.id.infoTV).contains("手机:"));
		car = openCar(page, 0);
		assertEquals("鄂A12345", text(car, R.id.licencePlateET));
		assertEquals("30", text(car, R.id.cntFuelET));
		assertFalse(car.findViewById(R.id.licencePlateET).isEnabled());
	}

	@Test
	public void ownProfileInfoAddressesAvatarAndFeed() throws Exception {
		MainActivity main = newUser();
		addCar("nickName=甲");
		String second = addCar("nickName=乙");
		final UserInfoActivity page = ownPage(main);
		String uid = MyApplication.getCurrentUser().uid;
		page.findViewById(R.id.editInfoBtn).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) edit.findViewById(R.id.usernameET)).setText("新名字");
		((TextView) edit.findViewById(R.id.phoneET)).setText("13900000000");
		((Spinner) edit.findViewById(R.id.sexS)).setSelection(0);
		Spinner currentCar = (Spinner) edit.findViewById(R.id.currentCarS);
		// The current-car spinner lists the nicknames and starts on the first car.
		assertEquals("甲", currentCar.getSelectedItem());
		currentCar.setSelection(1);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "资料更新成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("新名字", text(page, R.id.usernameTV));
		assertTrue(text(page, R.id.infoTV).contains("性别:女") && text(page, R.id.infoTV).contains("手机:13900000000"));
		JSONObject user = serverUser(uid);
		assertEquals("新名字", user.getString("username"));
		// Sex spinner position 0 is stored as "0" and shown as "性别:女".
		assertEquals("0", user.getString("sex"));
		// the chosen car is the current one, here and on the server
		assertEquals(second, user.getString("currentcarindex"));
		assertEquals(second, MyApplication.getCurrentUser().currentCarIndex);

		address(page, R.id.homeBtn, "武汉市 洪山区");
		assertEquals("家:武汉市 洪山区", text(page, R.id.homeTV));
		// The '&' and '#' in this address check that it reaches the server and comes back
		// unchanged.
		address(page, R.id.companyBtn, "光谷软件园A&B座3#楼502");
		assertEquals("公司:光谷软件园A&B座3#楼502", text(page, R.id.companyTV));
		assertEquals("武汉市 洪山区", serverUser(uid).getString("home"));
		assertEquals("光谷软件园A&B座3#楼502", serverUser(uid).getString("company"));

		page.findViewById(R.id.avatorIV).performClick();
		// Clicking the avatar starts an ACTION_GET_CONTENT request for a result. The test answers
		// it with a 40×30 PNG written to the cache directory.
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File png = new File(page.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitFor(() -> "头像上传成功!".equals(ShadowToast.getTextOfLatestToast()));
		// After the upload, the server flags hasavator "1" and serves <uid>_1.jpg. Decoding that
		// file gives back the height of 30.
		assertEquals("1", serverUser(uid).getString("hasavator"));
		String url = "http://203.0.113.45:8081/assistant/upload/avator/" + uid + "_1.jpg";
		assertEquals(30, BitmapFactory.decodeStream(new URL(url).openStream()).getHeight());
		final ImageView avatar = (ImageView) page.findViewById(R.id.avatorIV);
		// The avatar view's tag holds the URL at once, while the bitmap arrives later, hence the
		// poll.
		assertEquals(url, avatar.getTag());
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight() == 30);

		page.findViewById(R.id.feedBtn).performClick();
		Activity feed = next(page);
		assertTrue(feed instanceof MessageActivity);
		// The feed button opens MessageActivity with the int extra "action" set to 3.
		assertEquals(3, feed.getIntent().getIntExtra("action", -1));
	}

	@Test
	public void logoutForgetsTheSavedPassword() throws Exception {
		String mail = "l" + System.nanoTime() + "@t.com";
		AppRunner.register(mail, "车主", "123456");
		Activity login = AppRunner.launch();
		setText(login, R.id.mailET, mail);
		setText(login, R.id.passET, "123456");
		((CheckBox) login.findViewById(R.id.isRemPassCB)).setChecked(true);
		login.findViewById(R.id.loginBtn).performClick();
		MainActivity main = (MainActivity) next(login);
		SharedPreferences config = main.getSharedPreferences("config", Context.MODE_PRIVATE);
		assertEquals(mail, config.getString("mail", ""));
		UserInfoActivity page = ownPage(main);
		page.findViewById(R.id.logoutBtn).performClick();
		assertTrue(next(page) instanceof LoginActivity);
		assertTrue(page.isFinishing() && main.isFinishing());
		assertFalse(config.contains("mail") || config.contains("password"));
		// the next start stays on the login screen
		Activity again = AppRunner.launch();
		// One waitFor round lets the new login screen run its pending work. With nothing
		// remembered it starts no other screen, and the mail field stays empty.
		waitFor(() -> true);
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("", text(again, R.id.mailET));
	}

	// ---------------------------------------------------------------- helpers

	private static MainActivity newUser() throws Exception {
		// The nanoTime suffix gives each call an unused mail.
		return AppRunner.register("c" + System.nanoTime() + "@t.com", "车主", "123456");
	}

	/** MainActivity's first option, waiting for the page's refresh from the server */
	private static UserInfoActivity ownPage(MainActivity main) throws Exception {
		// Compares identity, not equality: the page's refresh installs a new UserBean object, so a
		// different reference means the refresh has arrived.
		final Object before = MyApplication.getCurrentUser();
		GridView options = (GridView) main.findViewById(R.id.optionsGV);
		options.performItemClick(null, 0, 0);
		UserInfoActivity page = (UserInfoActivity) next(main);
		waitFor(() -> MyApplication.getCurrentUser() != before);
		return page;
	}

	/** clicks an item of the list dialog with the title, once it shows */
	private static void pick(final String title, int item) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Matching the title keeps the test from clicking the previous step's dialog, which
			// may still be the latest one.
			return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** the save button of CarInfoActivity's top bar; waits for the toast */
	private static void save(Activity car, final String toast) throws Exception {
		// Clears earlier toasts, so an identical message from a previous save cannot end the wait.
		ShadowToast.reset();
		topbarButton(car, 2).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 0 back, 2 save */
	private static View topbarButton(Activity car, int i) {
		return ((ViewGroup) car.findViewById(R.id.carInfoTB)).getChildAt(i);
	}

	private static Activity openCar(Activity page, final int row) throws Exception {
		final ListView cars = (ListView) page.findViewById(R.id.carsLV);
		// The car list loads asynchronously. Waits until it has more than row entries, then clicks
		// with row as both position and id.
		waitFor(() -> cars.getAdapter().getCount() > row);
		cars.performItemClick(null, row, row);
		return next(page);
	}

	private static void select(Activity car, int spinner, int position) {
		((Spinner) car.findViewById(spinner)).setSelection(position);
		// The spinner's selection callback runs through the main looper, so idling makes the
		// dependent views current.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void calculate(Activity car, String fuel, String km) {
		car.findViewById(R.id.countDialogBtn).performClick();
		AlertDialog count = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) count.findViewById(R.id.mailET)).setText(fuel);
		((TextView) count.findViewById(R.id.kmET)).setText(km);
		count.findViewById(R.id.begin2CountBtn).performClick();
		// Succeeds only with the confirmation toast and the dialog closed, unlike the refused
		// inputs in calculatorAndPlatePrefixRules.
		assertEquals("计算完成,已经为你填写相关字段", ShadowToast.getTextOfLatestToast());
		assertFalse(count.isShowing());
	}

	private static void address(Activity page, int button, String address) throws Exception {
		page.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(dialog).getView()).setText(address);
		ShadowToast.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "地址设置成功!".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** hands the result of the child to the page that started it */
	private static void back(Activity parent, Activity child) {
		// The child's own start intent is passed as the request, so the page gets the child's
		// result code and data as if the child had returned.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static String rows(Activity page) {
		ListView cars = (ListView) page.findViewById(R.id.carsLV);
		String out = "";
		for (int i = 0; i < cars.getAdapter().getCount(); i++) {
			// Joins each adapter row's text1 with newlines. No trailing newline is added.
			out += (i > 0 ? "\n" : "") + ((TextView) cars.getAdapter().getView(i, null, cars).findViewById(android.R.id.text1)).getText();
		}
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void setText(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static JSONObject call(String query) throws Exception {
		// Returns the whole reply without checking its status, so callers pick "data" themselves.
		return new JSONObject(NetWorkUtils.sendHTTPRequestSimple("http://203.0.113.10:8081/assistant/" + query));
	}

	/** a car of the current user, added on the server as another client would; returns its cid */
	private static String addCar(String fields) throws Exception {
		UserBean u = MyApplication.getCurrentUser();
		// Sends the password held in the current UserBean.
		return call("add_custom_car.php?uid=" + u.uid + "&password=" + u.password + "&" + fields).getJSONObject("data").getString("cid");
	}

	private static void setPrivate(UserBean u, String show) throws Exception {
		call("update_user_info.php?uid=" + u.uid + "&password=" + u.password + "&isshowmyprivate=" + show);
	}

	private static JSONObject serverUser(String uid) throws Exception {
		return call("get.php?type=user&uid=" + uid).getJSONObject("data");
	}

	private static JSONArray serverCars() throws Exception {
		// The server's user record carries a "cars" array, read in the server's order.
		return serverUser(MyApplication.getCurrentUser().uid).getJSONArray("cars");
	}
}

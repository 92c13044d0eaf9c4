package com.example.hddriverassistant;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.example.bean.UserBean;
import com.example.service.CarAssistantService;
import com.example.timertask.GetFriendReqTimerTask;
import com.example.timertask.UpdateCarRTDataTimerTask;
import com.example.util.NetWorkUtils;
import com.example.util.OtherConvert;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's timers while a user is logged in: position and online time (the answer replaces
 * the user's friends) every 8 s, the current car's fuel and distance every 5 s when they changed.
 * Accounts, the car and the friendship are made on the stub server directly (the test's setting).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadJobTest {
	private static final String APP = "http://203.0.113.10:8081/assistant/";
	/** the app keeps and sends the MD5 of the typed password "pw" */
	private static final String PASS = OtherConvert.byte2Md5("pw".getBytes());

	@Test
	public void timersSendPositionOnlineTimeAndChangedCar() throws Exception {
		// A new address from nanoTime on each run, so registering never meets an account that
		// already exists on the stub server.
		String mail = "bg" + System.nanoTime() + "@t.com";
		final String uid = account(mail);
		// The car is created and made current on the server before the log-in, so the logged-in
		// user's first car is this one.
		final String cid = call("add_custom_car.php?uid=" + uid + "&password=" + PASS + "&nickName=van&cntFuel=30&runDistance=100").getString("cid");
		call("update_user_info.php?uid=" + uid + "&password=" + PASS + "&currentcarindex=" + cid);
		AppRunner.login(mail, "pw");
		final UserBean user = MyApplication.getCurrentUser();
		assertEquals(cid, user.currentCarIndex);
		// after the log-in a friendship is made elsewhere, the device gets a fix, the car burns fuel
		final String friend = account("fr" + System.nanoTime() + "@t.com");
		call("add_friend_req.php?uid1=" + friend + "&password=" + PASS + "&uid2=" + uid);
		call("handle_friend_req.php?uid1=" + uid + "&password=" + PASS + "&uid2=" + friend + "&isallow=1");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Only the local bean changes. The car timer must notice the difference and send it, which
		// the wait below checks on the server.
		user.cars.get(0).cntFuel = "25.5";
		// Polls until all three timers have reported: the position, the online time equal to the
		// app's own copy, and the friend list rebuilt from the answer with exactly the one new
		// friend.
		AppRunner.waitFor(() -> {
			JSONObject me = call("get.php?type=user&uid=" + uid);
			return "latitude:30.5#longitude:114.25".equals(me.getString("lastposition"))
					&& me.getString("lastonlinetime").equals(user.lastOnlineTime)
					&& user.friends.size() == 1 && friend.equals(user.friends.get(0).uid)
					&& "25.5".equals(car(cid).getString("cntFuel"));
		});
		// The distance was not touched, so the upload keeps 100.
		assertEquals("100", car(cid).getString("runDistance"));
	}

	@Test
	public void unchangedCarDataIsNotSent() throws Exception {
		String mail = "bg" + System.nanoTime() + "@t.com";
		String uid = account(mail);
		final String cid = call("add_custom_car.php?uid=" + uid + "&password=" + PASS + "&cntFuel=30&runDistance=100").getString("cid");
		call("update_user_info.php?uid=" + uid + "&password=" + PASS + "&currentcarindex=" + cid);
		AppRunner.login(mail, "pw");
		// every car timer (of this run's services) has sent the data once it is 5 s old
		final long end = System.currentTimeMillis() + 6000;
		AppRunner.waitFor(() -> System.currentTimeMillis() > end);
		// A new task run by hand. From here on the test calls run() directly instead of waiting
		// for the schedule.
		UpdateCarRTDataTimerTask task = new UpdateCarRTDataTimerTask();
		task.run();
		// another client changes the car on the server; the same data is not sent again
		call("update_car_rt_data.php?uid=" + uid + "&password=" + PASS + "&cid=" + cid + "&values=" + URLEncoder.encode("{\"cntFuel\":\"99\"}", "UTF-8"));
		// Nothing changed locally since the last send, so this run sends nothing and the server
		// keeps the other client's 99.
		task.run();
		assertEquals("99", car(cid).getString("cntFuel"));
		// One changed field makes the next run send all of the car's values. The local 30 then
		// overwrites the server's 99.
		MyApplication.getCurrentUser().cars.get(0).runDistance = "120";
		task.run();
		assertEquals("30", car(cid).getString("cntFuel"));
		assertEquals("120", car(cid).getString("runDistance"));
	}

	@Test
	public void unboundServiceRunsNoMoreTasks() throws Exception {
		String mail = "bg" + System.nanoTime() + "@t.com";
		account(mail);
		AppRunner.login(mail, "pw");
		// the system unbinds the service once the home screen is gone: its 8 s tasks run no more
		CarAssistantService service = MyApplication.getmService();
		GetFriendReqTimerTask task = service.getmGetFriendRequestTimerTask();
		service.onUnbind(new Intent());
		// The time of the last run after unbinding. 9000 ms covers more than one 8 s period, so an
		// equal value means no run happened.
		long last = task.scheduledExecutionTime();
		final long end = System.currentTimeMillis() + 9000;
		AppRunner.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(last, task.scheduledExecutionTime());
	}

	/** a new account on the stub server, with the mailed code */
	private static String account(String mail) throws Exception {
		call("add_reg_info.php?mail=" + mail + "&username=bg&password=" + PASS);
		return call("reg.php?mail=" + mail + "&code=" + AppRunner.mailCode(mail)).getString("uid");
	}

	private static JSONObject car(String cid) throws Exception {
		return call("get.php?type=car&cid=" + cid);
	}

	private static JSONObject call(String path) throws Exception {
		// Called before every request, so the stub server is up whichever test runs first.
		AppRunner.server();
		JSONObject reply = new JSONObject(NetWorkUtils.sendHTTPRequestSimple(APP + path));
		assertEquals("success", reply.getString("status"));
		// Null when the reply has no data object. Callers that read fields must only use this on
		// calls that return data.
		return reply.optJSONObject("data");
	}
}

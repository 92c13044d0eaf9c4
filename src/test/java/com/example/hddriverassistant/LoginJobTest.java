/*
 * Robolectric tests for the login screen, driven through AppRunner against the stub server. They
 * cover a typed login with the password remembered and the automatic login on the next start. They
 * also cover the toast shown for each failure, cancelling the wait dialog while the answer is held
 * back, and a device with no mobile network. Setting the current user to null before a launch
 * makes the app show the login screen rather than going straight to the main screen.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.thread.LoginThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	/** MD5 of "123456" as OtherConvert.byte2Md5 writes it */
	private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

	@Test
	public void logsInRemembersThePasswordAndLogsInByItselfNextStart() throws Exception {
		// a '+' in the mail reaches the server as typed
		String mail = "login+" + System.nanoTime() + "@t.com";
		AppRunner.register(mail, "lg", "123456");
		// Registration logs the user in, so the user is cleared to make the next launch show the
		// login screen.
		MyApplication.setCurrentUser(null);

		Activity login = AppRunner.launch();
		assertTrue(login instanceof LoginActivity);
		assertEquals("", ((TextView) login.findViewById(R.id.mailET)).getText().toString());
		type(login, mail, "123456");
		((CheckBox) login.findViewById(R.id.isRemPassCB)).setChecked(true);
		login.findViewById(R.id.loginBtn).performClick();
		assertTrue(AppRunner.next(login) instanceof MainActivity);
		assertEquals(mail, MyApplication.getCurrentUser().mail);
		// The stored password is the MD5 hex string, not the typed text.
		assertEquals(MD5_123456, MyApplication.getCurrentUser().password);

		// the next start logs in with the saved mail and password, nothing typed
		MyApplication.setCurrentUser(null);
		Activity again = AppRunner.launch();
		// The saved mail is filled in and the login happens with no click.
		assertEquals(mail, ((TextView) again.findViewById(R.id.mailET)).getText().toString());
		assertTrue(AppRunner.next(again) instanceof MainActivity);
		assertEquals(mail, MyApplication.getCurrentUser().mail);
	}

	@Test
	public void emptyFieldUnregisteredMailWrongPasswordAndUnreachableServerGiveTheirMessages() throws Exception {
		Activity login = AppRunner.launch();
		type(login, "driver1@example.com", "");
		// A filled mail with an empty password is refused before anything is sent.
		assertEquals("请输入完整...", toastAfterClick(login));
		type(login, "nobody" + System.nanoTime() + "@t.com", "123456");
		assertEquals("登录失败,邮箱未注册!", toastAfterClick(login));
		type(login, "driver1@example.com", "654321");
		assertEquals("登录失败,密码错误!", toastAfterClick(login));

		// the proxy points at a closed port for this check only
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 gets a free port, and closing it right away leaves nothing listening
		// there. A proxy pointed at that port makes the connection fail.
		ServerSocket socket = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		socket.close();
		try {
			type(login, "driver1@example.com", "123456");
			assertEquals("服务器连接失败!", toastAfterClick(login));
		} finally {
			// The old port is restored even if the check fails, so later tests reach the server
			// again.
			System.setProperty("http.proxyPort", port);
		}
		// None of the failed logins started another screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void cancellingTheWaitDropsTheLateAnswer() throws Exception {
		MyApplication.setCurrentUser(null);
		Activity login = AppRunner.launch();
		type(login, "driver1@example.com", "123456");
		// the stub server's app part answers only once its lock is free: after the cancel
		Dialog wait;
		// While this lock is held the server part cannot answer, so the click, the shown dialog
		// and its cancel all happen before the reply.
		synchronized (AppRunner.serverPart("appServer")) {
			login.findViewById(R.id.loginBtn).performClick();
			wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			wait.cancel();
		}
		// the answer comes after the cancel: the worker thread ends, its message is handled
		AppRunner.ended(LoginThread.class);
		assertFalse(wait.isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(MyApplication.getCurrentUser());
	}

	@Test
	public void startsAndLogsInOnAWifiOnlyTablet() throws Exception {
		// the device has no mobile radio: no network info of that type
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No network info exists for the mobile type, only for Wi-Fi, and the app still has to
		// start and log in.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(AppRunner.login("driver1@example.com", "123456") instanceof MainActivity);
	}

	private static void type(Activity login, String mail, String password) {
		((TextView) login.findViewById(R.id.mailET)).setText(mail);
		((TextView) login.findViewById(R.id.passET)).setText(password);
	}

	private static String toastAfterClick(Activity login) throws Exception {
		// The reset makes the latest toast null until the click shows a new one, which is what the
		// wait polls for.
		ShadowToast.reset();
		login.findViewById(R.id.loginBtn).performClick();
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}
}

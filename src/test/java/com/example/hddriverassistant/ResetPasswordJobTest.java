/*
 * Tests the forgotten-password flow from the log-in screen. An account is registered first; a code
 * is then sent to its mail and entered with a new password. After the reset the same log-in screen
 * rejects the old password and logs in with the new one. Other cases check an unregistered mail
 * and a wrong code. toastAfterClick clears recorded toasts before each click so the wait finds
 * that click's toast.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordJobTest {

	@Test
	public void resetsThePasswordWithTheMailCode() throws Exception {
		String mail = "reset" + System.nanoTime() + "@t.com";
		// The account must exist before the reset, or sending the code would fail.
		AppRunner.register(mail, "rs", "old123");
		Activity login = AppRunner.launch();
		Activity reset = openReset(login, mail);
		assertEquals("发送验证码成功,请查看邮箱!", toastAfterClick(reset, R.id.sendCodeBtn));
		// Once the code is sent the mail field is locked and the modify button becomes usable.
		assertFalse(reset.findViewById(R.id.mailET).isEnabled());
		assertTrue(reset.findViewById(R.id.modBtn).isEnabled());
		set(reset, R.id.passET, "new456");
		set(reset, R.id.codeET, AppRunner.mailCode(mail));
		// A correct code and new password give the success toast and finish the reset screen.
		assertEquals("密码修改成功,请重新登录!", toastAfterClick(reset, R.id.modBtn));
		assertTrue(reset.isFinishing());

		// back on the log-in screen: the old password no longer works, the new one does
		set(login, R.id.mailET, mail);
		set(login, R.id.passET, "old123");
		// The log-in screen started before the reset is reused, so the old password must now fail
		// there.
		assertEquals("登录失败,密码错误!", toastAfterClick(login, R.id.loginBtn));
		set(login, R.id.passET, "new456");
		login.findViewById(R.id.loginBtn).performClick();
		assertTrue(AppRunner.next(login) instanceof MainActivity);
		assertEquals(mail, MyApplication.getCurrentUser().mail);
	}

	@Test
	public void unregisteredMailAndWrongCodeGiveTheirMessages() throws Exception {
		Activity reset = openReset(AppRunner.launch(), "nobody" + System.nanoTime() + "@t.com");
		assertEquals("发送验证码失败:邮箱未被注册!", toastAfterClick(reset, R.id.sendCodeBtn));
		// When sending fails the mail field stays editable, so the mail can be corrected.
		assertTrue(reset.findViewById(R.id.mailET).isEnabled());

		String mail = "reset" + System.nanoTime() + "@t.com";
		AppRunner.register(mail, "rs", "old123");
		reset = openReset(AppRunner.launch(), mail);
		toastAfterClick(reset, R.id.sendCodeBtn);
		set(reset, R.id.passET, "new456");
		set(reset, R.id.codeET, "00000");
		// A wrong code shows its failure toast and leaves the reset screen open.
		assertEquals("注册失败,请检查验证码是否正确...", toastAfterClick(reset, R.id.modBtn));
		assertFalse(reset.isFinishing());
	}

	/** from the log-in screen's "forgot password" to the reset form with the mail typed */
	private static Activity openReset(Activity login, String mail) throws Exception {
		login.findViewById(R.id.forgetPassTV).performClick();
		Activity reset = AppRunner.next(login);
		assertTrue(reset instanceof ForGetPassActivity);
		set(reset, R.id.mailET, mail);
		return reset;
	}

	private static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String toastAfterClick(Activity a, int button) throws Exception {
		// Clearing the toasts makes the latest toast null until this click shows one.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}
}

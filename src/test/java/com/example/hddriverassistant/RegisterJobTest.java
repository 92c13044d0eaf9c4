/*
 * Tests registration from the launcher's new-user link. openRegister fills the form, and
 * toastAfterClick clears the recorded toasts before a click so the next toast can be awaited.
 * Sending a code locks the account fields and the send button and unlocks the code field and the
 * register button. A minute of main-looper time reverses this. The right code comes from
 * AppRunner.mailCode and leads to MainActivity; a wrong code, or a mail that already has an
 * account, gives its failure toast.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

	@Test
	public void registersWithTheMailCodeAndLandsInMain() throws Exception {
		// nanoTime keeps the mail unused, so sending the code succeeds.
		String mail = "reg" + System.nanoTime() + "@t.com";
		Activity reg = openRegister(mail);
		// Register stays disabled until a code has been sent.
		assertFalse(reg.findViewById(R.id.regBtn).isEnabled());
		assertEquals("发送验证码成功,请查看邮箱!", toastAfterClick(reg, R.id.sendCodeBtn));
		// locked: the account fields and the send button; open: the code and the register button
		assertEquals("1分钟后可重发", text(reg, R.id.sendCodeBtn));
		assertFalse(reg.findViewById(R.id.sendCodeBtn).isEnabled());
		assertFalse(reg.findViewById(R.id.mailET).isEnabled());
		assertFalse(reg.findViewById(R.id.passET).isEnabled());
		assertTrue(reg.findViewById(R.id.codeET).isEnabled());
		assertTrue(reg.findViewById(R.id.regBtn).isEnabled());

		((TextView) reg.findViewById(R.id.codeET)).setText(AppRunner.mailCode(mail));
		reg.findViewById(R.id.regBtn).performClick();
		// A correct code starts MainActivity and finishes the registration screen.
		assertTrue(AppRunner.next(reg) instanceof MainActivity);
		assertTrue(reg.isFinishing());
		assertEquals(mail, MyApplication.getCurrentUser().mail);
		// The user name is the one that openRegister typed.
		assertEquals("rg", MyApplication.getCurrentUser().username);
	}

	@Test
	public void wrongCodeUnlockAfterAMinuteAndRegisteredMail() throws Exception {
		String mail = "reg" + System.nanoTime() + "@t.com";
		Activity reg = openRegister(mail);
		toastAfterClick(reg, R.id.sendCodeBtn);
		((TextView) reg.findViewById(R.id.codeET)).setText("00000");
		// A wrong code gives the failure toast and starts no activity.
		assertEquals("注册失败,请检查验证码是否正确...", toastAfterClick(reg, R.id.regBtn));
		assertNull(shadowOf(reg).getNextStartedActivity());

		// a minute on the main looper's clock unlocks the form
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		// After the looper has run past the minute, the button text is back and the code field is
		// cleared and locked again.
		assertEquals("发送验证码", text(reg, R.id.sendCodeBtn));
		assertTrue(reg.findViewById(R.id.sendCodeBtn).isEnabled());
		assertTrue(reg.findViewById(R.id.mailET).isEnabled());
		assertFalse(reg.findViewById(R.id.codeET).isEnabled());
		assertEquals("", text(reg, R.id.codeET));
		assertFalse(reg.findViewById(R.id.regBtn).isEnabled());

		((TextView) reg.findViewById(R.id.mailET)).setText("driver1@example.com");
		// This mail already has an account, so sending fails and the button stays enabled.
		assertEquals("发送验证码失败,邮箱已被注册.可找回密码!", toastAfterClick(reg, R.id.sendCodeBtn));
		assertTrue(reg.findViewById(R.id.sendCodeBtn).isEnabled());
	}

	/** from the launcher's "new user" to the filled registration form */
	private static Activity openRegister(String mail) throws Exception {
		Activity login = AppRunner.launch();
		login.findViewById(R.id.newUserTV).performClick();
		Activity reg = AppRunner.next(login);
		assertTrue(reg instanceof RegActivity);
		((TextView) reg.findViewById(R.id.mailET)).setText(mail);
		((TextView) reg.findViewById(R.id.usernameET)).setText("rg");
		((TextView) reg.findViewById(R.id.passET)).setText("123456");
		return reg;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toastAfterClick(Activity a, int button) throws Exception {
		// With the toasts cleared, the latest toast is null until the click's toast appears, so an
		// older toast cannot end the wait.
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

package com.example.hddriverassistant;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Test
	public void launcherShowsTheLoginFields() throws Exception {
		Activity activity = AppRunner.launch();
		assertTrue(activity instanceof LoginActivity);
		EditText mail = (EditText) activity.findViewById(R.id.mailET);
		EditText pass = (EditText) activity.findViewById(R.id.passET);
		assertEquals("", mail.getText().toString());
		assertEquals("", pass.getText().toString());
		assertNotNull(activity.findViewById(R.id.loginBtn));
		assertNotNull(activity.findViewById(R.id.isRemPassCB));
	}
}

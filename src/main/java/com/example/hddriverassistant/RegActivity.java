/*
 * Registers a new account in two steps. The send-code button checks the mail, username and
 * password fields and starts AddRegInfoThread with the MD5 of the password; the register button
 * sends the mail and the entered code through RegThread. Both threads report to regHandler by
 * message code: 23 and 24 for the code request, 25 and 26 for registration. The handler dismisses
 * the shared progress dialog and switches which fields and buttons are enabled. After a code is
 * sent the form stays locked for 60 seconds, then message 27 restores the input state.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.bean.UserBean;
import com.example.thread.AddRegInfoThread;
import com.example.thread.RegThread;
import com.example.util.OtherConvert;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;

public class RegActivity extends Activity implements View.OnClickListener {

	private Topbar mTopbar;
	private EditText mailET, usernameET, passwordET, codeET;
	private Button sendCodeBtn, regBtn;
	private Handler regHandler, timeHandler;
	private CustomProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reg);
		// Key 1016 must match the key removed in onDestroy, or the map keeps a reference to a
		// finished activity.
		MyApplication.getActivities().put(1016, this);
		initViews();
		initProgressDialog();
		initHandler();
		mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {

			@Override
			public void rightClick() {
			}

			@Override
			public void leftClick() {
				finish();
			}
		});
		regBtn.setOnClickListener(this);
		sendCodeBtn.setOnClickListener(this);
	}

	private void initHandler() {
		timeHandler = new Handler();
		// regHandler is created on the main thread in onCreate, so handleMessage runs on the UI
		// thread and may touch views even though the messages come from worker threads.
		regHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// sending the verification code failed
				case 24:
					mProgressDialog.dismiss();
					// arg1 selects the message: 100 means the mail is already registered, 200 asks
					// the user to retry, and any other value is reported as a failed server
					// connection.
					int result = msg.arg1;
					if (result == 100) {
						Toast.makeText(getApplicationContext(),
								"发送验证码失败,邮箱已被注册.可找回密码!", Toast.LENGTH_SHORT).show();
					} else if (result == 200) {
						Toast.makeText(getApplicationContext(), "发送验证码失败,请重试!",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),
								"发送验证码失败:连接服务器失败!", Toast.LENGTH_SHORT).show();
					}
					break;
				// verification code sent
				case 23:
					mProgressDialog.dismiss();
					// Locking mail, username and password keeps the mail unchanged while its code
					// is pending, because RegThread later receives only the mail and the code.
					sendCodeBtn.setText("1分钟后可重发");
					sendCodeBtn.setEnabled(false);
					mailET.setEnabled(false);
					usernameET.setEnabled(false);
					passwordET.setEnabled(false);
					regBtn.setEnabled(true);
					codeET.setEnabled(true);
					// The delay of 60000 ms matches the one-minute resend text on the button. The
					// pending runnable is removed in onDestroy so it does not fire after the
					// activity is gone.
					timeHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							regHandler.sendEmptyMessage(27);
						}
					}, 60000);
					Toast.makeText(getApplicationContext(), "发送验证码成功,请查看邮箱!",
							Toast.LENGTH_SHORT).show();
					break;
				// resend delay elapsed, back to the input state
				case 27:
					sendCodeBtn.setText("发送验证码");
					sendCodeBtn.setEnabled(true);
					regBtn.setEnabled(false);
					mailET.setEnabled(true);
					usernameET.setEnabled(true);
					passwordET.setEnabled(true);
					codeET.setEnabled(false);
					codeET.setText("");
					break;
				// registration failed
				case 26:
					// The form state is left unchanged, so the user can correct the code while the
					// one-minute window is still open.
					Toast.makeText(getApplicationContext(), "注册失败,请检查验证码是否正确...",
							Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
					break;
				// registration succeeded
				case 25:
					mProgressDialog.dismiss();
					// msg.obj is cast to UserBean, so RegThread must attach the user object to
					// message 25.
					MyApplication.setCurrentUser((UserBean) msg.obj);
					Intent maIntent = new Intent(RegActivity.this,
							MainActivity.class);
					// Finishing removes the registration screen, so pressing back from
					// MainActivity does not return to it.
					finish();
					startActivity(maIntent);
					break;
				default:
					break;
				}
			}
		};
	}

	private void initViews() {
		mTopbar = (Topbar) findViewById(R.id.regTB);
		mailET = (EditText) findViewById(R.id.mailET);
		usernameET = (EditText) findViewById(R.id.usernameET);
		passwordET = (EditText) findViewById(R.id.passET);
		codeET = (EditText) findViewById(R.id.codeET);
		sendCodeBtn = (Button) findViewById(R.id.sendCodeBtn);
		regBtn = (Button) findViewById(R.id.regBtn);
		mTopbar.setRightIsVisible(false);
		// Caps input at 32 characters for mail, 8 for username, 32 for password and 5 for the
		// code.
		mailET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		usernameET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		passwordET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		codeET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
	}

	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(this);
		// The dialog cannot be dismissed by the user, so it closes only when the handler receives
		// a result message.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		String mail = mailET.getText().toString();
		String username = usernameET.getText().toString();
		String password = passwordET.getText().toString();
		switch (v.getId()) {
		case R.id.sendCodeBtn:
			// Only empty strings are rejected; input made only of spaces passes this check.
			if ("".equals(mail) || "".equals(username) || "".equals(password)) {
				Toast.makeText(getApplicationContext(), "请输入完整...",
						Toast.LENGTH_SHORT).show();
			} else {
				mProgressDialog.setMessage("正在发送验证码,请稍候...");
				mProgressDialog.show();
				// The password is sent as the MD5 of its bytes in the platform default charset; 23
				// is the success code and 24 the failure code.
				new AddRegInfoThread(
						regHandler,
						23,
						24,
						mail,
						username,
						OtherConvert.byte2Md5(password.getBytes())).start();
			}
			break;
		case R.id.regBtn:
			String code = codeET.getText().toString();
			if ("".equals(mail) || "".equals(username) || "".equals(password)
					|| "".equals(code)) {
				Toast.makeText(getApplicationContext(), "请输入完整...",
						Toast.LENGTH_SHORT).show();
			} else {
				mProgressDialog.setMessage("正在处理注册请求,请稍候...");
				mProgressDialog.show();
				// Only the mail and code are sent here, since the username and password went to
				// the server with the code request.
				new RegThread(regHandler,
						25,
						26, mail, code)
						.start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending message-27 runnable so it cannot post to a destroyed activity.
		timeHandler.removeCallbacksAndMessages(null);
		MyApplication.getActivities().remove(1016);
	}

}

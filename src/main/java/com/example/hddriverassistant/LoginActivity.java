/*
 * Signs a user in by handing the mail and password to a LoginThread and receiving the outcome on
 * the UI thread through loginHandler, either as message 0 carrying a UserBean or as message 1
 * carrying an error code in arg1. onCreate sets up the dialog, handler and views before
 * initLoginInfo, because that step may start an automatic login from credentials saved in the
 * "config" preferences and needs all three. The isCancle flag is shared by tryLogin, onCancel and
 * the handler: each attempt clears it, cancelling the progress dialog sets it, and the handler
 * drops any result that arrives while it is set.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.example.bean.UserBean;
import com.example.thread.LoginThread;
import com.example.util.OtherConvert;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录模块
 */
public class LoginActivity extends Activity  implements View.OnClickListener,DialogInterface.OnCancelListener{

	private EditText mailET,passET;
	private CheckBox isRemPassCB;
	private Handler loginHandler;

	private Thread cntThread;
	/**
	 * True after the user cancels the progress dialog; tryLogin resets it so that a new attempt's
	 * result is shown again.
	 */
	private boolean isCancle=false;

	private CustomProgressDialog mProgressDialog;

	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// finish() only schedules the close, so the rest of onCreate still runs after the toast.
		if (!isNetWorkEnable()) {
			Toast.makeText(this, "未检查到网络连接...", Toast.LENGTH_SHORT).show();
			finish();
		}

		manageActivity();
		initProgressDialog();
		initLoginHandler();
		initViews();
		initLoginInfo();
	}

	private void manageActivity() {
		// Registers this activity under key 1007 in the application-wide map, where onDestroy
		// removes it again, and passes keys 1008 and 1021 to MyApplication.kilActivities.
		MyApplication.getActivities().put(1007, this);
		List<Integer> list = new ArrayList<Integer>();
		list.add(1008);
		list.add(1021);
		MyApplication.kilActivities(list);
	}
	/**
	 * 初始化登录Handler
	 */
	private void initLoginHandler() {
		loginHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Every reply ends the current attempt, so the reference is dropped and a later
				// cancel has nothing to interrupt.
				cntThread = null;
				switch (msg.what) {
				case 0:
					if (!isCancle) {
						mProgressDialog.dismiss();
						UserBean currentUser = (UserBean) msg.obj;
						MyApplication.setCurrentUser(currentUser);
						// 记住密码
						if (isRemPassCB.isChecked()) {
							editor.putString("mail", currentUser.mail);
							editor.putString("password", currentUser.password);
							editor.commit();
						}
						// 跳转
						Intent mainIntent = new Intent(LoginActivity.this,
								MainActivity.class);
						startActivity(mainIntent);
					}
					break;
				case 1:
					if (!isCancle) {
						mProgressDialog.dismiss();
						int code = msg.arg1;
						// arg1 carries the error: 100 and 200 each get their own message, and any
						// other value is reported as a server connection failure.
						if (code == 100) {
							Toast.makeText(getApplicationContext(),
									"登录失败,邮箱未注册!", Toast.LENGTH_SHORT).show();
						} else if (code == 200) {
							Toast.makeText(getApplicationContext(),
									"登录失败,密码错误!", Toast.LENGTH_SHORT).show();
						} else
							Toast.makeText(getApplicationContext(),
									"服务器连接失败!", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 初始化登录账户密码信息
	 */
	private void initLoginInfo() {
		sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		String mail = sharedPreferences.getString("mail", "");
		String password = sharedPreferences.getString("password", "");
		// Automatic login needs both values, and a missing key yields the default "", which leaves
		// the form for manual entry. Only the mail field is filled in; the stored password goes
		// straight to tryLogin and never appears in passET.
		if(!"".equals(mail) && !"".equals(password)){
			mProgressDialog.show();
			mailET.setText(mail);
			tryLogin(mail, password, loginHandler, 0, 1);	
		}
	}

	private void initViews() {
		isRemPassCB = (CheckBox) findViewById(R.id.isRemPassCB);
		mailET = (EditText) findViewById(R.id.mailET);
		passET = (EditText) findViewById(R.id.passET);
		// Both fields accept at most 32 characters.
		mailET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32) });
		passET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32) });
		findViewById(R.id.loginBtn).setOnClickListener(this);
		findViewById(R.id.forgetPassTV).setOnClickListener(this);
		findViewById(R.id.newUserTV).setOnClickListener(this);
	}

	/**
	 * 初始化等待框
	 */
	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(this);
		mProgressDialog.setMessage("正在登录,请稍候...");
		// The back key cancels the dialog and so triggers onCancel, while touches outside it are
		// ignored.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.loginBtn:
			String mail = mailET.getText().toString();
			String password = passET.getText().toString();
			try {
				if ("".equals(mail) || "".equals(password))
					Toast.makeText(getApplicationContext(), "请输入完整...", Toast.LENGTH_SHORT)
							.show();
				else {
					// The typed password is converted by OtherConvert.byte2Md5 from its bytes in
					// the platform default charset before it is sent. Any exception from this step
					// or from starting the login is caught below and shown as a toast.
					password = OtherConvert.byte2Md5(password.getBytes());
					mProgressDialog.show();
					tryLogin(mail, password, loginHandler, 0, 1);
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "登录出现异常.", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.newUserTV:
			Intent newUserIntent = new Intent(getApplicationContext(),
					RegActivity.class);
			startActivity(newUserIntent);
			break;
		case R.id.forgetPassTV:
			Intent forgetPassIntent = new Intent(getApplicationContext(),
					ForGetPassActivity.class);
			startActivity(forgetPassIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * 开始尝试登录
	 * 
	 * @param mail
	 * @param password
	 * @param handler
	 * @param loginSuccess
	 * @param loginError
	 */
	private void tryLogin(String mail, String password, Handler handler,
			int loginSuccess, int loginError) {
		// Clearing the flag first lets the handler accept this attempt's result even if an earlier
		// attempt was cancelled. The success and error codes passed in (0 and 1) are the what
		// values the handler switches on.
		isCancle = false;
		cntThread = new LoginThread(mail, password, loginHandler, loginSuccess,
				loginError);
		cntThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getActivities().remove(1007);
	}

	/**
	 * 取消等待框时中断登录线程
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mProgressDialog.dismiss();
		// Setting the flag makes the handler ignore a result that still arrives after the
		// interrupt request.
		isCancle = true;
		if (cntThread != null) {
			cntThread.interrupt();
			cntThread = null;
		}
	}

	/**
	 * 检测网络
	 * 
	 * @return
	 */
	public boolean isNetWorkEnable() {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio (or without Wi-Fi) has no info for that type
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State gprs = mobileInfo == null ? null : mobileInfo.getState();
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();

		// Only the mobile and Wi-Fi types are checked. A null state from a missing interface never
		// equals CONNECTED, so a single connected interface is enough.
		if (gprs == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTED)
			flag = true;

		return flag;

	}

}

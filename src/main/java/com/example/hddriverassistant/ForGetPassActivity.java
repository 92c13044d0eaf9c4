/*
 * Drives a password reset by mail: the user first asks for a verification code for a mail address,
 * then enters that code and a new password to submit. Each request runs on a worker thread created
 * in onClick, which is given mHandler plus a success and a failure message code, and handleMessage
 * reacts on the main thread by updating the fields and dismissing the shared progress dialog.
 * isCancle marks a request the user cancelled through the dialog so that its late result is
 * ignored. After a code is sent, the send button and mail field stay locked until timeHandler
 * posts message 27 one minute later.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.thread.AddModPassInfoThread;
import com.example.thread.ModPassThread;
import com.example.util.OtherConvert;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;

public class ForGetPassActivity extends Activity implements OnClickListener,
		OnCancelListener {
	
	private Topbar mTopbar;
	private Handler mHandler;
	private Handler timeHandler;
	private Thread cntThread;
	private EditText mailET;
	private EditText codeET;
	
	private Button modBtn;
	private EditText passwordET;
	private Button sendCodeBtn;
	private boolean isCancle;
	private CustomProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_for_get_pass);
		// Registers this activity under key 1003 in the app-wide map, and onDestroy removes the
		// same key.
		MyApplication.getActivities().put(1003, this);
		
		initViews();
		initProgressDialog();
		initHandler();
		initListeners();
	}

	private void initHandler() {
		timeHandler = new Handler();
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Every message clears cntThread, including 27 from the timer, so onCancel only
				// interrupts a thread whose result has not yet arrived.
				cntThread=null;
				switch (msg.what) {
				// The code was sent: mail and send button lock while code, password and submit
				// unlock, and message 27 reverses this.
				case 84:
					if(!isCancle){
						mProgressDialog.dismiss();
						sendCodeBtn.setText("1分钟后可重发");
						sendCodeBtn.setEnabled(false);
						mailET.setEnabled(false);
						
						passwordET.setEnabled(true);
						codeET.setEnabled(true);
						modBtn.setEnabled(true);
						
						// re-enable sending after one minute
						timeHandler.postDelayed(new Runnable() {
							public void run() {
								mHandler.sendEmptyMessage(27);
							}
						}, 1000*60);
						Toast.makeText(getApplicationContext(), "发送验证码成功,请查看邮箱!",
								Toast.LENGTH_SHORT).show();
					}
					break;
				// Restores the starting state and clears any typed code; the one-minute timer
				// sends this, and onCancel sends it when a code request is cancelled.
				case 27:
					sendCodeBtn.setText("发送验证码");
					sendCodeBtn.setEnabled(true);
					mailET.setEnabled(true);
					
					passwordET.setEnabled(false);
					codeET.setEnabled(false);
					modBtn.setEnabled(false);
					codeET.setText("");
					
					break;
				case 86:
					if(!isCancle){
						mProgressDialog.dismiss();
						Toast.makeText(getApplicationContext(), "密码修改成功,请重新登录!",
								Toast.LENGTH_SHORT).show();
						finish();
					}
					break;
				case 87:
					if(!isCancle){
						Toast.makeText(getApplicationContext(),
								"注册失败,请检查验证码是否正确...",Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
					break;
				// arg1 picks the reason shown: 100 means the mail is not registered, 200 asks for
				// a retry, and any other value is reported as a network failure.
				case 85:
					if(!isCancle){
						mProgressDialog.dismiss();
						int res=msg.arg1;
						if(res==100){
							Toast.makeText(getApplicationContext(),
									"发送验证码失败:邮箱未被注册!",Toast.LENGTH_SHORT).show();
						}else if(res==200){
							Toast.makeText(getApplicationContext(),
									"发送验证码失败:请重试!",Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getApplicationContext(),
									"发送验证码失败:网络连接失败!",Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
		};
	}

	private void initListeners() {
		mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {
			@Override
			public void rightClick() {
			}
			@Override
			public void leftClick() {
				finish();
			}
		});
		modBtn.setOnClickListener(this);
		sendCodeBtn.setOnClickListener(this);
	}

	private void initViews() {
		mTopbar=(Topbar) findViewById(R.id.mTopbar);
		mailET=(EditText) findViewById(R.id.mailET);
		passwordET=(EditText) findViewById(R.id.passET);
		codeET=(EditText) findViewById(R.id.codeET);
		
		sendCodeBtn=(Button) findViewById(R.id.sendCodeBtn);
		modBtn=(Button) findViewById(R.id.modBtn);
		
		mTopbar.setRightIsVisible(false);
		
		// Caps the input at 32 characters for mail and password and at 5 for the code.
		mailET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		passwordET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		codeET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
	}

	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(this);
		// Back cancels the dialog and reaches onCancel, but a touch outside it does not.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		String mail=mailET.getText().toString();
		switch (v.getId()) {
		case R.id.modBtn:
			String code=codeET.getText().toString();
			String password=passwordET.getText().toString();
			// All three fields must be non-empty; the password goes to the thread as
			// OtherConvert.byte2Md5 of its bytes in the platform default charset, not as typed
			// text.
			if(!"".equals(mail)&&!"".equals(password)&&!"".equals(code)){
				// Resets the flag before starting, because a leftover true from an earlier cancel
				// would make handleMessage drop this request's result.
				isCancle=false;
				mProgressDialog.setMessage("正在修改密码,请稍候...");
				mProgressDialog.show();
				cntThread=new ModPassThread(mHandler,86,
						87, mail, OtherConvert.byte2Md5(password.getBytes()), code);
				cntThread.start();
			}else{
				Toast.makeText(getApplicationContext(), "请输入完整...", Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.sendCodeBtn:
			if(!"".equals(mail)){
				isCancle=false;
				mProgressDialog.setMessage("正在发送验证码,请稍候...");
				mProgressDialog.show();
				cntThread=new AddModPassInfoThread(mHandler, 84,
						85, mail);
				cntThread.start();
			}else{
				Toast.makeText(getApplicationContext(), "请输入完整...", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending one-minute callback so that message 27 is not posted after the
		// activity is gone.
		timeHandler.removeCallbacksAndMessages(null);
		MyApplication.getActivities().remove(1003);
	}

	/**
	 * Sets isCancle first so that a result still in flight is ignored. For a code request it also
	 * posts 27 to unlock sending again, then interrupts the thread and drops the reference.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mProgressDialog.dismiss();
		isCancle=true;
		if(cntThread!=null){
			if(cntThread instanceof AddModPassInfoThread){
				mHandler.sendEmptyMessage(27);
			}
			cntThread.interrupt();
			cntThread=null;
		}
	}
}

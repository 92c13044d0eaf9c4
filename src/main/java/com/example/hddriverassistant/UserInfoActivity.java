package com.example.hddriverassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.GeneralParentAdapter;
import com.example.adapter.ViewHolder;
import com.example.asynctask.SetURL2ImageViewAsyncTask;
import com.example.bean.CarBrandBean;
import com.example.bean.CarInfoBean;
import com.example.bean.CarTypeBean;
import com.example.bean.UserBean;
import com.example.bean.UserCarInfoBean;
import com.example.thread.AddFriendReqThread;
import com.example.thread.GetCarBrandsThread;
import com.example.thread.GetCarInfosThread;
import com.example.thread.GetCarTypesThread;
import com.example.thread.GetDetialThread;
import com.example.thread.SetAddressThread;
import com.example.thread.UpdateUserInfoThread;
import com.example.thread.UploadPhotoThread;
import com.example.util.OtherConvert;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;
import com.example.view.Topbar.TopBarOnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's page: the user in MyApplication.getOtherUser(), or the current user when that is null
 * (or is the current user himself). Another user can be asked to be a friend; the own page edits
 * the info, the addresses, the avatar and the cars, and logs out.
 */
public class UserInfoActivity extends Activity implements OnClickListener, OnItemClickListener {

	/**
	 * The index is the sex code: "0" and "1" map to their own entry, anything else to the last.
	 */
	private static final String[] SEXES = { "女", "男", "保密" };
	private static final int REQUEST_PICK_AVATOR = 200;
	/**
	 * Both car requests are handled alike in onActivityResult; only the 101 and 102 results use
	 * cntCarIndex.
	 */
	private static final int REQUEST_ADD_CAR = 201;
	private static final int REQUEST_SHOW_CAR = 202;

	private Topbar mTopbar;
	private ImageView avatorIV;
	private TextView usernameTV, infoTV, homeTV, companyTV;
	private Button feedBtn, addFriendBtn;
	private LinearLayout ownLL;
	private ListView carsLV;
	private GeneralParentAdapter<UserCarInfoBean> mCarAdapter;

	private Handler mHandler;
	private CustomProgressDialog mProgressDialog;

	/** the other user found at start, put back on close */
	private UserBean foundOtherUser;
	/** the user shown; for the own page always the same object as the current user */
	private UserBean mUser;
	private boolean isOwn;
	/** row of the car opened in CarInfoActivity */
	private int cntCarIndex;
	/** hasAvator value of the avatar being uploaded */
	private String newHasAvator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_info);
		MyApplication.getActivities().put(1021, this);

		// Read first, before onResume or setUser can overwrite it.
		foundOtherUser = MyApplication.getOtherUser();
		// a message of the user himself also sets him as the other user
		isOwn = foundOtherUser == null
				|| foundOtherUser.uid.equals(MyApplication.getCurrentUser().uid);
		mUser = isOwn ? MyApplication.getCurrentUser() : foundOtherUser;

		initProgressDialog();
		initHandler();
		initViews();
		showUser();
		// The answer comes back as message 1 (setUser) or 2; no progress dialog is shown for it.
		new GetDetialThread(mHandler, 1, 2, "user", mUser.uid).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// CarInfoActivity and MessageActivity (action 4) read the shown user from here
		MyApplication.setOtherUser(isOwn ? null : mUser);
	}

	@Override
	public void finish() {
		// put back before the screen below resumes
		MyApplication.setOtherUser(foundOtherUser);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getActivities().remove(1021);
	}

	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(this);
		// Not cancelable: every success and failure message of a thread started with showProgress
		// dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	private void showProgress(String message) {
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// 用户信息刷新
					setUser((UserBean) msg.obj);
					break;
				case 2:
					Toast.makeText(getApplicationContext(), "获取用户信息失败...", Toast.LENGTH_SHORT).show();
					break;
				case 3:// 好友请求
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "好友请求已发送!", Toast.LENGTH_SHORT).show();
					// Result code 33 reaches a caller that started this screen for a result, after
					// a request was sent.
					setResult(33);
					break;
				case 4:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "好友请求发送失败...", Toast.LENGTH_SHORT).show();
					break;
				case 5:// 资料更新
					mProgressDialog.dismiss();
					setUser((UserBean) msg.obj);
					Toast.makeText(getApplicationContext(), "资料更新成功!", Toast.LENGTH_SHORT).show();
					break;
				case 6:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "资料更新失败...", Toast.LENGTH_SHORT).show();
					break;
				case 7:// 地址, already stored in the current user by the thread
					mProgressDialog.dismiss();
					showUser();
					Toast.makeText(getApplicationContext(), "地址设置成功!", Toast.LENGTH_SHORT).show();
					break;
				case 8:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "地址设置失败...", Toast.LENGTH_SHORT).show();
					break;
				case 9:// 头像
					mProgressDialog.dismiss();
					// hasAvator rises only after the server accepts; after a failure the next
					// upload reuses the same number.
					mUser.hasAvator = newHasAvator;
					showUser();
					Toast.makeText(getApplicationContext(), "头像上传成功!", Toast.LENGTH_SHORT).show();
					break;
				case 10:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "头像上传失败...", Toast.LENGTH_SHORT).show();
					break;
				case 11:// 品牌
					mProgressDialog.dismiss();
					showBrands((List<CarBrandBean>) msg.obj);
					break;
				case 13:// 车系
					mProgressDialog.dismiss();
					showTypes((List<CarTypeBean>) msg.obj);
					break;
				case 15:// 车型
					mProgressDialog.dismiss();
					showCars((List<CarInfoBean>) msg.obj);
					break;
				case 12:
				case 14:
				case 16:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "获取车型库失败...", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	/**
	 * Takes a user sent back by the server; for the own page it becomes the current user, keeping
	 * the password of the log-in; another user becomes the shown other user.
	 */
	private void setUser(UserBean user) {
		if (isOwn) {
			user.password = MyApplication.getCurrentUser().password;
			// On the own page mUser and the current user stay the same object.
			MyApplication.setCurrentUser(user);
		} else {
			// CarInfoActivity reads the private setting from here
			MyApplication.setOtherUser(user);
		}
		mUser = user;
		showUser();
	}

	private void initViews() {
		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		avatorIV = (ImageView) findViewById(R.id.avatorIV);
		usernameTV = (TextView) findViewById(R.id.usernameTV);
		infoTV = (TextView) findViewById(R.id.infoTV);
		homeTV = (TextView) findViewById(R.id.homeTV);
		companyTV = (TextView) findViewById(R.id.companyTV);
		feedBtn = (Button) findViewById(R.id.feedBtn);
		addFriendBtn = (Button) findViewById(R.id.addFriendBtn);
		ownLL = (LinearLayout) findViewById(R.id.ownLL);
		carsLV = (ListView) findViewById(R.id.carsLV);

		mTopbar.setRightIsVisible(false);
		mTopbar.setOnClickListener(new TopBarOnClickListener() {
			@Override
			public void leftClick() {
				finish();
			}

			@Override
			public void rightClick() {
			}
		});
		feedBtn.setOnClickListener(this);
		carsLV.setOnItemClickListener(this);
		// Edit controls get listeners only on the own page; another user's page hides them.
		if (isOwn) {
			mTopbar.setTitleText("我的资料");
			feedBtn.setText("我的动态");
			addFriendBtn.setVisibility(View.GONE);
			avatorIV.setOnClickListener(this);
			findViewById(R.id.editInfoBtn).setOnClickListener(this);
			findViewById(R.id.homeBtn).setOnClickListener(this);
			findViewById(R.id.companyBtn).setOnClickListener(this);
			findViewById(R.id.addCarBtn).setOnClickListener(this);
			findViewById(R.id.logoutBtn).setOnClickListener(this);
		} else {
			mTopbar.setTitleText(mUser.username + "的资料");
			feedBtn.setText("TA的动态");
			findViewById(R.id.editInfoBtn).setVisibility(View.GONE);
			findViewById(R.id.logoutBtn).setVisibility(View.GONE);
			ownLL.setVisibility(View.GONE);
			addFriendBtn.setOnClickListener(this);
		}
	}

	private void showUser() {
		if (!"0".equals(mUser.hasAvator)) {
			// E.g. uid "7" with hasAvator "3" loads ".../7_3.jpg"; "0" means no avatar.
			String picPath = "http://203.0.113.45:8081/assistant/upload/avator/" + mUser.uid + "_"
					+ mUser.hasAvator + ".jpg";
			avatorIV.setTag(picPath);
			new SetURL2ImageViewAsyncTask(avatorIV, MyApplication.getmAvatorCacheDirPath(),
					MyApplication.getmImageCache()).execute(picPath);
		} else {
			avatorIV.setImageResource(R.drawable.head_default);
		}
		usernameTV.setText(mUser.username);
		String info = "性别:" + sexName(mUser.sex) + "  生日:" + mUser.birthday + "\n初次驾车:"
				+ mUser.firstDrive;
		// the phone is as private as the car data in CarInfoActivity
		if (isOwn || "1".equals(mUser.isShowMyPrivate)) {
			info += "  手机:" + mUser.phone;
		}
		infoTV.setText(info);
		homeTV.setText("家:" + mUser.home);
		companyTV.setText("公司:" + mUser.company);

		if (!isOwn && isFriend()) {
			addFriendBtn.setText("已是好友");
			addFriendBtn.setEnabled(false);
		}

		// A new adapter each time, because setUser can replace mUser and with it the cars list;
		// notifyDataSetChanged alone would keep showing the old list.
		mCarAdapter = new GeneralParentAdapter<UserCarInfoBean>(mUser.cars, this,
				R.layout.item_simple_text) {
			@Override
			public void setContent(ViewHolder holder, List<UserCarInfoBean> datas, int position) {
				UserCarInfoBean car = datas.get(position);
				// E.g. "Mine  <brand> <name>"; an empty nickname leaves only brand and name.
				String nickName = "".equals(car.nickName) ? "" : car.nickName + "  ";
				holder.setText(android.R.id.text1, nickName + car.brandName + " " + car.name);
			}
		};
		carsLV.setAdapter(mCarAdapter);
	}

	private String sexName(String sex) {
		if ("0".equals(sex)) {
			return SEXES[0];
		} else if ("1".equals(sex)) {
			return SEXES[1];
		}
		return SEXES[2];
	}

	private boolean isFriend() {
		for (UserBean friend : MyApplication.getCurrentUser().friends) {
			if (friend.uid.equals(mUser.uid)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedBtn:
			Intent newsIntent = new Intent(this, MessageActivity.class);
			// 3 lists the own messages, 4 those of the shown user.
			newsIntent.putExtra("action", isOwn ? 3 : 4);
			startActivity(newsIntent);
			break;
		case R.id.addFriendBtn:
			showProgress("正在发送好友请求,请稍候...");
			new AddFriendReqThread(mHandler, 3, 4, MyApplication.getCurrentUser().uid,
					MyApplication.getCurrentUser().password, mUser.uid).start();
			break;
		case R.id.editInfoBtn:
			showEditDialog();
			break;
		case R.id.homeBtn:
			showAddressDialog(0, "家庭地址", mUser.home);
			break;
		case R.id.companyBtn:
			showAddressDialog(1, "公司地址", mUser.company);
			break;
		case R.id.avatorIV:
			Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("image/*");
			pickIntent.putExtra("return-data", true);
			startActivityForResult(pickIntent, REQUEST_PICK_AVATOR);
			break;
		case R.id.addCarBtn:
			new AlertDialog.Builder(this).setTitle("添加车辆")
					.setItems(new String[] { "从车型库选择", "自定义车辆" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0) {
										showProgress("正在加载车型库,请稍候...");
										// The chain runs brands (11/12), then types (13/14), then
										// cars (15/16), then CarInfoActivity.
										new GetCarBrandsThread(mHandler, 11, 12).start();
									} else {
										startActivityForResult(new Intent(UserInfoActivity.this,
												CarInfoActivity.class), REQUEST_ADD_CAR);
									}
								}
							}).show();
			break;
		case R.id.logoutBtn:
			logout();
			break;
		}
	}

	private void showEditDialog() {
		View layout = getLayoutInflater().inflate(R.layout.item_user_info_edit, null);
		final EditText usernameET = (EditText) layout.findViewById(R.id.usernameET);
		final Spinner sexS = (Spinner) layout.findViewById(R.id.sexS);
		final EditText phoneET = (EditText) layout.findViewById(R.id.phoneET);
		final EditText birthdayET = (EditText) layout.findViewById(R.id.birthdayET);
		final EditText firstDriveET = (EditText) layout.findViewById(R.id.firstDriveET);
		final CheckBox isShowMyPrivateCB = (CheckBox) layout.findViewById(R.id.isShowMyPrivateCB);
		final Spinner currentCarS = (Spinner) layout.findViewById(R.id.currentCarS);
		List<String> carNames = new ArrayList<String>();
		for (UserCarInfoBean car : mUser.cars) {
			carNames.add(car.nickName);
		}
		// Names are added in list order, so a spinner position is also an index into mUser.cars.
		currentCarS.setAdapter(new ArrayAdapter<String>(this, R.layout.item_simple_text, carNames));
		// the current car is kept by its cid; with none yet the first car is offered
		currentCarS.setSelection(Math.max(0, Integer.valueOf(OtherConvert.cid2Position(mUser.currentCarIndex, mUser.cars))));
		sexS.setAdapter(new ArrayAdapter<String>(this, R.layout.item_simple_text, SEXES));
		// the spinner position is the sex code: 0 女, 1 男, 2 保密
		sexS.setSelection("0".equals(mUser.sex) ? 0 : "1".equals(mUser.sex) ? 1 : 2);
		usernameET.setText(mUser.username);
		phoneET.setText(mUser.phone);
		birthdayET.setText(mUser.birthday);
		firstDriveET.setText(mUser.firstDrive);
		isShowMyPrivateCB.setChecked("1".equals(mUser.isShowMyPrivate));

		new AlertDialog.Builder(this).setTitle("编辑资料").setView(layout)
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String username = usernameET.getText().toString();
						// The dialog closes on the button anyway, so the entries are lost.
						if ("".equals(username)) {
							Toast.makeText(getApplicationContext(), "名字不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
						// A copy is edited; mUser changes only when the server's answer arrives as
						// message 5, so a failure leaves the page as it was.
						UserBean edited = new UserBean(mUser);
						edited.username = username;
						// The spinner position is the sex code, matching the order of SEXES.
						edited.sex = String.valueOf(sexS.getSelectedItemPosition());
						edited.phone = phoneET.getText().toString();
						edited.birthday = birthdayET.getText().toString();
						edited.firstDrive = firstDriveET.getText().toString();
						edited.isShowMyPrivate = isShowMyPrivateCB.isChecked() ? "1" : "0";
						// With no cars the spinner has no selection (-1), and currentCarIndex
						// keeps its value.
						if (currentCarS.getSelectedItemPosition() >= 0) {
							edited.currentCarIndex = mUser.cars.get(currentCarS.getSelectedItemPosition()).cid;
						}
						showProgress("正在更新资料,请稍候...");
						new UpdateUserInfoThread(mHandler, edited, 5, 6).start();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * action 0 sets the home address, 1 the company address (SetAddressThread).
	 */
	private void showAddressDialog(final int action, String title, String address) {
		final EditText addressET = new EditText(this);
		addressET.setText(address);
		new AlertDialog.Builder(this).setTitle(title).setView(addressET)
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newAddress = addressET.getText().toString();
						if ("".equals(newAddress)) {
							Toast.makeText(getApplicationContext(), "地址不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
						showProgress("正在设置地址,请稍候...");
						new SetAddressThread(mHandler, 7, 8, action, newAddress).start();
					}
				}).setNegativeButton("取消", null).show();
	}

	private void showBrands(final List<CarBrandBean> brands) {
		String[] names = new String[brands.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = brands.get(i).brandName;
		}
		new AlertDialog.Builder(this).setTitle("选择品牌")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgress("正在加载车系,请稍候...");
						// which indexes names, built in list order, so it picks the matching
						// brand.
						new GetCarTypesThread(mHandler, brands.get(which).brandID, 13, 14).start();
					}
				}).show();
	}

	private void showTypes(final List<CarTypeBean> types) {
		String[] names = new String[types.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = types.get(i).typeName;
		}
		new AlertDialog.Builder(this).setTitle("选择车系")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgress("正在加载车型,请稍候...");
						new GetCarInfosThread(mHandler, types.get(which).typeID, 15, 16).start();
					}
				}).show();
	}

	private void showCars(final List<CarInfoBean> cars) {
		String[] names = new String[cars.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = cars.get(i).name;
		}
		new AlertDialog.Builder(this).setTitle("选择车型")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// a catalogue car not saved yet (cid "-1"); CarInfoActivity adds it
						Intent carInfoIntent = new Intent(UserInfoActivity.this, CarInfoActivity.class);
						carInfoIntent.putExtra("carInfo", new UserCarInfoBean(cars.get(which)));
						startActivityForResult(carInfoIntent, REQUEST_ADD_CAR);
					}
				}).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent carInfoIntent = new Intent(this, CarInfoActivity.class);
		carInfoIntent.putExtra("carInfo", mUser.cars.get(position));
		if (isOwn) {
			// Only the own page can edit a car; cntCarIndex names the row that results 101 and 102
			// change.
			cntCarIndex = position;
			startActivityForResult(carInfoIntent, REQUEST_SHOW_CAR);
		} else {
			startActivity(carInfoIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_PICK_AVATOR:
			if (resultCode == RESULT_OK) {
				uploadAvator(data.getData());
			}
			break;
		case REQUEST_ADD_CAR:
		case REQUEST_SHOW_CAR:
			// CarInfoActivity: 100 added (extra "data"), 101 deleted, 102 updated (extra "data")
			if (resultCode == 100) {
				// An added car goes to the end of the list.
				mUser.cars.add((UserCarInfoBean) data.getSerializableExtra("data"));
			} else if (resultCode == 101) {
				mUser.cars.remove(cntCarIndex);
			} else if (resultCode == 102) {
				mUser.cars.set(cntCarIndex, (UserCarInfoBean) data.getSerializableExtra("data"));
			}
			// Any other result, such as going back, only redraws.
			mCarAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * The avatar is served as upload/avator/<uid>_<hasAvator>.jpg, so each upload takes the next
	 * hasAvator number; the picture is kept in the avatar cache under that name.
	 */
	private void uploadAvator(Uri uri) {
		// "0" gives "1" and "3" gives "4"; a non-numeric hasAvator throws here.
		newHasAvator = String.valueOf(Integer.valueOf(mUser.hasAvator) + 1);
		String newName = mUser.uid + "_" + newHasAvator + ".jpg";
		File file = new File(MyApplication.getmAvatorCacheDirPath(), newName);
		if (OtherConvert.contentUri2File(uri, file, this, true)) {
			showProgress("正在上传头像,请稍候...");
			Map<String, String> params = new HashMap<String, String>();
			// The server gets the same number that names the file.
			params.put("hasavator", newHasAvator);
			new UploadPhotoThread(mHandler, 9, 10, mUser.uid, mUser.password,
					"http://203.0.113.10:8081/assistant/upload_avator.php", file, newName, params)
					.start();
		} else {
			Toast.makeText(this, "读取图片失败...", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Forgets the saved log-in (LoginActivity's "config" mail/password) and goes back to a new log-in
	 * screen, which closes MainActivity and this screen.
	 */
	private void logout() {
		// commit() writes at once, so the log-in screen started next no longer finds the saved
		// mail and password.
		getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("mail")
				.remove("password").commit();
		MyApplication.setCurrentUser(null);
		Intent loginIntent = new Intent(this, LoginActivity.class);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginIntent);
	}
}

/*
 * Shows one car's details so the owner can view, add, edit or delete it, or so another user can
 * view it, and gives the owner tools to compute fuel use per 100 km, pick a buy date, fill the
 * licence plate prefix from a province and city list, and save a QR code. onCreate reads the
 * passed car, builds the views, and initOperation then uses MyApplication.getOtherUser() to choose
 * between the owner's editable form and another user's read-only one. Save and delete hand their
 * data to a background thread, which reports back through mHandler with one pair of message codes
 * per operation. The handler dismisses the progress dialog, shows a toast and sets the activity
 * result: 100 for added, 102 for updated, 101 for deleted. The single cursor field cr is reused
 * for the province and city queries and is closed on destroy.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.GeneralParentAdapter;
import com.example.adapter.ViewHolder;
import com.example.bean.CityBean;
import com.example.bean.ProvinceBean;
import com.example.bean.UserBean;
import com.example.bean.UserCarInfoBean;
import com.example.thread.AddCarThread;
import com.example.thread.DelUserCarThread;
import com.example.thread.UpdateUserCarInfoThread;
import com.example.util.OtherUtils;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;
import com.example.view.Topbar.TopBarOnClickListener;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own listener for clicks, date picks, spinner selections and the QR long click, and
 * each of these handlers switches on the view id.
 */
public class CarInfoActivity extends Activity implements OnClickListener,
		OnDateSetListener, OnItemSelectedListener, OnLongClickListener {
	/**
	 * Created in initHandler after initOperation. It is read only once a save or delete click
	 * starts a thread, so it is set by then.
	 */
	private Handler mHandler;
	private Topbar mTopbar;
	private TextView buyDateV;
	private CheckBox isengineIsBroken , isGearBoxIsBroken , isLightIsBroken;
	private EditText otherInfoET;
	private EditText nickNameET , priceET;// 名称输入框
	private Button delCarBtn;
	private EditText fromET,levelET , brandNameET , typeNameET , carNameET , displacementET;
	private EditText maximumSpeedET , officialAccelerationET , vehicleQualityET ,modelET , ministryOfIntegratedFuelConsumptionET;
	private EditText longHighWithET , bodyStructure1ET , doorNumET , seatNumET , mailVolumeET;
	private EditText yearET , fuleWayET;
	private EditText intakeFormET , fuelFormET , fuelET , environmentalProtectionET;
	private EditText gearboxET , drivingMethodET , bodyStructure2ET;
	private EditText frontBrakeTypeET , brakeTypeET , parkingBrakeTypeET;	
	/**
	 * Private fields. initFields fills them only for the owner, or when the viewed user's
	 * isShowMyPrivate is "1", and disablePrivates disables them for another user.
	 */
	private EditText vehicleIDET, motorNumET, regNumET, licencePlateET,
			cntFuelET, runDistanceET;
	// 油耗计算对话框
	private AlertDialog countDialog;
	/**
	 * Inputs of the fuel dialog, read only by the begin2CountBtn branch of onClick.
	 */
	private EditText kmET, mailET;
	/**
	 * countBtn gets its click listener only in initLicenseData, right after countDialog is built,
	 * so the dialog exists whenever the button can be clicked.
	 */
	private Button beginCountBtn , countBtn;
	
	/**
	 * Made visible only for a car whose cid is not "-1", and only after its QR bitmap has been
	 * built.
	 */
	private ImageView QRCodeIV;
	private CustomProgressDialog mProgressDialog;
	/**
	 * Either MyApplication.getCurrentUser() or the other user being viewed; delete reads its cars
	 * list, uid and password.
	 */
	private UserBean currentUser;
	/**
	 * The car from the "carInfo" extra, null when adding a new car; a successful update replaces
	 * it with the bean the thread returns.
	 */
	private UserCarInfoBean mUserCarInfoBean;
	private DatePickerDialog mDatePickerDialog;
	/**
	 * Database handle and current cursor; cr first holds the province query, then each city query
	 * in turn.
	 */
	private SQLiteDatabase db1;
	private Cursor cr;
	/**
	 * Backing lists owned by the two adapters; they are changed in place and the adapters are then
	 * notified.
	 */
	private List<ProvinceBean> mProDatas;
	private List<CityBean> mCityDatas;
	private GeneralParentAdapter<ProvinceBean> mProAdapter;// 省份
	private GeneralParentAdapter<CityBean> mCityAdapter;// 城市
	/**
	 * proS selects a province, which reloads cityS; the selected city supplies the plate prefix
	 * shown in prefixTV.
	 */
	private Spinner proS, cityS;
	private TextView prefixTV;
	private LinearLayout licenseLayout;
	/**
	 * Holds the full stored cntFuel string set by initFields, then the whole field text after each
	 * change; saving an existing car reads it.
	 */
	private String modFuel;// 记录最后修改内容
	
	/**
	 * Builds the fuel dialog once. Its views are found on the inflated layout, not on the
	 * activity, and it is cancelable so back closes it without computing.
	 */
	private void initCountBuilder() {
		AlertDialog.Builder countBuilder = new AlertDialog.Builder(
				CarInfoActivity.this);
		View layout = getLayoutInflater().inflate(R.layout.count_layout, null);
		mailET = (EditText) layout.findViewById(R.id.mailET);
		kmET = (EditText) layout.findViewById(R.id.kmET);
		beginCountBtn = (Button) layout.findViewById(R.id.begin2CountBtn);
		beginCountBtn.setOnClickListener(this);
		countBuilder.setView(layout);
		countBuilder.setCancelable(true);
		countDialog=countBuilder.create();
	}

	/**
	 * Called only from disablePrivates for the owner of a passed car. Shows the count button and
	 * licence area, wires both spinners to this activity's onItemSelected, and loads provinces;
	 * cities are loaded when a province is selected.
	 */
	private void initLicenseData(){
		initCountBuilder();
		countBtn.setVisibility(View.VISIBLE);
		countBtn.setOnClickListener(this);
		licenseLayout = ((LinearLayout)findViewById(R.id.licenseLayout));
		licenseLayout.setVisibility(View.VISIBLE);
		proS = (Spinner) findViewById(R.id.prosS);
		cityS = (Spinner) findViewById(R.id.cityS);
		prefixTV = (TextView)findViewById(R.id.prefixTV);
		mProDatas = new ArrayList<ProvinceBean>();
		mCityDatas = new ArrayList<CityBean>();
		// Each row shows only the bean's name in text1; the city adapter below does the same.
		mProAdapter = new GeneralParentAdapter<ProvinceBean>(mProDatas, this,
				R.layout.item_simple_text) {
			@Override
			public void setContent(ViewHolder holder,
					List<ProvinceBean> mDatas, int position) {
				holder.setText(android.R.id.text1, mDatas.get(position)
						.getName());
			}
		};
		mCityAdapter = new GeneralParentAdapter<CityBean>(mCityDatas, this,
				R.layout.item_simple_text) {
			@Override
			public void setContent(ViewHolder holder, List<CityBean> mDatas,
					int position) {
				holder.setText(android.R.id.text1, mDatas.get(position)
						.getName());
			}
		};
		proS.setAdapter(mProAdapter);
		cityS.setAdapter(mCityAdapter);
		proS.setOnItemSelectedListener(this);
		cityS.setOnItemSelectedListener(this);
		prefixTV.setOnClickListener(this);

		// 从本地数据库读取省份数据
		db1 = MyApplication.getmAssetsDatabaseManager().getDatabase(
				"cheshouye_data.db");
		// Reads every province row, looking columns up by name so their order does not matter; an
		// empty table leaves the spinner empty.
		cr = db1.rawQuery("select * from province;", null);
		if (cr.moveToFirst()) {
			do {
				mProDatas.add(new ProvinceBean(cr.getString(cr
						.getColumnIndex("province_id")), cr.getString(cr
						.getColumnIndex("province_name")), cr.getString(cr
						.getColumnIndex("province_short_name"))));
			} while (cr.moveToNext());
		}
		// The adapter wraps mProDatas directly, so it must be told the list has grown.
		mProAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car_info);
		// Registers this screen under key 1000 in the app's activity map; onDestroy removes the
		// same key.
		MyApplication.getActivities().put(1000, this);
		// Read before initViews, which uses it to choose the default buy date and to build the QR
		// code.
		mUserCarInfoBean = (UserCarInfoBean) getIntent().getSerializableExtra(
				"carInfo");
		if (mUserCarInfoBean != null) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the notification whose id is 1073741823 minus the cid parsed as an integer.
			nm.cancel(1073741823 - Integer.valueOf(mUserCarInfoBean.cid));	
		}
		// Views must exist before initOperation fills and wires them; the handler is created last,
		// but nothing sends to it until a click.
		initViews();
		initProgressDialog();
		initOperation();
		initHandler();
	}

	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(this);
		// Not cancelable, so the user waits until the thread reports a result.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	private void initOperation() {
		// A null other user means the signed-in owner is editing a car of their own, or adding
		// one.
		if (MyApplication.getOtherUser() == null) {// 本地用户
			currentUser = MyApplication.getCurrentUser();
			mTopbar.setOnClickListener(new TopBarOnClickListener() {

				@Override
				public void rightClick() {
					// Refuses a save when nick name, run distance or current fuel is blank, or
					// when tank volume or official consumption is blank or exactly "-".
					if ("".equals(nickNameET.getText().toString())
							|| "".equals(runDistanceET.getText().toString())
							|| "".equals(cntFuelET.getText().toString())
							|| "-".equals(mailVolumeET.getText().toString())
							|| "".equals(mailVolumeET.getText().toString())
							|| "-".equals(ministryOfIntegratedFuelConsumptionET.getText().toString())
							|| "".equals(ministryOfIntegratedFuelConsumptionET.getText().toString())) {
						Toast.makeText(getApplicationContext(),
								"名字,行驶距离,当前油量,油箱容积,工信部综合油耗为必填项目!", Toast.LENGTH_LONG)
								.show();
					} else {// 没有出现非法数据
						// A fresh bean is built from the fields rather than changing
						// mUserCarInfoBean, so a failed save leaves the held car unchanged.
						UserCarInfoBean tempUserCarInfoBean = new UserCarInfoBean();
						if (mUserCarInfoBean == null) {
							// 新增车辆
							tempUserCarInfoBean.cid = "-1";
							tempUserCarInfoBean.brandID = "-1";
							tempUserCarInfoBean.typeID = "-1";
							tempUserCarInfoBean.carID = "-1";
						} else {
							// 修改车辆
							tempUserCarInfoBean.cid = mUserCarInfoBean.cid;
							tempUserCarInfoBean.brandID = mUserCarInfoBean.brandID;
							tempUserCarInfoBean.typeID = mUserCarInfoBean.typeID;
							tempUserCarInfoBean.carID = mUserCarInfoBean.carID;
						}
						tempUserCarInfoBean.addTime = "";
						tempUserCarInfoBean.uid = MyApplication
								.getCurrentUser().uid;// 获取当前用户ID
						tempUserCarInfoBean.nickName = nickNameET.getText()
								.toString();
						tempUserCarInfoBean.price = priceET.getText()
								.toString();
						
						tempUserCarInfoBean.level = levelET.getText()
								.toString();
						tempUserCarInfoBean.where = fromET.getText()
								.toString();
						tempUserCarInfoBean.year = yearET.getText()
								.toString();
						tempUserCarInfoBean.gearbox = gearboxET.getText()
								.toString();
						tempUserCarInfoBean.longHighWith = longHighWithET.getText()
								.toString();
						tempUserCarInfoBean.bodyStructure1  = bodyStructure1ET.getText()
								.toString();
						tempUserCarInfoBean.maximumSpeed  = maximumSpeedET.getText()
								.toString();
						tempUserCarInfoBean.officialAcceleration  = officialAccelerationET.getText()
								.toString();
						tempUserCarInfoBean.ministryOfIntegratedFuelConsumption  = ministryOfIntegratedFuelConsumptionET.getText()
								.toString();
						tempUserCarInfoBean.vehicleQuality  = vehicleQualityET.getText()
								.toString();
						tempUserCarInfoBean.mailVolume  = mailVolumeET.getText()
								.toString();
						tempUserCarInfoBean.bodyStructure2  = bodyStructure2ET.getText()
								.toString();
						tempUserCarInfoBean.doorNum  = doorNumET.getText()
								.toString();
						tempUserCarInfoBean.seatNum  = seatNumET.getText()
								.toString();
						tempUserCarInfoBean.model  = modelET.getText()
								.toString();
						tempUserCarInfoBean.displacement  = displacementET.getText()
								.toString();
						tempUserCarInfoBean.intakeForm  = intakeFormET.getText()
								.toString();
						tempUserCarInfoBean.fuelForm  = fuelFormET.getText()
								.toString();
						tempUserCarInfoBean.fuel  = fuelET.getText()
								.toString();
						tempUserCarInfoBean.fuleWay  = fuleWayET.getText()
								.toString();
						tempUserCarInfoBean.environmentalProtection  = environmentalProtectionET.getText()
								.toString();
						tempUserCarInfoBean.drivingMethod  = drivingMethodET.getText()
								.toString();
						tempUserCarInfoBean.frontBrakeType  = frontBrakeTypeET.getText()
								.toString();
						tempUserCarInfoBean.brakeType  = brakeTypeET.getText()
								.toString();
						tempUserCarInfoBean.parkingBrakeType  = parkingBrakeTypeET.getText()
								.toString();
						
						tempUserCarInfoBean.nickName = nickNameET.getText()
								.toString();
						tempUserCarInfoBean.VehicleID = vehicleIDET.getText()
								.toString();
						tempUserCarInfoBean.motorNum = motorNumET.getText()
								.toString();
						tempUserCarInfoBean.regNum = regNumET.getText()
								.toString();
						tempUserCarInfoBean.licencePlate = licencePlateET
								.getText().toString();
						// The current fuel is taken from modFuel, not from the field text. The
						// field shows only the integer part of the stored value, while modFuel
						// keeps the full stored value until the user actually types. So an
						// unedited "35.7" is saved as "35.7", not "35". A blank custom car has no
						// stored value, so its typed text is taken.
						tempUserCarInfoBean.cntFuel = mUserCarInfoBean == null ? cntFuelET
								.getText().toString() : modFuel;
						tempUserCarInfoBean.runDistance = runDistanceET
								.getText().toString();
						// Checkbox states are stored as "1" or "0", the same values initFields
						// tests for.
						tempUserCarInfoBean.engineIsBroken = isengineIsBroken
								.isChecked() ? "1" : "0";
						tempUserCarInfoBean.gearBoxIsBroken = isGearBoxIsBroken
								.isChecked() ? "1" : "0";
						tempUserCarInfoBean.lightIsBroken = isLightIsBroken
								.isChecked() ? "1" : "0";
						tempUserCarInfoBean.buyDate = buyDateV.getText()
								.toString();
						tempUserCarInfoBean.otherInfo = otherInfoET.getText()
								.toString();
						tempUserCarInfoBean.brandName = brandNameET
								.getText().toString();
						tempUserCarInfoBean.typeName = typeNameET
								.getText().toString();
						tempUserCarInfoBean.name = carNameET.getText()
								.toString();
						// A passed car whose cid is still "-1" also takes the add path.
						if ("-1".equals(tempUserCarInfoBean.cid)) {
							// 新增车辆
							mProgressDialog.setMessage("正在添加车辆信息,请稍候...");
							mProgressDialog.show();
							// The handler treats 8 as added and 9 as failed; for the update below
							// it treats 12 as updated and 13 as failed.
							new AddCarThread(mHandler, 8, 9, tempUserCarInfoBean)
									.start();
						} else {
							// 修改车辆
							mProgressDialog.setMessage("正在更新车辆信息,请稍候...");
							mProgressDialog.show();
							new UpdateUserCarInfoThread(mHandler,
									tempUserCarInfoBean, 12, 13).start();
						}

					}

				}

				@Override
				public void leftClick() {
					// Leaves without setting a result, so unsaved edits are dropped.
					finish();

				}
			});
		} else {
			// 别人用户
			currentUser = MyApplication.getOtherUser();
			// Another user's car is read-only: the save button is hidden and its callback does
			// nothing.
			mTopbar.setRightIsVisible(false);
			mTopbar.setOnClickListener(new TopBarOnClickListener() {

				@Override
				public void rightClick() {
					// do nothing
				}

				@Override
				public void leftClick() {
					CarInfoActivity.this.finish();
				}
			});
		}

		// Runs only when a car was passed. A new car gets neither step, so it has no date picker,
		// licence area or count button, and buyDateV keeps the default date set in initViews.
		if (mUserCarInfoBean != null) {// 显示车辆信息
			initFields();
			// Delete is offered only to the owner of a car that already has a cid.
			if (!"-1".equals(mUserCarInfoBean.cid)) {
				if (MyApplication.getOtherUser() == null) {
					delCarBtn.setVisibility(View.VISIBLE);
					delCarBtn.setOnClickListener(this);
				}
			}
			disablePrivates();

		}

	}

	private void initHandler() {
		// A Handler built with no Looper binds to the creating thread, here the main thread, so
		// handleMessage may update views.
		mHandler = new Handler() {
			// Reused for each success result; a new Intent is made every time.
			private Intent data;

			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 添加车辆
				case 8:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "添加车辆成功!",
							Toast.LENGTH_SHORT).show();
					// Returns the added car under "data" with result 100 and closes the screen.
					data = new Intent();
					data.putExtra("data", (UserCarInfoBean) msg.obj);
					setResult(100, data);
					finish();
					break;
				case 9:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "添加车辆失败...",
							Toast.LENGTH_SHORT).show();
					break;
				// 更新车辆
				case 12:
					mProgressDialog.dismiss();
					// Takes the bean the thread returns and redraws the fields. Result 102 is set,
					// but the screen stays open, so the caller gets it when the user leaves.
					mUserCarInfoBean = (UserCarInfoBean) msg.obj;
					Toast.makeText(getApplicationContext(), "资料更新成功!",
							Toast.LENGTH_SHORT).show();
					data = new Intent();
					data.putExtra("data", mUserCarInfoBean);
					setResult(102, data);
					initFields();
					break;
				case 13:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "资料更新失败...",
							Toast.LENGTH_SHORT).show();
					break;

				// 删除车辆
				case 20:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "删除成功!",
							Toast.LENGTH_SHORT).show();
					// Result 101 carries no data, because the car no longer exists.
					setResult(101);
					finish();
					break;
				case 21:
					mProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "删除失败...",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	/**
	 * Copies mUserCarInfoBean into the views; it runs on create and again after every successful
	 * update. Each checkbox is on only for "1".
	 */
	private void initFields() {
		if ("1".equals(mUserCarInfoBean.engineIsBroken)) {
			isengineIsBroken.setChecked(true);
		} else {
			isengineIsBroken.setChecked(false);
		}
		if ("1".equals(mUserCarInfoBean.gearBoxIsBroken)) {
			isGearBoxIsBroken.setChecked(true);
		} else {
			isGearBoxIsBroken.setChecked(false);
		}
		if ("1".equals(mUserCarInfoBean.lightIsBroken)) {
			isLightIsBroken.setChecked(true);
		} else {
			isLightIsBroken.setChecked(false);
		}

		nickNameET.setText(mUserCarInfoBean.nickName);
		priceET.setText(mUserCarInfoBean.price);
		fromET.setText(mUserCarInfoBean.where);
		buyDateV.setText(mUserCarInfoBean.buyDate);
		levelET.setText(mUserCarInfoBean.level);
		brandNameET.setText(mUserCarInfoBean.brandName);
		typeNameET.setText(mUserCarInfoBean.typeName);
		carNameET.setText(mUserCarInfoBean.name);
		displacementET.setText(mUserCarInfoBean.displacement);
		maximumSpeedET.setText(mUserCarInfoBean.maximumSpeed);
		officialAccelerationET.setText(mUserCarInfoBean.officialAcceleration);
		ministryOfIntegratedFuelConsumptionET.setText(mUserCarInfoBean.ministryOfIntegratedFuelConsumption);
		vehicleQualityET.setText(mUserCarInfoBean.vehicleQuality);
		longHighWithET.setText(mUserCarInfoBean.longHighWith);
		bodyStructure1ET.setText(mUserCarInfoBean.bodyStructure1);
		doorNumET.setText(mUserCarInfoBean.doorNum);
		seatNumET.setText(mUserCarInfoBean.seatNum);
		mailVolumeET.setText(mUserCarInfoBean.mailVolume);
		modelET.setText(mUserCarInfoBean.model);
		intakeFormET.setText(mUserCarInfoBean.intakeForm);
		fuelFormET.setText(mUserCarInfoBean.fuelForm);
		fuleWayET.setText(mUserCarInfoBean.fuleWay);
		fuelET.setText(mUserCarInfoBean.fuel);
		yearET.setText(mUserCarInfoBean.year);
		environmentalProtectionET.setText(mUserCarInfoBean.environmentalProtection);
		gearboxET.setText(mUserCarInfoBean.gearbox);
		drivingMethodET.setText(mUserCarInfoBean.drivingMethod);
		bodyStructure2ET.setText(mUserCarInfoBean.bodyStructure2);
		frontBrakeTypeET.setText(mUserCarInfoBean.frontBrakeType);
		brakeTypeET.setText(mUserCarInfoBean.brakeType);
		parkingBrakeTypeET.setText(mUserCarInfoBean.parkingBrakeType);
		
		
		// Private values are shown to the owner, or to another user only when the viewed user's
		// isShowMyPrivate is "1".
		if (MyApplication.getOtherUser() == null
				|| ("1".equals(currentUser.isShowMyPrivate))) {
			vehicleIDET.setText(mUserCarInfoBean.VehicleID);
			motorNumET.setText(mUserCarInfoBean.motorNum);
			regNumET.setText(mUserCarInfoBean.regNum);
			licencePlateET.setText(mUserCarInfoBean.licencePlate);
			// A cast truncates toward zero, so -0.5 shows as "0". Double.parseDouble needs cntFuel
			// to be numeric text.
			double intFuel = Double.parseDouble(mUserCarInfoBean.cntFuel);
			cntFuelET.setText(String.valueOf((int) intFuel));
			// modFuel is set after setText, since after an update the watcher added by the first
			// call sees that setText too. Only later user edits replace it.
			modFuel = mUserCarInfoBean.cntFuel;
			cntFuelET.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Stores the whole field text, not only the changed span, so a user edit is
					// saved exactly as typed.
					modFuel = cntFuelET.getText().toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// Run distance and other info are private too, so they stay empty for a viewer who may
			// not see them.
			runDistanceET.setText(mUserCarInfoBean.runDistance);
			otherInfoET.setText(mUserCarInfoBean.otherInfo);
		}

	}

	/**
	 * For the owner it sets up the date picker, makes the buy date clickable and prepares the
	 * licence and fuel tools. For another user it disables every input, so shown values cannot be
	 * edited.
	 */
	private void disablePrivates() {
		if (MyApplication.getOtherUser() == null) {
			// Starts at today. Calendar.MONTH is zero-based, as DatePickerDialog expects, and
			// Calendar.DATE is the day of the month.
			mDatePickerDialog = new DatePickerDialog(this,
					this, Calendar.getInstance().get(Calendar.YEAR), Calendar
							.getInstance().get(Calendar.MONTH), Calendar
							.getInstance().get(Calendar.DATE));
			buyDateV.setOnClickListener(this);
			initLicenseData();
		} else {
			fromET.setEnabled(false);
			levelET.setEnabled(false);
			brandNameET.setEnabled(false);
			typeNameET.setEnabled(false);
			carNameET.setEnabled(false);
			displacementET.setEnabled(false);
			maximumSpeedET.setEnabled(false);
			officialAccelerationET.setEnabled(false);
			ministryOfIntegratedFuelConsumptionET.setEnabled(false);
			vehicleQualityET.setEnabled(false);
			longHighWithET.setEnabled(false);
			bodyStructure1ET.setEnabled(false);
			doorNumET.setEnabled(false);
			seatNumET.setEnabled(false);
			yearET.setEnabled(false);
			fuleWayET.setEnabled(false);
			mailVolumeET.setEnabled(false);
			modelET.setEnabled(false);
			intakeFormET.setEnabled(false);
			fuelFormET.setEnabled(false);
			fuelET.setEnabled(false);
			environmentalProtectionET.setEnabled(false);
			gearboxET.setEnabled(false);
			drivingMethodET.setEnabled(false);
			bodyStructure2ET.setEnabled(false);
			frontBrakeTypeET.setEnabled(false);
			brakeTypeET.setEnabled(false);
			parkingBrakeTypeET.setEnabled(false);
			
			nickNameET.setEnabled(false);
			vehicleIDET.setEnabled(false);
			motorNumET.setEnabled(false);
			regNumET.setEnabled(false);
			licencePlateET.setEnabled(false);
			cntFuelET.setEnabled(false);
			runDistanceET.setEnabled(false);
			buyDateV.setEnabled(false);
			isengineIsBroken.setEnabled(false);
			isGearBoxIsBroken.setEnabled(false);
			isLightIsBroken.setEnabled(false);
			otherInfoET.setEnabled(false);
			priceET.setEnabled(false);
		}
	}

	/**
	 * Finds every view and caps input lengths; the car's values are filled later by initFields.
	 */
	private void initViews() {
		mTopbar = (Topbar) findViewById(R.id.carInfoTB);

		// One filter array is shared by all fields with the same limit; setFilters replaces a
		// field's filters, so each field ends up with exactly one cap.
		InputFilter[] theLengthFilter_160 = { new InputFilter.LengthFilter(160) };
		InputFilter[] theLengthFilter_40 = { new InputFilter.LengthFilter(40) };
		InputFilter[] theLengthFilter_32 = { new InputFilter.LengthFilter(32) };
		InputFilter[] theLengthFilter_24 = { new InputFilter.LengthFilter(24) };
		InputFilter[] theLengthFilter_16 = { new InputFilter.LengthFilter(16) };
		InputFilter[] theLengthFilter_8 = { new InputFilter.LengthFilter(8) };
		InputFilter[] theLengthFilter_7 = { new InputFilter.LengthFilter(7) };
		nickNameET = ((EditText) findViewById(R.id.nickNameET));
		// A nick name is capped at 8 characters; the plate below is capped at 7.
		nickNameET.setFilters(theLengthFilter_8);
		vehicleIDET = ((EditText) findViewById(R.id.vehicleIDET));
		vehicleIDET.setFilters(theLengthFilter_24);
		motorNumET = ((EditText) findViewById(R.id.motorNumET));
		motorNumET.setFilters(theLengthFilter_16);
		regNumET = ((EditText) findViewById(R.id.regNumET));
		regNumET.setFilters(theLengthFilter_32);
		licencePlateET = ((EditText) findViewById(R.id.licencePlateET));
		licencePlateET.setFilters(theLengthFilter_7);
		cntFuelET = ((EditText) findViewById(R.id.cntFuelET));
		cntFuelET.setFilters(theLengthFilter_8);

		countBtn = ((Button)findViewById(R.id.countDialogBtn));
		runDistanceET = ((EditText) findViewById(R.id.runDistanceET));
		runDistanceET.setFilters(theLengthFilter_32);

		buyDateV = ((TextView) findViewById(R.id.buyDateV));
		isengineIsBroken = ((CheckBox) findViewById(R.id.isEngineBroken));
		isGearBoxIsBroken = ((CheckBox) findViewById(R.id.isGearBoxIsBroken));
		isLightIsBroken = ((CheckBox) findViewById(R.id.isLightIsBroken));
		otherInfoET = ((EditText) findViewById(R.id.otherInfoET));
		otherInfoET.setFilters(theLengthFilter_160);
		priceET = ((EditText) findViewById(R.id.priceET));
		priceET.setFilters(theLengthFilter_40);
		yearET = ((EditText) findViewById(R.id.yearET));
		yearET.setFilters(theLengthFilter_40);
		fromET = ((EditText) findViewById(R.id.fromET));
		fromET.setFilters(theLengthFilter_40);
		levelET = ((EditText) findViewById(R.id.levelET));
		levelET.setFilters(theLengthFilter_40);
		brandNameET = ((EditText) findViewById(R.id.brandNameET));
		brandNameET.setFilters(theLengthFilter_40);
		typeNameET = ((EditText) findViewById(R.id.typeNameET));
		typeNameET.setFilters(theLengthFilter_40);
		carNameET = ((EditText) findViewById(R.id.carNameET));
		carNameET.setFilters(theLengthFilter_40);
		displacementET = ((EditText) findViewById(R.id.displacementET));
		displacementET.setFilters(theLengthFilter_40);
		maximumSpeedET = ((EditText) findViewById(R.id.maximumSpeedET));
		maximumSpeedET.setFilters(theLengthFilter_40);
		officialAccelerationET = ((EditText) findViewById(R.id.officialAccelerationET));
		officialAccelerationET.setFilters(theLengthFilter_40);
		ministryOfIntegratedFuelConsumptionET = ((EditText) findViewById(R.id.ministryOfIntegratedFuelConsumptionET));
		ministryOfIntegratedFuelConsumptionET.setFilters(theLengthFilter_40);
		longHighWithET = ((EditText) findViewById(R.id.longHighWithET));
		longHighWithET.setFilters(theLengthFilter_40);
		vehicleQualityET = ((EditText) findViewById(R.id.vehicleQualityET));
		vehicleQualityET.setFilters(theLengthFilter_40);
		bodyStructure1ET = ((EditText) findViewById(R.id.bodyStructure1ET));
		bodyStructure1ET.setFilters(theLengthFilter_40);
		doorNumET = ((EditText) findViewById(R.id.doorNumET));
		doorNumET.setFilters(theLengthFilter_40);
		seatNumET = ((EditText) findViewById(R.id.seatNumET));
		seatNumET.setFilters(theLengthFilter_40);
		mailVolumeET = ((EditText) findViewById(R.id.mailVolumeET));
		mailVolumeET.setFilters(theLengthFilter_40);
		modelET = ((EditText) findViewById(R.id.modelET));
		modelET.setFilters(theLengthFilter_40);
		intakeFormET = ((EditText) findViewById(R.id.intakeFormET));
		intakeFormET.setFilters(theLengthFilter_40);
		fuelFormET = ((EditText) findViewById(R.id.fuelFormET));
		fuelFormET.setFilters(theLengthFilter_40);
		fuelET = ((EditText) findViewById(R.id.fuelET));
		fuelET.setFilters(theLengthFilter_40);
		fuleWayET = ((EditText) findViewById(R.id.fuelWayET));
		fuleWayET.setFilters(theLengthFilter_40);
		environmentalProtectionET = ((EditText) findViewById(R.id.environmentalProtectionET));
		environmentalProtectionET.setFilters(theLengthFilter_40);
		gearboxET = ((EditText) findViewById(R.id.gearboxET));
		gearboxET.setFilters(theLengthFilter_40);
		drivingMethodET = ((EditText) findViewById(R.id.drivingMethodET));
		drivingMethodET.setFilters(theLengthFilter_40);	
		bodyStructure2ET = ((EditText) findViewById(R.id.bodyStructure2ET));
		bodyStructure2ET.setFilters(theLengthFilter_40);	
		frontBrakeTypeET = ((EditText) findViewById(R.id.frontBrakeTypeET));
		frontBrakeTypeET.setFilters(theLengthFilter_40);	
		brakeTypeET = ((EditText) findViewById(R.id.brakeTypeET));
		brakeTypeET.setFilters(theLengthFilter_40);	
		parkingBrakeTypeET = ((EditText) findViewById(R.id.parkingBrakeTypeET));
		parkingBrakeTypeET.setFilters(theLengthFilter_40);	
		
		QRCodeIV = (ImageView) findViewById(R.id.QRCodeIV);
		delCarBtn = (Button) findViewById(R.id.delCarBtn);

		// A new car defaults to today. One is added because Calendar.MONTH is zero-based, and
		// nothing is zero-padded, so month 0, day 5 gives "-1-5", the same form onDateSet writes.
		if (mUserCarInfoBean == null) {
			buyDateV.setText(Calendar.getInstance().get(Calendar.YEAR) + "-"
					+ (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-"
					+ Calendar.getInstance().get(Calendar.DATE));
		}
		if (mUserCarInfoBean != null) {
			// The QR code encodes "type=car;id=" plus the cid at 400 pixels. If encoding throws,
			// the error is logged and the image stays hidden with no long-press, since both are
			// set only after success.
			if (!"-1".equals(mUserCarInfoBean.cid)) {
				try {
					Bitmap mBitmap = EncodingHandler.createQRCode(
							"type=car;id=" + mUserCarInfoBean.cid, 400);
					QRCodeIV.setImageBitmap(mBitmap);
					QRCodeIV.setVisibility(View.VISIBLE);
					QRCodeIV.setOnLongClickListener(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.begin2CountBtn:
			String mailStr = mailET.getText().toString();
			String kmStr = kmET.getText().toString();
			// A blank field is refused and the dialog stays open.
			if ("".equals(mailStr) || "".equals(kmStr)) {
				Toast.makeText(this, "请填写完成...", Toast.LENGTH_SHORT).show();
			} else {
				// The result is fuel per 100 km. For example, 40 fuel over 500 km gives 500 / 100
				// = 5, and 40 / 5 = 8.0. Text that is not a number, such as a lone ".", is refused
				// like a blank.
				double tempMail, tempKm;
				try {
					tempMail = Double.valueOf(mailStr);
					tempKm = Double.valueOf(kmStr) / 100;
				} catch (NumberFormatException e) {
					Toast.makeText(this, "请填写完成...", Toast.LENGTH_SHORT).show();
					break;
				}
				// For example, 40 over 300 km gives 40 / 3 = 13.333333333333334, and that full
				// double text is written unrounded.
				double result = tempMail / tempKm;
				Toast.makeText(this, "计算完成,已经为你填写相关字段", Toast.LENGTH_SHORT).show();
				// The first dialog value is copied into mailVolumeET, and the result goes into the
				// official consumption field.
				mailVolumeET.setText(mailStr);
				ministryOfIntegratedFuelConsumptionET.setText(String.valueOf(result));
				// Dismissed only after a successful computation, so after a refusal the user can
				// correct the inputs.
				countDialog.dismiss();
			}
			break;
		case R.id.countDialogBtn:
			countDialog.show();
			break;
		case R.id.prefixTV:
			// Replaces the whole plate text with the selected city's car_head prefix.
			licencePlateET.setText(mCityDatas.get(cityS.getSelectedItemPosition()).car_head);
			break;
		case R.id.buyDateV:
			// The tag lets onDateSet tell which picker fired.
			mDatePickerDialog.getDatePicker().setTag("buydate");
			mDatePickerDialog.show();
			break;
		case R.id.delCarBtn:
			if (mUserCarInfoBean == null) {
				finish();
			} else {
				// The last remaining car cannot be deleted.
				if (currentUser.cars.size() == 1) {
					Toast.makeText(getApplicationContext(), "至少保留一辆车",
							Toast.LENGTH_SHORT).show();
				} else {
					mProgressDialog.setMessage("正在删除车辆,请稍候...");
					mProgressDialog.show();
					// Sends uid, password and cid; the handler treats 20 as deleted and 21 as
					// failed.
					new DelUserCarThread(mHandler, currentUser.uid,
							currentUser.password, mUserCarInfoBean.cid, 20, 21)
							.start();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Only the buy-date picker is handled. monthOfYear is zero-based, so monthOfYear 2 with
		// day 5 writes "-3-5".
		if ("buydate".equals(view.getTag())) {
			buyDateV.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.prosS:// 选定省份
			// The city list is replaced for the chosen province. The earlier cursor is closed
			// before the field is reassigned, and the last one is closed in onDestroy.
			cr.close();
			// The province id from the selected bean is joined directly into the query text.
			cr = db1.rawQuery("select * from city where province_id = "
					+ mProDatas.get(position).getID() + ";", null);
			mCityDatas.clear();
			if (cr.moveToFirst()) {
				do {
					mCityDatas.add(new CityBean(cr.getString(cr
							.getColumnIndex("city_id")), cr.getString(cr
							.getColumnIndex("province_id")), cr.getString(cr
							.getColumnIndex("city_name")), cr.getString(cr
							.getColumnIndex("car_head")), cr.getString(cr
							.getColumnIndex("engineno")), cr.getString(cr
							.getColumnIndex("classno")), cr.getString(cr
							.getColumnIndex("registno")), cr.getString(cr
							.getColumnIndex("vcode"))));
				} while (cr.moveToNext());
			}
			mCityAdapter.notifyDataSetChanged();
			// Resets to the first city and shows its prefix at once.
			cityS.setSelection(0);
			prefixTV.setText(mCityDatas.get(0).car_head);
			break;
		case R.id.cityS:
			// Reads the spinner's selected position, which matches the position argument here.
			prefixTV.setText(mCityDatas.get(cityS.getSelectedItemPosition()).car_head);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the database reference is dropped; the cursor still open is closed here.
		db1 = null;
		if (cr != null) {
			cr.close();
			cr = null;
		}
		MyApplication.getActivities().remove(1000);
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.QRCodeIV:
			FileOutputStream fout = null;
			try {
				// The file is named by cid in the external storage root. An existing file is not
				// rewritten, and the toast still says saved.
				File file = new File(Environment.getExternalStorageDirectory(),
						"carInfo_" + mUserCarInfoBean.cid + ".png");
				if (!file.exists()) {
					Bitmap bm = ((BitmapDrawable) ((ImageView) v).getDrawable())
							.getBitmap();
					// The bitmap is drawn over white before saving.
					bm = OtherUtils.addBackground2Bitmap(bm, Color.WHITE);
					fout = new FileOutputStream(file);
					// PNG is lossless, so the quality value 100 has no effect.
					bm.compress(Bitmap.CompressFormat.PNG, 100, fout);
				}
				// A failure while writing skips this toast, and the exception is only logged.
				Toast.makeText(this, "二维码已保存", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The stream is closed in finally, even when compress throws.
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}

		// Returns false, so the long click is not consumed and other handlers may still run.
		return false;
	}

}

/*
 * Lets the current user bind one of their cars to a city for automatic violation queries, and list
 * or delete those bindings. Provinces come from the bundled city database. Choosing a province
 * reloads its cities. Every province, city or car choice runs canQuery, which checks the car's
 * engine, frame and certificate numbers against what the city needs and enables or disables the
 * bind button. Binding inserts a row into the bindings database under the next id and appends it
 * to the list. A confirmed long-press deletes the row by that id. cr1 and cr2 are reused across
 * calls and closed in onDestroy.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.GeneralParentAdapter;
import com.example.adapter.ViewHolder;
import com.example.bean.CityBean;
import com.example.bean.DisobeyQueryBean;
import com.example.bean.ProvinceBean;
import com.example.bean.SimpleCarBean;
import com.example.bean.UserCarInfoBean;
import com.example.util.OtherConvert;
import com.example.view.Topbar;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置违章自动查询
 */
public class SetAutoQueryDisobeyActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
	
	private Spinner proS, cityS, carsS;
	private Button bindBtn;
	private List<ProvinceBean> mProDatas;
	private List<CityBean> mCityDatas;
	/**
	 * Rows shown in the ListView; each bean keeps the row id in the data table, which deletion
	 * uses.
	 */
	private List<DisobeyQueryBean> mDatas;
	private GeneralParentAdapter<ProvinceBean> mProAdapter;
	private GeneralParentAdapter<CityBean> mCityAdapter;
	private GeneralParentAdapter<DisobeyQueryBean> mAdapter;
	
	/**
	 * Source of the province and city tables; db2 below holds the saved bindings in its data
	 * table.
	 */
	private SQLiteDatabase db1;
	private SQLiteDatabase db2;
	private Cursor cr1;
	private Cursor cr2;
	
	private ListView mListView;
	private int idBegin;//下一条绑定信息使用的id，每添加一条加一
	
	/**
	 * 用户车辆下拉框的适配器
	 */
	private GeneralParentAdapter<SimpleCarBean> mCarsAdapter;
	private List<SimpleCarBean> mCarsDatas;//用户所有车辆的id及对应名字的list
	
	private TextView tipTV;//当没有数据时显示的提示
	
	private Topbar mTopbar;
	
	private LinearLayout helperLL;//辅助信息LL
	
	private int cntPostion;//用来记录当前被长按删除的绑定信息的位置
	private AlertDialog delConfirmDialog;//询问删除绑定信息的dialog
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_auto_query_disobey);
		initViews();
		// initViews must run first because initDatas attaches adapters and listeners to the views
		// it finds.
		initDatas();
		
		mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {
			
			@Override
			public void rightClick() {}
			
			@Override
			public void leftClick() {
				finish();
			}
		});
	}
	
	private void initViews() {
		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		mTopbar.setRightIsVisible(false);
		proS = (Spinner) findViewById(R.id.prosS);
		cityS = (Spinner) findViewById(R.id.cityS);
		helperLL = (LinearLayout) findViewById(R.id.helperLL);
		helperLL.setVisibility(View.GONE);
		carsS = (Spinner) findViewById(R.id.carsS);
		bindBtn = (Button) findViewById(R.id.bindBtn);
		mListView = (ListView) findViewById(R.id.mListView);
		tipTV = (TextView) findViewById(R.id.tipTV);
		
		initDelDialog();
	}
	
	private void initDelDialog() {
		// The positive button calls this activity's DialogInterface.onClick, which does the
		// delete. The negative button only dismisses. setCancelable(false) stops the back key from
		// closing the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.mAlertDialog);
		builder.setMessage("是否需要该条绑定信息?");
		builder.setCancelable(false);
		builder.setPositiveButton("是", this);
		builder.setNegativeButton("否", null);
		delConfirmDialog = builder.create();
	}
	
	private void initDatas() {
		mCarsDatas = new ArrayList<SimpleCarBean>();
		// Entries follow the user's cars list, each labelled "nickName-brandName" and keyed by the
		// car's cid.
		for (UserCarInfoBean userCar : MyApplication.getCurrentUser().cars) {
			mCarsDatas.add(new SimpleCarBean(userCar.cid, userCar.nickName + "-" + userCar.brandName));
		}
		mCarsAdapter = new GeneralParentAdapter<SimpleCarBean>(mCarsDatas, this, R.layout.item_simple_text) {

			@Override
			public void setContent(ViewHolder holder, List<SimpleCarBean> mDatas, int position) {
				holder.setText(android.R.id.text1, mDatas.get(position).getName());
			}
		};
		carsS.setAdapter(mCarsAdapter);
		
		mProDatas = new ArrayList<ProvinceBean>();
		mCityDatas = new ArrayList<CityBean>();
		mDatas = new ArrayList<DisobeyQueryBean>();
		mProAdapter = new GeneralParentAdapter<ProvinceBean>(mProDatas, this, R.layout.item_simple_text) {

			@Override
			public void setContent(ViewHolder holder, List<ProvinceBean> mDatas, int position) {
				holder.setText(android.R.id.text1, mDatas.get(position).getName());
			}
		};
		mCityAdapter = new GeneralParentAdapter<CityBean>(mCityDatas, this, R.layout.item_simple_text) {

			@Override
			public void setContent(ViewHolder holder, List<CityBean> mDatas, int position) {
				holder.setText(android.R.id.text1 ,mDatas.get(position).getName());
			}
		};
		mAdapter = new GeneralParentAdapter<DisobeyQueryBean>(mDatas, this, R.layout.item_simple_text) {

			@Override
			public void setContent(ViewHolder holder, List<DisobeyQueryBean> mDatas, int position) {
				holder.setText(android.R.id.text1, mDatas.get(position).getName());
			}
		};
		
		// mDatas is still empty here, so the tip shows until the bindings are loaded below.
		if (mDatas.size() == 0) {
			tipTV.setVisibility(View.VISIBLE);
		} else {
			tipTV.setVisibility(View.GONE);
		}
		
		proS.setAdapter(mProAdapter);
		cityS.setAdapter(mCityAdapter);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemLongClickListener(this);//添加长按itemlistener，长按表示删除该条自动绑定条目
		proS.setOnItemSelectedListener(this);
		cityS.setOnItemSelectedListener(this);
		carsS.setOnItemSelectedListener(this);
		bindBtn.setOnClickListener(this);
		
		db1 = MyApplication.getmAssetsDatabaseManager().getDatabase("cheshouye_data.db");
		db2 = MyApplication.getmAssetsDatabaseManager().getDatabase("auto_query_disobey.db");
		cr1 = db1.rawQuery("select * from province;", null);
		cr2 = db2.rawQuery("select * from data;", null);
		// The id is taken from every user's rows, not just this user's: if the last row returned
		// has id "7", idBegin becomes 8.
		if (cr2.getCount() == 0) {
			idBegin = 0;
		}else {
			cr2.moveToLast();//移动到最后一个
			idBegin = Integer.valueOf(cr2.getString(cr2.getColumnIndex("id"))) + 1;
		}
		// This replaces the all-rows cursor, closed first, with one limited to the current user.
		cr2.close();
		// Only this user's bindings are listed; the all-rows query above served only to find the
		// next id.
		cr2 = db2.rawQuery("select * from data where uid = " + MyApplication.getCurrentUser().uid + ";", null);
		// Fills the province spinner. Its initial selection then reaches onItemSelected, which
		// loads the first province's cities.
		if (cr1.moveToFirst()) {
			do {
				mProDatas.add(new ProvinceBean(cr1.getString(cr1.getColumnIndex("province_id")), cr1.getString(cr1.getColumnIndex("province_name")), cr1.getString(cr1.getColumnIndex("province_short_name"))));
			} while (cr1.moveToNext());
		}
		mProAdapter.notifyDataSetChanged();
		if (cr2.moveToFirst()) {
			do {
				// cid2Position turns the stored cid into an index in the user's cars list so the
				// car's names can be shown. Each label reads "nickName-brandName-cityName", and
				// the stored id is kept for deletion.
				UserCarInfoBean carInfoBean = MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(cr2.getString(cr2.getColumnIndex("cid")), MyApplication.getCurrentUser().cars)));
				mDatas.add(new DisobeyQueryBean(carInfoBean.nickName + "-" + carInfoBean.brandName + "-" + cr2.getString(cr2.getColumnIndex("city_name")), cr2.getString(cr2.getColumnIndex("id"))));
			} while (cr2.moveToNext());
		}
		mAdapter.notifyDataSetChanged();
		if (mDatas.size() == 0) {
			tipTV.setVisibility(View.VISIBLE);
		} else {
			tipTV.setVisibility(View.GONE);
		}
		mProAdapter.notifyDataSetChanged();//通知第一个spinner刷新页面
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.prosS:
			// Closes the previous cursor, at first the province cursor, before cr1 is replaced by
			// the city query.
			cr1.close();
			cr1 = db1.rawQuery("select * from city where province_id = " + mProDatas.get(position).getID() + ";", null);
			mCityDatas.clear();
			if (cr1.moveToFirst()) {
				do {
					mCityDatas.add(new CityBean(cr1.getString(cr1.getColumnIndex("city_id")), cr1.getString(cr1.getColumnIndex("province_id")), cr1.getString(cr1.getColumnIndex("city_name")), cr1.getString(cr1.getColumnIndex("car_head")), cr1.getString(cr1.getColumnIndex("engineno")), cr1.getString(cr1.getColumnIndex("classno")), cr1.getString(cr1.getColumnIndex("registno")), cr1.getString(cr1.getColumnIndex("vcode"))));
				} while (cr1.moveToNext());
			}
			mCityAdapter.notifyDataSetChanged();
			// Resets the city choice so canQuery reads an index that exists in the refilled city
			// list.
			cityS.setSelection(0);
			
			//判断是否可以查询
			canQuery();
			break;
		case R.id.cityS:
		case R.id.carsS:
			//判断是否可以查询
			canQuery();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each of the city's three fields is read the same way: "-1" means the full value is needed
	 * with a fixed minimum length (3 for engine, 17 for frame, 6 for certificate), "0" means the
	 * value is not needed, and any other number N means at least N characters. For example,
	 * engineno "6" with a 5-character motorNum shows a toast and disables the button. The checks
	 * run in the order engine, frame, certificate. The first two return on failure, so only one
	 * toast appears and a later pass cannot re-enable the button.
	 */
	private void canQuery() {
		if ("-1".equals(mCityDatas.get(cityS.getSelectedItemPosition()).engineno)) {
			if (MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(mCarsDatas.get(carsS.getSelectedItemPosition()).getID(), MyApplication.getCurrentUser().cars))).motorNum.length() < 3) {
				Toast.makeText(this, "请修改该车信息(完整发动机号)", Toast.LENGTH_SHORT).show();
				bindBtn.setEnabled(false);
				return;
			} else {
				bindBtn.setEnabled(true);
			}
		} else if ("0".equals(mCityDatas.get(cityS.getSelectedItemPosition()).engineno)) {
			bindBtn.setEnabled(true);
		} else {
			if (MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(mCarsDatas.get(carsS.getSelectedItemPosition()).getID(), MyApplication.getCurrentUser().cars))).motorNum.length() < Integer.valueOf(mCityDatas.get(cityS.getSelectedItemPosition()).engineno)) {
				Toast.makeText(this, "请修改该车信息(发动机号后 " + mCityDatas.get(cityS.getSelectedItemPosition()).engineno + " 位或以上)", Toast.LENGTH_SHORT).show();
				bindBtn.setEnabled(false);
				return;
			} else {
				bindBtn.setEnabled(true);
			}
		}
		
		if ("-1".equals(mCityDatas.get(cityS.getSelectedItemPosition()).classno)) {
			if (MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(mCarsDatas.get(carsS.getSelectedItemPosition()).getID(), MyApplication.getCurrentUser().cars))).VehicleID.length() < 17) {
				Toast.makeText(this, "请修改该车信息(完整车架号)", Toast.LENGTH_SHORT).show();
				bindBtn.setEnabled(false);
				return;
			} else {
				bindBtn.setEnabled(true);
			}
		} else if ("0".equals(mCityDatas.get(cityS.getSelectedItemPosition()).classno)) {
			bindBtn.setEnabled(true);
		} else {
			if (MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(mCarsDatas.get(carsS.getSelectedItemPosition()).getID(), MyApplication.getCurrentUser().cars))).VehicleID.length() < Integer.valueOf(mCityDatas.get(cityS.getSelectedItemPosition()).classno)) {
				Toast.makeText(this, "请修改该车信息(车架号后 " + mCityDatas.get(cityS.getSelectedItemPosition()).classno + " 位或以上)", Toast.LENGTH_SHORT).show();
				bindBtn.setEnabled(false);
				return;
			} else {
				bindBtn.setEnabled(true);
			}
		}
		
		// This is the last check, so no return is needed after a failure.
		if ("-1".equals(mCityDatas.get(cityS.getSelectedItemPosition()).registno)) {//当前城市的证书信息标识
			if (MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(mCarsDatas.get(carsS.getSelectedItemPosition()).getID(), MyApplication.getCurrentUser().cars))).regNum.length() < 6) {
				Toast.makeText(this, "请修改该车信息(完整证书编号)", Toast.LENGTH_SHORT).show();
				bindBtn.setEnabled(false);
			} else {
				bindBtn.setEnabled(true);
			}
		} else if ("0".equals(mCityDatas.get(cityS.getSelectedItemPosition()).registno)) {
			bindBtn.setEnabled(true);
		} else {
			if (MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(mCarsDatas.get(carsS.getSelectedItemPosition()).getID(), MyApplication.getCurrentUser().cars))).regNum.length() < Integer.valueOf(mCityDatas.get(cityS.getSelectedItemPosition()).registno)) {
				Toast.makeText(this, "请修改该车信息(证书编号后 " + mCityDatas.get(cityS.getSelectedItemPosition()).registno + " 位或以上)", Toast.LENGTH_SHORT).show();
				bindBtn.setEnabled(false);
			} else {
				bindBtn.setEnabled(true);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bindBtn:
			// Looks up the selected car's full record by cid, because the spinner list holds only
			// the id and name.
			UserCarInfoBean carInfoBean = MyApplication.getCurrentUser().cars.get(Integer.valueOf(OtherConvert.cid2Position(String.valueOf(mCarsDatas.get(carsS.getSelectedItemPosition()).getID()), MyApplication.getCurrentUser().cars)));
			String classnoCount = mCityDatas.get(cityS.getSelectedItemPosition()).classno, enginenoCount = mCityDatas.get(cityS.getSelectedItemPosition()).engineno, registnoCount = mCityDatas.get(cityS.getSelectedItemPosition()).registno;
			String classno = "";
			String engineno = "";
			String registno = "";
			
			//车辆车架号处理
			if ("-1".equals(classnoCount)) {
				classno = carInfoBean.VehicleID;
			} else if ("0".equals(classnoCount)) {
				
			} else {
				classno = carInfoBean.VehicleID.substring(carInfoBean.VehicleID.length() - Integer.valueOf(classnoCount), carInfoBean.VehicleID.length());
			}
			
			//车辆发动机号处理
			if ("-1".equals(enginenoCount)) {
				engineno = carInfoBean.motorNum;
			} else if ("0".equals(enginenoCount)) {
				
			} else {
				engineno = carInfoBean.motorNum.substring(carInfoBean.motorNum.length() - Integer.valueOf(enginenoCount), carInfoBean.motorNum.length());
			}
			
			//车辆证书编号处理
			if ("-1".equals(registnoCount)) {
				registno = carInfoBean.regNum;
			} else if ("0".equals(registnoCount)) {
				
			} else {
				registno = carInfoBean.regNum.substring(carInfoBean.regNum.length() - Integer.valueOf(registnoCount), carInfoBean.regNum.length());
			}
			
			// id, cid and uid are formatted into the statement. The other six values are bound in
			// column order: plate, frame, engine, certificate, city id, city name.
			db2.execSQL(String.format("insert into data values(%s,%s,%s,?,?,?,?,?,?);", String.valueOf(idBegin), carInfoBean.cid, MyApplication.getCurrentUser().uid), new Object[] {carInfoBean.licencePlate, classno, engineno, registno, mCityDatas.get(cityS.getSelectedItemPosition()).city_id, mCityDatas.get(cityS.getSelectedItemPosition()).city_name});
			idBegin++;
			// idBegin was just incremented, so idBegin - 1 is the id of the row inserted above.
			mDatas.add(new DisobeyQueryBean(carInfoBean.nickName + "-" + carInfoBean.brandName + "-" + mCityDatas.get(cityS.getSelectedItemPosition()).city_name, String.valueOf(idBegin - 1)));
			mAdapter.notifyDataSetChanged();
			if (mDatas.size() == 0) {
				tipTV.setVisibility(View.VISIBLE);
			} else {
				tipTV.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cursors are closed here. The databases are only dereferenced, since they come from the
		// application-wide manager.
		if (cr1 != null) {
			cr1.close();
			cr1 = null;
		}
		if (cr2 != null) {
			cr2.close();
			cr2 = null;
		}
		db1 = null;
		db2 = null;
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Saves the position for the dialog callback. Returning true consumes the long press.
		cntPostion = position;
		delConfirmDialog.show();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Runs only from the dialog's positive button. It deletes by the stored row id, then
		// removes the same list position.
		db2.execSQL("delete from data where id = " + mDatas.get(cntPostion).getID() + ";");
		mDatas.remove(cntPostion);
		mAdapter.notifyDataSetChanged();
		if (mDatas.size() == 0) {
			tipTV.setVisibility(View.VISIBLE);
		} else {
			tipTV.setVisibility(View.GONE);
		}
	}
}

/*
 * Lets the user look up traffic-violation records for a car and shows them as a list. Once the
 * activity exists, the progress dialog, the result handler and the input views are set up, and
 * provinces are loaded from a bundled SQLite database into the province spinner. Picking a
 * province or city loads the city rules that decide which of three number fields are needed and
 * how long each must be. The query button checks the inputs and starts a GetDisobeyRecordThread,
 * which is given mHandler and the codes 58–61 that the handler's switch tests. Tapping a row opens
 * a detail dialog read from the last response; cancelling the progress dialog marks the query
 * cancelled and interrupts the thread.
 */
package com.example.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cheshouye.api.client.json.WeizhangResponseHistoryJson;
import com.cheshouye.api.client.json.WeizhangResponseJson;
import com.example.adapter.GeneralParentAdapter;
import com.example.bean.CityBean;
import com.example.bean.ProvinceBean;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.R;
import com.example.thread.GetDisobeyRecordThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class DisobeyRecordQueryFrag_Disobey extends Fragment implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener,
		DialogInterface.OnCancelListener {

	private View mView;
	private Spinner cityS, proS;
	private EditText licencePlateET, vehicleIDET, modelET, regET;
	private LinearLayout helperLL;
	private Button queryDisobeyBtn;
	private ListView mListView;
	/**
	 * Single cursor shared by the province load and each city load; every province selection
	 * closes it before replacing it, and onDestroy closes the last one.
	 */
	private Cursor cr;
	private List<CityBean> mCityDatas;
	private GeneralParentAdapter<CityBean> mCityAdapter;

	private List<ProvinceBean> mProDatas;
	private GeneralParentAdapter<ProvinceBean> mProAdapter;
	private GeneralParentAdapter<WeizhangResponseHistoryJson> mAdapter;
	private SQLiteDatabase db1;
	private Handler mHandler;
	/**
	 * Query thread in flight, or null; the handler and onCancel both set it back to null.
	 */
	private Thread cntThread;
	private CustomProgressDialog mProgressDialog;
	/**
	 * Set by onCancel and reset to false each time a query starts; the handler ignores results 58,
	 * 59 and 60 while it is true, but still reports error 61.
	 */
	private boolean isCancle = false;

	/**
	 * Last successful response; onItemClick indexes its history list by row position, which
	 * matches because case 58 binds the list adapter to that same list.
	 */
	private WeizhangResponseJson info;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mView is kept because initLicenseData looks up every input view through it, and
		// onActivityCreated only runs after this method has returned it.
		mView = inflater.inflate(R.layout.frag_disobey_query, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each of these runs once per created view. The dialog and handler are built before the
		// listeners are attached, so the query button always finds them ready.
		initProgressDialog();
		initHandler();
		initLicenseData();
	}

	/**
	 * Holds the text views of the detail dialog. Its simple name hides the adapter package's
	 * ViewHolder, so the adapter callbacks below must refer to that one by its full name.
	 */
	class ViewHolder {
		TextView statusTV;
		TextView city_nameTV;
		TextView fenTV;
		TextView moneyTV;
		TextView officerTV;
		TextView occur_areaTV;
		TextView infoTV;
	}

	/**
	 * Every message clears cntThread and first binds the list to a new empty adapter, so old
	 * results vanish even when the query failed or was cancelled; only case 58 then replaces it
	 * with the returned records. A message that comes after the screen is gone is dropped.
	 */
	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (getActivity() == null) {
					return;
				}
				cntThread = null;
				mAdapter = new GeneralParentAdapter<WeizhangResponseHistoryJson>(
						new ArrayList<WeizhangResponseHistoryJson>(),
						getActivity(), R.layout.item_disobey_record_simple) {

					@Override
					public void setContent(com.example.adapter.ViewHolder holder,
							List<WeizhangResponseHistoryJson> mDatas, int position) {
						// A status of "Y" shows as handled; any other value, including null, shows
						// as unhandled, because "Y".equals(null) is false.
						holder.setText(R.id.statusTV,
								"Y".equals(mDatas.get(position).getStatus()) ? "已处理"
										: "未处理");
						holder.setText(R.id.city_nameTV, mDatas.get(position)
								.getCity_name());
						holder.setText(R.id.fenTV, "分数:"
								+ mDatas.get(position).getFen());
						holder.setText(
								R.id.moneyTV,
								"罚款:"
										+ mDatas.get(position)
												.getMoney() + "元");
						holder.setText(R.id.occur_dateTV, mDatas
								.get(position).getOccur_date());
					}
				};
				mListView.setAdapter(mAdapter);
				switch (msg.what) {
				case 58:// 查到就显示相应结果
					// The dialog was already dismissed by onCancel, so a late result is dropped,
					// and the list stays on the empty adapter set just above.
					if (isCancle) {
						break;
					}
					mProgressDialog.dismiss();
					info = (WeizhangResponseJson) msg.obj;
					// The adapter wraps info.getHistorys() directly rather than a copy, so row
					// positions in the list equal indexes into info.
					mAdapter = new GeneralParentAdapter<WeizhangResponseHistoryJson>(
							info.getHistorys(), getActivity(),
							R.layout.item_disobey_record_simple) {

						@Override
						public void setContent(com.example.adapter.ViewHolder holder,
								List<WeizhangResponseHistoryJson> mDatas,
								int position) {
							holder.setText(
                                    R.id.statusTV,
                                    "Y".equals(mDatas.get(
                                            position).getStatus()) ? "已处理"
                                            : "未处理");
							holder.setText(R.id.city_nameTV,
                                    mDatas.get(position)
                                            .getCity_name());
							holder.setText(R.id.fenTV,
									"分数:"
											+ mDatas.get(position).getFen());
							holder.setText(
									R.id.moneyTV,
									"罚款:"
											+ mDatas.get(position)
													.getMoney() + "元");
							holder.setText(R.id.occur_dateTV, mDatas
									.get(position).getOccur_date());
						}
					};
					mListView.setAdapter(mAdapter);
					break;
				case 59:// 没有查到就提示用户
					if (isCancle) {
						break;
					}
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), "恭喜你,没有违章记录!",
							Toast.LENGTH_SHORT).show();
					break;
				case 60:// 单个城市没有查到
					if (isCancle) {
						break;
					}
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), "该城市没有查找到你的违章记录!",
							Toast.LENGTH_SHORT).show();
					break;
				case 61:// 查询出错
					// There is no isCancle check here, so an error toast still appears after the
					// user has cancelled.
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), "查询出现错误,请检查信息并重试...",
							Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}

		};

	}

	/**
	 * 创建进度条窗口
	 */
	private void initProgressDialog() {
		// The dialog can be cancelled with the back key but not by touching outside it; a cancel
		// is routed to onCancel on this fragment.
		mProgressDialog = MyTipProgressDialog.get(getActivity());
		mProgressDialog.setMessage("正在查询,请稍等...");
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 加载省份车牌数据
	 */
	private void initLicenseData() {
		proS = (Spinner) mView.findViewById(R.id.prosS);
		cityS = (Spinner) mView.findViewById(R.id.cityS);
		helperLL = (LinearLayout) mView.findViewById(R.id.helperLL);
		// The helper area starts hidden, and nothing in this class shows it again.
		helperLL.setVisibility(View.GONE);

		licencePlateET = (EditText) mView.findViewById(R.id.licencePlateET);
		queryDisobeyBtn = (Button) mView.findViewById(R.id.queryDisobeyBtn);
		vehicleIDET = (EditText) mView.findViewById(R.id.vehicleIDET);
		modelET = (EditText) mView.findViewById(R.id.modelET);
		regET = (EditText) mView.findViewById(R.id.regET);
		mListView = (ListView) mView.findViewById(R.id.mListView);
		mListView.setOnItemClickListener(this);

		mProDatas = new ArrayList<ProvinceBean>();
		mCityDatas = new ArrayList<CityBean>();
		mProAdapter = new GeneralParentAdapter<ProvinceBean>(mProDatas,
				getActivity(), R.layout.item_simple_text) {

			@Override
			public void setContent(com.example.adapter.ViewHolder holder,
					List<ProvinceBean> mDatas, int position) {
				holder.setText(android.R.id.text1,
						mDatas.get(position).getName());
			}
		};
		mCityAdapter = new GeneralParentAdapter<CityBean>(mCityDatas,
				getActivity(), R.layout.item_simple_text) {

			@Override
			public void setContent(com.example.adapter.ViewHolder holder, List<CityBean> mDatas,
					int position) {
				holder.setText(android.R.id.text1,
						mDatas.get(position).getName());
			}

		};

		proS.setAdapter(mProAdapter);

		cityS.setAdapter(mCityAdapter);

		proS.setOnItemSelectedListener(this);
		cityS.setOnItemSelectedListener(this);
		queryDisobeyBtn.setOnClickListener(this);

		// db1 stays open for the lifetime of the view, because each province selection runs
		// another query against it.
		db1 = MyApplication.getmAssetsDatabaseManager().getDatabase(
				"cheshouye_data.db");

		// Each row becomes a ProvinceBean built from its id, name and short name. An empty table
		// leaves the spinner empty, and then no city query ever runs.
		cr = db1.rawQuery("select * from province;", null);

		if (cr.moveToFirst()) {
			do {
				mProDatas.add(new ProvinceBean(cr.getString(cr
						.getColumnIndex("province_id")), cr.getString(cr
						.getColumnIndex("province_name")), cr.getString(cr
						.getColumnIndex("province_short_name"))));
			} while (cr.moveToNext());
		}
		// The list was filled after the adapter was created, so the spinner must be told that its
		// data changed.
		mProAdapter.notifyDataSetChanged();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dropping db1 does not close the database; only the cursor is closed here.
		db1 = null;
		if (null != cr) {
			cr.close();
			cr = null;
		}
	}

	/**
	 * Both spinners share this listener, so the branch is chosen by the view id. Each city's
	 * engineno, classno and registno must be "-1" (full number, no length limit), "0" (field
	 * disabled) or a decimal count N (only the last N characters, capped by a LengthFilter). Any
	 * other text makes Integer.valueOf throw.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.prosS: // 获取选中省份下对应城市
			// The province id is concatenated straight into the SQL text, so it must be a plain
			// value from the province table. The cursor held before is closed here, and onDestroy
			// closes the last one.
			cr.close();
			cr = db1.rawQuery("select * from city where province_id = "
					+ mProDatas.get(position).getID() + ";", null);

			// The list is cleared and refilled in place, because mCityAdapter holds this same list
			// object.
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

			// The fields are then set up from city 0 directly, so the input rules match the first
			// city straight away.
			cityS.setSelection(0); // 选中第一个城市
			// Filters are reset first so that a length cap from the previous city does not carry
			// over to a "-1" or "0" field.
			modelET.setFilters(new InputFilter[0]);
			vehicleIDET.setFilters(new InputFilter[0]);
			regET.setFilters(new InputFilter[0]);
			// The province branch reads mCityDatas.get(0) without a size check, so every province
			// must have at least one city row. Example: engineno "6" gives the hint for the last 6
			// digits and caps the field at 6 characters.
			if ("-1".equals(mCityDatas.get(0).engineno)) {
				// 输入框完全开放，输入完整发动机号
				modelET.setText("");
				modelET.setEnabled(true);
				modelET.setHint("请输入完整发动机号");

			} else if ("0".equals(mCityDatas.get(0).engineno)) {
				// 不需要输入该项
				modelET.setText("");
				modelET.setEnabled(false);
				modelET.setHint("不需要输入发动机号");

			} else {
				// 输入框限制输入位数
				modelET.setText("");
				modelET.setEnabled(true);
				modelET.setHint("请输入发动机号后 " + mCityDatas.get(0).engineno + " 位");
				modelET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						Integer.valueOf(mCityDatas.get(0).engineno)) });
			}

			if ("-1".equals(mCityDatas.get(0).classno)) {
				// 输入框完全开放，输入完整车架号
				vehicleIDET.setText("");
				vehicleIDET.setEnabled(true);
				vehicleIDET.setHint("请输入完整车架号");

			} else if ("0".equals(mCityDatas.get(0).classno)) {
				// 不需要输入该项
				vehicleIDET.setText("");
				vehicleIDET.setEnabled(false);
				vehicleIDET.setHint("不需要输入车架号");

			} else {
				// 输入框限制输入位数
				vehicleIDET.setText("");
				vehicleIDET.setEnabled(true);
				vehicleIDET.setHint("请输入车架号后 " + mCityDatas.get(0).classno + " 位");
				vehicleIDET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						Integer.valueOf(mCityDatas.get(0).classno)) });
			}

			if ("-1".equals(mCityDatas.get(0).registno)) {
				// 输入框完全开放，输入完整证书编号
				regET.setText("");
				regET.setEnabled(true);
				regET.setHint("请输入完整证书编号");

			} else if ("0".equals(mCityDatas.get(0).registno)) {
				// 不需要输入该项
				regET.setText("");
				regET.setEnabled(false);
				regET.setHint("不需要输入证书编号");

			} else {
				// 输入框限制输入位数
				regET.setText("");
				regET.setEnabled(true);
				regET.setHint("请输入证书编号后 " + mCityDatas.get(0).registno + " 位");
				regET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						Integer.valueOf(mCityDatas.get(0).registno)) });
			}

			break;
		case R.id.cityS: // 获取选中城市
			// The same three rules apply here to the city that is now selected. Each field's text
			// is cleared so that a number typed for another city is not sent.
			modelET.setFilters(new InputFilter[0]);
			vehicleIDET.setFilters(new InputFilter[0]);
			regET.setFilters(new InputFilter[0]);
			if ("-1".equals(mCityDatas.get(cityS.getSelectedItemPosition()).engineno)) {
				// 输入框完全开放，输入完整发动机号
				modelET.setText("");
				modelET.setEnabled(true);
				modelET.setHint("请输入完整发动机号");

			} else if ("0".equals(mCityDatas.get(cityS.getSelectedItemPosition()).engineno)) {
				// 不需要输入该项
				modelET.setText("");
				modelET.setEnabled(false);
				modelET.setHint("不需要输入发动机号");

			} else {
				// 输入框限制输入位数
				modelET.setText("");
				modelET.setEnabled(true);
				modelET.setHint("请输入发动机号后 "
						+ mCityDatas.get(cityS.getSelectedItemPosition()).engineno
						+ " 位");
				modelET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						Integer.valueOf(mCityDatas.get(cityS.getSelectedItemPosition()).engineno)) });
			}

			if ("-1".equals(mCityDatas.get(cityS.getSelectedItemPosition()).classno)) {
				// 输入框完全开放，输入完整车架号
				vehicleIDET.setText("");
				vehicleIDET.setEnabled(true);
				vehicleIDET.setHint("请输入完整车架号");

			} else if ("0".equals(mCityDatas.get(cityS.getSelectedItemPosition()).classno)) {
				// 不需要输入该项
				vehicleIDET.setText("");
				vehicleIDET.setEnabled(false);
				vehicleIDET.setHint("不需要输入车架号");

			} else {
				// 输入框限制输入位数
				vehicleIDET.setText("");
				vehicleIDET.setEnabled(true);
				vehicleIDET.setHint("请输入车架号后 "
						+ mCityDatas.get(cityS.getSelectedItemPosition()).classno
						+ " 位");
				vehicleIDET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						Integer.valueOf(mCityDatas.get(cityS.getSelectedItemPosition()).classno)) });
			}

			if ("-1".equals(mCityDatas.get(cityS.getSelectedItemPosition()).registno)) {
				// 输入框完全开放，输入完整证书编号
				regET.setText("");
				regET.setEnabled(true);
				regET.setHint("请输入完整证书编号");

			} else if ("0".equals(mCityDatas.get(cityS.getSelectedItemPosition()).registno)) {
				// 不需要输入该项
				regET.setText("");
				regET.setEnabled(false);
				regET.setHint("不需要输入证书编号");

			} else {
				// 输入框限制输入位数
				regET.setText("");
				regET.setEnabled(true);
				regET.setHint("请输入证书编号后 "
						+ mCityDatas.get(cityS.getSelectedItemPosition()).registno
						+ " 位");
				regET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						Integer.valueOf(mCityDatas.get(cityS.getSelectedItemPosition()).registno)) });
			}

			break;

		default:
			break;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Checks run in a fixed order: plate, frame number, engine number, certificate number. The
	 * first failure shows a toast and no query starts.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.queryDisobeyBtn:
			// 查询违章, 注意: 推送输入框错误结果给用户修改.
			// "-1" 表示需输入完整号码, 不按位数校验
			if (licencePlateET.getText().toString().length() != 7) {
				Toast.makeText(getActivity(), "请输入正确车牌号...",
						Toast.LENGTH_SHORT).show();

			} else if (vehicleIDET.isEnabled()
					&& !"-1".equals(mCityDatas.get(cityS.getSelectedItemPosition()).classno)
					&& vehicleIDET.getText().toString().length() != Integer
							.valueOf(mCityDatas.get(
									cityS.getSelectedItemPosition()).classno)) {
				Toast.makeText(getActivity(), "请按提示输入车架号...",
						Toast.LENGTH_SHORT).show();

			} else if (modelET.isEnabled()
					&& !"-1".equals(mCityDatas.get(cityS.getSelectedItemPosition()).engineno)
					&& modelET.getText().toString().length() != Integer
							.valueOf(mCityDatas.get(
									cityS.getSelectedItemPosition()).engineno)) {
				Toast.makeText(getActivity(), "请按提示输入发动机号...",
						Toast.LENGTH_SHORT).show();

			} else if (regET.isEnabled()
					&& !"-1".equals(mCityDatas.get(cityS.getSelectedItemPosition()).registno)
					&& regET.getText().toString().length() != Integer
							.valueOf(mCityDatas.get(
									cityS.getSelectedItemPosition()).registno)) {
				Toast.makeText(getActivity(), "请按提示输入证书编号...",
						Toast.LENGTH_SHORT).show();

			} else {
				// Codes 58–61 passed here are the message codes the handler's switch tests; the
				// selected city's city_id is sent as a string.
				cntThread = new GetDisobeyRecordThread(mHandler, 58, 59, 60, 61,
						licencePlateET.getText().toString(), vehicleIDET
								.getText().toString(), modelET.getText()
								.toString(), regET.getText().toString(),
						String.valueOf(mCityDatas.get(
								cityS.getSelectedItemPosition()).city_id));
				cntThread.start();
				// The flag is cleared only after start(), so it is false for every result of this
				// new query unless the user cancels.
				isCancle = false;
				mProgressDialog.show();
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Builds a fresh dialog on each tap from info at the tapped position. It also shows officer,
	 * occur area and info text, which the list rows do not display, but not the occur date.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);

		View detailView = LayoutInflater.from(getActivity()).inflate(
				R.layout.item_disobey_record_detail, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.statusTV = (TextView) detailView
				.findViewById(R.id.statusTV);
		viewHolder.city_nameTV = (TextView) detailView
				.findViewById(R.id.city_nameTV);
		viewHolder.fenTV = (TextView) detailView.findViewById(R.id.fenTV);
		viewHolder.moneyTV = (TextView) detailView.findViewById(R.id.moneyTV);
		viewHolder.officerTV = (TextView) detailView
				.findViewById(R.id.officerTV);
		viewHolder.occur_areaTV = (TextView) detailView
				.findViewById(R.id.occur_areaTV);
		viewHolder.infoTV = (TextView) detailView.findViewById(R.id.infoTV);
		
		// The status uses the same "Y" rule as the list rows.
		viewHolder.statusTV.setText(
				"Y".equals(info.getHistorys().get(position).getStatus()) ? "已处理"
						: "未处理");
		viewHolder.city_nameTV.setText(info.getHistorys().get(position).getCity_name());
		viewHolder.fenTV.setText("分数:"
				+ info.getHistorys().get(position).getFen());
		viewHolder.moneyTV.setText(
						"罚款:"
								+ info.getHistorys().get(position)
										.getMoney() + "元");
		viewHolder.officerTV.setText(info.getHistorys().get(position).getOfficer());
		viewHolder.occur_areaTV.setText(info.getHistorys().get(position).getOccur_area());
		viewHolder.infoTV.setText(info.getHistorys().get(position).getInfo());
		
		builder.setView(detailView);
		// The dialog is cancellable, so a back press or an outside touch closes it.
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	/**
	 * Runs when the progress dialog is cancelled. Setting isCancle makes any later 58–60 message
	 * do nothing beyond clearing the list, and interrupt only requests that the running thread
	 * stop.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mProgressDialog.dismiss();
		isCancle = true;
		if (null != cntThread) {
			cntThread.interrupt();
			cntThread = null;
		}

	}

}

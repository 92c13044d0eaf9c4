/*
 * Lets the user top up a fuel card: it loads the user's saved cards into a spinner, fills the card
 * number and phone from the chosen entry, and sends a charge order for the product id picked in
 * the radio group. Worker threads get mHandler with a success code and a failure code, and
 * handleMessage reacts on the main thread. A successful charge shows its details in mDialog, and
 * dismissing that dialog starts a thread that adds the order's uorderid to the history. The card
 * list can be edited in MyOilCardActivity, whose returned strings replace both card lists.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bean.MyOilCardBean;
import com.example.bean.OilCardStateBean;
import com.example.thread.AddOilHistoryThread;
import com.example.thread.ChargeOilCarThread;
import com.example.thread.GetOilCardsThread;
import com.example.view.CustomProgressDialog;
import com.example.view.CustomRadioGroup;
import com.example.view.CustomRadioGroup.OnCheckedChangeListener;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;

import java.util.ArrayList;
import java.util.List;

public class GasActivity extends Activity implements OnClickListener,
		OnDismissListener, OnItemSelectedListener, OnCheckedChangeListener {

	private Topbar mTopbar;
	private CustomProgressDialog mProgressDialog;
	private Intent mIntent;
	private Handler mHandler;
	// 充值结果对话框
	private Dialog mDialog;
	// 充值结果内容
	private TextView mDialogInfoTV;
	// 加油卡信息实体类
	private ArrayList<MyOilCardBean> mOilCardList = new ArrayList<MyOilCardBean>();
	/**
	 * Spinner rows; the adapter wraps this same instance, so it is only cleared and refilled in
	 * place. It stays index-aligned with mOilCardList because onItemSelected uses one position for
	 * both.
	 */
	private List<String> mDatas = new ArrayList<String>();
	// Spinner适配器
	private ArrayAdapter<String> mAdapter;
	private CustomRadioGroup oilTypeRG;
	private EditText countET;
	private Spinner oilCardS;
	private EditText numberET;
	private EditText phoneET;

	private Button myOilCardBtn;
	private Button chargeOilCardBtn;
	// 商品id
	private String proid = "10000";
	// 充值的数量
	private String cardnum;
	// 面值金额的充值卡卡号
	private String game_userid;
	// 面值金额的充值卡手机号
	private String gasCardTel;
	/**
	 * Latest successful charge result, kept so that onDismiss can send its uorderid.
	 */
	private OilCardStateBean oilCardStateBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gas);
		// Registers this activity under key 1004, and onDestroy removes the same key.
		MyApplication.getActivities().put(1004, this);

		initViews();
		initProgressDialog();
		initDialog();
		initHandler();

		setListeners();

		mProgressDialog.setMessage("正在加载,请稍候...");
		// Loads the saved cards at start: 75 delivers the list and 76 reports failure.
		new GetOilCardsThread(mHandler, 75,
				76).start();
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 75:
					// Takes the thread's list as the new mOilCardList, then showData(false)
					// rebuilds the spinner rows from its card numbers.
					mOilCardList = (ArrayList<MyOilCardBean>) msg.obj;
					showData(false);
					break;
				case 76:
					Toast.makeText(GasActivity.this, "获取加油卡失败...",
							Toast.LENGTH_SHORT).show();
					break;
				case 71:
					mProgressDialog.dismiss();
					Toast.makeText(GasActivity.this, "同步历史成功!",
							Toast.LENGTH_SHORT).show();
					break;
				case 72:
					mProgressDialog.dismiss();
					Toast.makeText(GasActivity.this, "同步历史失败...",
							Toast.LENGTH_SHORT).show();
					break;
				case 80:
					mProgressDialog.dismiss();
					// Stored before the dialog is shown, because closing the dialog reads uorderid
					// from this field.
					oilCardStateBean = (OilCardStateBean) msg.obj;
					mDialogInfoTV.setText("充值数量:"
							+ oilCardStateBean.cardnum + "\n进货价格:"
							+ oilCardStateBean.ordercash + "\n充值名称:"
							+ oilCardStateBean.cardname + "\n商家订单号:"
							+ oilCardStateBean.sporder_id + "\n加油卡卡号:"
							+ oilCardStateBean.game_userid + "\n充值状态:"
							+ oilCardStateBean.game_state + "\n订单号:"
							+ oilCardStateBean.uorderid);
					mDialog.show();
					break;
				case 81:
					mProgressDialog.dismiss();
					// A null reason falls back to a generic retry message.
					String reason = (String) msg.obj;
					if (reason != null) {
						Toast.makeText(GasActivity.this, "充值失败:" + reason,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(GasActivity.this, "充值失败,请重试...",
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}

	private void setListeners() {
		mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {
			@Override
			public void rightClick() {
				mIntent = new Intent(GasActivity.this,
						OilHistoryActivity.class);
				startActivity(mIntent);
			}

			@Override
			public void leftClick() {
				finish();
			}
		});

		oilTypeRG.setOnCheckedChangeListener(this);

		myOilCardBtn.setOnClickListener(this);
		chargeOilCardBtn.setOnClickListener(this);
	}

	private void initViews() {
		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		oilTypeRG = (CustomRadioGroup) findViewById(R.id.oilTypeRG);

		countET = (EditText) findViewById(R.id.countET);
		oilCardS = (Spinner) findViewById(R.id.oilCardS);

		numberET = (EditText) findViewById(R.id.numberET);
		phoneET = (EditText) findViewById(R.id.phoneET);

		myOilCardBtn = (Button) findViewById(R.id.myOilCardBtn);
		chargeOilCardBtn = (Button) findViewById(R.id.chargeOilCardBtn);

		mAdapter = new ArrayAdapter<String>(GasActivity.this,
				R.layout.item_simple_text, mDatas);
		oilCardS.setAdapter(mAdapter);
		oilCardS.setOnItemSelectedListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.myOilCardBtn:
			mIntent = new Intent(GasActivity.this, MyOilCardActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("mOilCardList", mOilCardList);
			// Request code 79 is matched in onActivityResult to take the edited card list.
			startActivityForResult(mIntent, 79);
			break;
		case R.id.chargeOilCardBtn:
			game_userid = numberET.getText().toString();
			gasCardTel = phoneET.getText().toString();
			cardnum = countET.getText().toString();
			if ("".equals(cardnum) || "".equals(game_userid)
					|| "".equals(gasCardTel)) {
				Toast.makeText(GasActivity.this, "请按照要求输入完整...",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 订单id: 当前时间 + 用户id
			String orderid = String.valueOf(System.currentTimeMillis())
					+ MyApplication.getCurrentUser().uid;
			mProgressDialog.setMessage("正在充值,请稍候...");
			mProgressDialog.show();
			new ChargeOilCarThread(mHandler,
					80,
					81, proid, cardnum, orderid,
					game_userid, gasCardTel).start();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 79:
			if (resultCode == Activity.RESULT_OK) {
				mDatas.clear();
				// Each entry must hold at least two lines of the form label:value, or the split
				// throws ArrayIndexOutOfBoundsException. For "a:123\nb:456" the bean gets "123"
				// from the first line and "456" from the second.
				mDatas.addAll(data.getStringArrayListExtra("mDatas"));
				mOilCardList.clear();
				for (int i = 0; i < mDatas.size(); i++) {
					mOilCardList.add(new MyOilCardBean(null, mDatas.get(i)
							.split("\n")[0].split(":")[1], mDatas.get(i)
							.split("\n")[1].split(":")[1]));
				}
				// Passes true because mDatas was already filled from the returned strings.
				showData(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With false it rebuilds mDatas from each card's number; with true it only refreshes the
	 * adapter over the current mDatas.
	 */
	private void showData(boolean isDirect) {
		if (!isDirect) {
			mDatas.clear();
			for (int i = 0; i < mOilCardList.size(); i++) {
				mDatas.add(mOilCardList.get(i).number);
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(this);
		// Cannot be cancelled, so the user waits until each thread reports back.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	private void initDialog() {
		mDialog = new Dialog(this);
		mDialogInfoTV = new TextView(this);
		mDialogInfoTV.setGravity(Gravity.CENTER);
		// Closing the dialog in any way, including Back, reaches onDismiss and starts the history
		// sync.
		mDialog.setCancelable(true);
		mDialog.setOnDismissListener(this);
		mDialog.addContentView(mDialogInfoTV, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mProgressDialog.setMessage("正在同步充值历史,请稍候...");
		mProgressDialog.show();
		new AddOilHistoryThread(mHandler,
				71,
				72,
				oilCardStateBean.uorderid).start();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.oilCardS:
			// The same position indexes mOilCardList, which relies on the alignment kept with
			// mDatas.
			phoneET.setText(mOilCardList.get(position).phone);
			numberET.setText(mOilCardList.get(position).number);
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getActivities().remove(1004);
	}

	@Override
	public void onCheckedChanged(CustomRadioGroup group, int checkedId) {
		Log.i("TAG", proid);
		// Maps each radio button to a product id; any other id leaves proid unchanged, and the
		// default "10000" is the same id that oilType1RB sets.
		switch (checkedId) {
		case R.id.oilType1RB:
			proid = "10000";
			break;
		case R.id.oilType2RB:
			proid = "10001";
			break;
		case R.id.oilType3RB:
			proid = "10003";
			break;
		case R.id.oilType4RB:
			proid = "10004";
			break;
		case R.id.oilType5RB:
			proid = "10007";
			break;
		case R.id.oilType6RB:
			proid = "10008";
			break;
		}
	}
}

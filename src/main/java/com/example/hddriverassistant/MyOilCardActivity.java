/*
 * Lets the user view, add and delete fuel cards, with each server request run on a worker thread
 * that reports back through mHandler using a pair of success and failure codes. onCreate starts
 * the load thread, and its success code 75 replaces mOilCardList and rebuilds the display strings
 * in mDatas through showData. The add button and the delete dialog start threads that are answered
 * by codes 67/68 and 69/70. mOilCardList and mDatas are kept index-parallel, so a long-pressed row
 * position saved in cntPostion picks the card id to delete. After each successful add or delete,
 * the current mDatas is put into the result intent so the caller receives the updated list.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bean.MyOilCardBean;
import com.example.thread.AddOilCardThread;
import com.example.thread.DelOilCardThread;
import com.example.thread.GetOilCardsThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;

import java.util.ArrayList;

/**
 * 加油卡管理界面，包括信息的查看，添加
 */
public class MyOilCardActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener,
        AdapterView.OnItemLongClickListener, DialogInterface.OnCancelListener {

    private Topbar               mTopbar;
    private ListView             mListView;
    private EditText             numberET;
    private EditText             phoneET;
    private Button               addOilCardBtn;
    private TextView             tipTV;

    private ArrayAdapter<String> mAdapter;
    /**
     * Display strings backing mAdapter, one per card in mOilCardList at the same index.
     */
    private ArrayList<String> mDatas      = new ArrayList<String>();

    /**
     * Card beans from the server; replaced wholesale on load and appended to on a successful add.
     */
    private ArrayList<MyOilCardBean> mOilCardList = new ArrayList<MyOilCardBean>();

    private CustomProgressDialog mProgressDialog;
    private Handler              mHandler;
    private AlertDialog.Builder  mDialogBuilder;

    /**
     * Form values captured when an add starts; the add-success branch reads them to build the new
     * bean, because the reply carries only the new id.
     */
    private String               number;
    private String               phone;

    /**
     * One result intent reused across adds and deletes; each success overwrites its "mDatas" extra
     * and sets it as the result again.
     */
    private Intent               data     = new Intent();

    /**
     * Row index of the last long press; both the delete dialog and the delete-success branch read
     * it.
     */
    private int                         cntPostion;
    /**
     * Thread that onCancel interrupts; in the shown code only the initial load thread is stored
     * here.
     */
    private Thread                      cntThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_oil_card);

        // Registers this screen under key 1014 in the application-wide activity map; onDestroy
        // removes the same key.
        MyApplication.getActivities().put(1014, this);
        initViews();
        initProgressDialog();
        initDialog();
        initHandler();
        mProgressDialog.setMessage("正在加载中,请稍候...");
        // Cancelable while loading, so backing out triggers onCancel, which leaves the screen.
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        // Codes 75 and 76 tell the handler whether the load succeeded or failed; mHandler must
        // already exist here, which initHandler above ensures.
        cntThread = new GetOilCardsThread(mHandler, 75, 76);
        cntThread.start();
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any reply means the tracked thread has finished, so the reference is dropped and
                // onCancel will not interrupt it.
                cntThread = null;
                switch (msg.what) {
                // 查询加油卡信息成功
                case 75:
                    mProgressDialog.dismiss();
                    // msg.obj is cast to the card list and replaces the local list rather than
                    // merging into it.
                    mOilCardList = (ArrayList<MyOilCardBean>) msg.obj;
                    showData();
                    break;
                // 删除加油卡成功
                case 69:
                    mProgressDialog.dismiss();
                    Toast.makeText(MyOilCardActivity.this, "删除加油卡成功!", Toast.LENGTH_SHORT).show();
                    // The same index is removed from both lists so that mOilCardList positions
                    // keep matching the list rows. The delete dialog uses this to pick the card id.
                    mOilCardList.remove(cntPostion);
                    mDatas.remove(cntPostion);
                    if (mDatas.size() == 0) {
                        tipTV.setVisibility(View.VISIBLE);
                    } else {
                        tipTV.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                    data.putStringArrayListExtra("mDatas", mDatas);
                    setResult(Activity.RESULT_OK, data);
                    break;
                // 查询加油卡信息失败
                case 76:
                    mProgressDialog.dismiss();
                    Toast.makeText(MyOilCardActivity.this, "获取加油卡失败...", Toast.LENGTH_SHORT).show();
                    break;
                // 删除加油卡失败
                case 70:
                    mProgressDialog.dismiss();
                    Toast.makeText(MyOilCardActivity.this, "删除加油卡失败,请重试...", Toast.LENGTH_SHORT).show();
                    break;
                // 添加加油卡失败
                case 68:
                    mProgressDialog.dismiss();
                    Toast.makeText(MyOilCardActivity.this, "添加加油卡失败,请重试...", Toast.LENGTH_SHORT).show();
                    break;
                // 添加加油卡成功
                case 67:
                    mProgressDialog.dismiss();
                    Toast.makeText(MyOilCardActivity.this, "添加加油卡成功!", Toast.LENGTH_SHORT).show();
                    // The add reply carries the new card's id in arg1; number and phone come from
                    // the fields saved in onClick when the add started.
                    MyOilCardBean bean = new MyOilCardBean(String.valueOf(msg.arg1), number, phone);
                    mOilCardList.add(bean);
                    mDatas.add("加油卡号:" + bean.number + "\n电话号码:" + bean.phone);
                    if (mDatas.size() == 0) {
                        tipTV.setVisibility(View.VISIBLE);
                    } else {
                        tipTV.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                    data.putStringArrayListExtra("mDatas", mDatas);
                    setResult(Activity.RESULT_OK, data);
                    break;
                }
            }
        };
    }

    private void initViews() {
        mTopbar = (Topbar) findViewById(R.id.mTopbar);
        mListView = (ListView) findViewById(R.id.mListView);
        numberET = (EditText) findViewById(R.id.numberET);
        phoneET = (EditText) findViewById(R.id.phoneET);
        addOilCardBtn = (Button) findViewById(R.id.addOilCardBtn);
        tipTV = (TextView) findViewById(R.id.tipTV);
        mAdapter = new ArrayAdapter<String>(this, R.layout.item_simple_text, mDatas);
        mListView.setAdapter(mAdapter);

        // mDatas is still empty at this point, so the empty-state tip starts out visible until a
        // load result arrives.
        if (mDatas.size() == 0) {
            tipTV.setVisibility(View.VISIBLE);
        } else {
            tipTV.setVisibility(View.GONE);
        }
        mTopbar.setRightIsVisible(false);
        mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {

            @Override
            public void rightClick() {
            }

            @Override
            public void leftClick() {
                finish();
            }
        });
        mListView.setOnItemLongClickListener(this);
        addOilCardBtn.setOnClickListener(this);
    }

    /**
     * Rebuilds mDatas from mOilCardList in the same order, which keeps row positions aligned with
     * card ids for deletion, then toggles the empty tip.
     */
    private void showData() {
        mDatas.clear();
        for (int i = 0; i < mOilCardList.size(); i++) {
            mDatas.add("加油卡号:" + mOilCardList.get(i).number + "\n电话号码:" + mOilCardList.get(i).phone);
        }
        mAdapter.notifyDataSetChanged();

        if (mDatas.size() == 0) {
            tipTV.setVisibility(View.VISIBLE);
        } else {
            tipTV.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.addOilCardBtn:
            number = numberET.getText().toString();
            phone = phoneET.getText().toString();

            // Only empty strings are rejected; there is no format check, so a single space in
            // either field passes.
            if ("".equals(number) || "".equals(phone)) {
                Toast.makeText(this, "请填写完整信息...", Toast.LENGTH_SHORT).show();
            } else {
                mProgressDialog.setMessage("正在添加加油卡,请稍候...");
                // Not cancelable while adding, so onCancel cannot finish the activity in the
                // middle of this request.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                AddOilCardThread addThread = new AddOilCardThread(mHandler, 67, 68, number, phone);
                addThread.start();
            }
            break;
        }
    }

    private void initProgressDialog() {
        mProgressDialog = MyTipProgressDialog.get(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the progress dialog calls onCancel below.
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The builder is kept and a fresh dialog is created from it on every long press; both buttons
     * route to onClick(DialogInterface, int), which acts only on the positive one.
     */
    private void initDialog() {
        mDialogBuilder = new AlertDialog.Builder(this, R.style.mAlertDialog);
        mDialogBuilder.setCancelable(true);
        mDialogBuilder.setMessage("是否删除该加油卡?");
        mDialogBuilder.setCancelable(true);
        mDialogBuilder.setNegativeButton("否", this);
        mDialogBuilder.setPositiveButton("是", this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {

        case DialogInterface.BUTTON_POSITIVE:
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("正在删除加油卡,请稍候...");
            mProgressDialog.show();
            // Codes 69/70 route the reply to the delete branches of the handler.
            DelOilCardThread thread = new DelOilCardThread(mHandler, 69, 70,
                    mOilCardList.get(cntPostion).id);
            thread.start();
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        cntPostion = position;
        mDialogBuilder.create().show();
        // Returns false, so the long press is reported as not consumed.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getActivities().remove(1014);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the loading dialog abandons the screen: it dismisses the dialog, interrupts
        // the load thread if it has not yet replied, and finishes.
        mProgressDialog.dismiss();
        if (cntThread != null) {
            cntThread.interrupt();
            cntThread = null;
        }
        finish();
    }
}

/*
 * Shows the user's fuel-card top-up history in two stages and lets a record be deleted. onCreate
 * starts a history load (codes 77/78); on success the handler keeps mMyOilChargeOrderHistoryList
 * and starts a detail query for those orders (codes 82/83). showData prefers the detail list and
 * falls back to the plain history when the details are absent. A long press saves the row index,
 * and the confirm dialog deletes the matching history record by its id (codes 73/74). isCancle,
 * set when the loading dialog is cancelled, makes most handler branches ignore replies that arrive
 * after the user has left.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bean.MyOilChargeOrderHistoryBean;
import com.example.bean.OilCardOrderQueryBean;
import com.example.thread.DelOilHistoryThread;
import com.example.thread.GetOilCardOrderDetailThread;
import com.example.thread.GetOilOrderHistoryThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;

import java.util.ArrayList;
import java.util.List;

/**
 * 油卡充值记录界面
 */
public class OilHistoryActivity extends Activity implements DialogInterface.OnClickListener, AdapterView.OnItemLongClickListener,
        Topbar.TopBarOnClickListener, DialogInterface.OnCancelListener {

    private Topbar                         mTopbar;
    private ListView                       mListView;
    private TextView                       tipTV;

    private ArrayAdapter<String>           mAdapter;
    private List<String>                   mDatas                       = new ArrayList<String>();
    /**
     * History records from the first query; the source of the ids used for deletion and of the
     * fallback display.
     */
    private List<MyOilChargeOrderHistoryBean> mMyOilChargeOrderHistoryList;
    /**
     * Per-order detail results; when non-empty, this list drives the display instead of the
     * history list.
     */
    private List<OilCardOrderQueryBean>    mOilCardOrderQueryList       = new ArrayList<OilCardOrderQueryBean>();

    private Handler                        mHandler;
    private CustomProgressDialog           mProgressDialog;

    private int                            cntPosition;
    private Thread                         cntThread;
    private AlertDialog.Builder            mDialogBuilder;
    /**
     * Set by onCancel; once true, the handler skips the work guarded by it.
     */
    private boolean                        isCancle                     = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_oil_history);

        // Registers this screen under key 1013 in the application-wide activity map; onDestroy
        // removes the same key.
        MyApplication.getActivities().put(1013, this);
        initViews();
        initHandler();
        initProgressDialog();
        initDialog();
        mProgressDialog.setMessage("正在加载中,请稍候...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        // Only this first thread is stored in cntThread; the detail and delete threads are not
        // tracked.
        cntThread = new GetOilOrderHistoryThread(mHandler, 77, 78);
        cntThread.start();
        isCancle = false;
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any reply means the tracked thread has finished, so the reference is dropped and
                // onCancel will not interrupt it.
                cntThread = null;
                switch (msg.what) {
                // 查询充值历史成功
                case 77:
                    // The progress dialog stays up here; it is dismissed only when the detail
                    // query answers with 82 or 83.
                    if (!isCancle) {
                        mMyOilChargeOrderHistoryList = (List<MyOilChargeOrderHistoryBean>) msg.obj;
                        // Passes the history list to the detail query, which replies with 82 on
                        // success or 83 on failure.
                        GetOilCardOrderDetailThread getOilCardOrderDetailThread = new GetOilCardOrderDetailThread(mHandler, 82,
                                83, mMyOilChargeOrderHistoryList);
                        getOilCardOrderDetailThread.start();
                    }
                    break;
                // 查询充值历史失败
                case 78:
                    if (!isCancle) {
                        mProgressDialog.dismiss();
                        Toast.makeText(OilHistoryActivity.this, "获取充值记录失败...", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // 删除充值历史成功
                case 73:
                    if (!isCancle) {
                        mProgressDialog.dismiss();
                        mDatas.remove(cntPosition);
                        // 保持与列表显示的位置一致，避免下次删除时取到错误的记录
                        mMyOilChargeOrderHistoryList.remove(cntPosition);
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(OilHistoryActivity.this, "删除记录成功!", Toast.LENGTH_SHORT).show();
                        if (mDatas.size() == 0) {
                            tipTV.setVisibility(View.VISIBLE);
                        } else {
                            tipTV.setVisibility(View.GONE);
                        }
                    }
                    break;
                // 删除充值历史失败
                case 74:
                    if (!isCancle) {
                        mProgressDialog.dismiss();
                        Toast.makeText(OilHistoryActivity.this, "删除记录失败,请重试...", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Detail query succeeded: msg.obj replaces the detail list, and showData renders
                // it.
                case 82:
                    if (!isCancle) {
                        mProgressDialog.dismiss();
                        mOilCardOrderQueryList = (List<OilCardOrderQueryBean>) msg.obj;
                        showData();
                    }

                    break;
                // Detail query failed, but the list is still rendered; with the detail list at its
                // initial empty value and, say, 3 history records, showData lists those 3 by order
                // id and time.
                case 83:
                    if (!isCancle) {
                        Toast.makeText(OilHistoryActivity.this, "获取充值记录详情失败...", Toast.LENGTH_SHORT).show();
                    }
                    mProgressDialog.dismiss();
                    showData();

                    break;
                }
            }
        };
    }

    private void initViews() {
        mTopbar = (Topbar) findViewById(R.id.mTopbar);
        mListView = (ListView) findViewById(R.id.mListView);
        mListView.setOnItemLongClickListener(this);
        tipTV = (TextView) findViewById(R.id.tipTV);

        mTopbar.setRightIsVisible(false);
        // The activity itself handles the topbar's left and right clicks.
        mTopbar.setOnClickListener(this);

        mAdapter = new ArrayAdapter<String>(this, R.layout.item_simple_text, mDatas);
        mListView.setAdapter(mAdapter);

        if (mDatas.size() == 0) {
            tipTV.setVisibility(View.VISIBLE);
        } else {
            tipTV.setVisibility(View.GONE);
        }
    }

    private void initProgressDialog() {
        mProgressDialog = MyTipProgressDialog.get(this);
        // Cancelling the loading dialog calls onCancel, which finishes the activity.
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    private void initDialog() {
        mDialogBuilder = new AlertDialog.Builder(this, R.style.mAlertDialog);
        mDialogBuilder.setCancelable(true);
        mDialogBuilder.setMessage("是否删除该充值记录?");
        mDialogBuilder.setCancelable(true);
        mDialogBuilder.setNegativeButton("否", this);
        mDialogBuilder.setPositiveButton("是", this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {

        case DialogInterface.BUTTON_POSITIVE:
            mProgressDialog.setMessage("正在删除充值记录,请稍候...");
            // Not cancelable during deletion, so onCancel cannot finish the activity mid-request.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // The id is taken from the history list at the long-pressed row.
            DelOilHistoryThread thread = new DelOilHistoryThread(mHandler, 73, 74,
                    mMyOilChargeOrderHistoryList.get(cntPosition).id);
            thread.start();
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        cntPosition = position;
        mDialogBuilder.create().show();
        // Returns false, so the long press is reported as not consumed.
        return false;
    }

    /**
     * Rebuilds mDatas from scratch: the detail list if it is non-null and non-empty, otherwise the
     * history list, otherwise the empty tip is shown; for example, 2 detail records give 2 rows,
     * each with amount, order number and state.
     */
    private void showData() {
        mDatas.clear();
        if (mOilCardOrderQueryList != null && mOilCardOrderQueryList.size() != 0) {
            tipTV.setVisibility(View.GONE);
            for (int i = 0; i < mOilCardOrderQueryList.size(); i++) {
                mDatas.add("扣除金额:" + mOilCardOrderQueryList.get(i).uordercash + "\n聚合单号:" + mOilCardOrderQueryList.get(i).sporder_id + "\n单号状态:"
                        + mOilCardOrderQueryList.get(i).game_state);
            }
            mAdapter.notifyDataSetChanged();
        } else if (mMyOilChargeOrderHistoryList != null && mMyOilChargeOrderHistoryList.size() != 0) {
            for (int i = 0; i < mMyOilChargeOrderHistoryList.size(); i++) {
                mDatas.add("聚合单号:" + mMyOilChargeOrderHistoryList.get(i).orderid + "\n操作时间:" + mMyOilChargeOrderHistoryList.get(i).time);
            }
            tipTV.setVisibility(View.GONE);
        } else {
            tipTV.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void rightClick() {
    }

    @Override
    public void leftClick() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getActivities().remove(1013);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mProgressDialog.dismiss();
        // isCancle is raised before finishing, so replies that are already queued or still to come
        // skip their guarded updates.
        isCancle = true;
        if (cntThread != null) {
            cntThread.interrupt();
            cntThread = null;
        }
        finish();
    }
}

/*
 * Composes and posts a message made of text and up to six picked images. Images are chosen with
 * ACTION_GET_CONTENT under request 200, and each returned Uri is added to picList, which backs the
 * grid; a long press removes one. The top bar's right button starts LeaveMessageThread with the
 * handler and codes 41 and 42 for overall success or failure, and 39 and 40 for each image. On
 * success the handler builds a MessageBean, stores it in MyApplication and returns RESULT_OK to
 * the caller. The activity is registered under key 1006 in the app's activity map while it is
 * alive.
 */
package com.example.hddriverassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.SelectMessagePicAdapter;
import com.example.asynctask.SetURL2ImageViewAsyncTask;
import com.example.bean.MessageBean;
import com.example.thread.LeaveMessageThread;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;
import com.example.view.Topbar.TopBarOnClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("ClickableViewAccessibility") 
public class LeaveMessageActivity extends Activity implements OnClickListener , OnItemLongClickListener {

    private Topbar mTopbar;
    private ImageView avatorIV, addPicBtn;
    private TextView usernameTV;
    private EditText contentET;
    private GridView picGV;
    private Handler mHandler;
    private SelectMessagePicAdapter mSelectPhotoAdapter;
    private List<Uri> picList;
    private CustomProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_leave_message);
        MyApplication.getActivities().put(1006, this);
        // initViews must come before initFields, which sets the avatar, the name and the grid
        // adapter on the views it finds.
        initViews();
        initProgressDialog();
        initFields();
        initHandler();
    }

    @SuppressLint("HandlerLeak") 
    private void initHandler() {
        this.mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 39:
                    // arg1 is a zero-based image index, so arg1 0 is reported as image 1.
                    Toast.makeText(LeaveMessageActivity.this, "上传第 " + (msg.arg1 + 1) + " 张图片成功!", Toast.LENGTH_SHORT).show();
                    break;
                case 40:
                    Toast.makeText(LeaveMessageActivity.this, "上传第 " + (msg.arg1 + 1) + " 张图片失败...", Toast.LENGTH_SHORT).show();
                    break;
                case 41:
                    mProgressDialog.dismiss();
                    // On success arg1 carries the new message id and obj the list of uploaded
                    // picture entries.
                    String mid = String.valueOf(msg.arg1);
                    // The text is read again here; the dialog cannot be cancelled, which keeps the
                    // field from being edited while posting.
                    String content = contentET.getText().toString();
                    // This flag follows the selected pictures, not the uploaded ones; with three
                    // selected and one failing, it is "1" and the list holds two.
                    String hasImage = picList.size() == 0 ? "0" : "1";
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The publish time is the device's local time when success arrives.
                    String publish_Date = sdf.format(new Date());

                    List<String> uploadSuccessPicList = (List<String>) msg.obj;
                    MessageBean messageBean = new MessageBean(mid, MyApplication
                            .getCurrentUser().uid, content, "0", hasImage, publish_Date, MyApplication
                            .getCurrentUser(), uploadSuccessPicList);
                    
                    // The new message reaches the caller through MyApplication, since the result
                    // carries no intent data.
                    MyApplication.setMessageBean(messageBean);

                    setResult(RESULT_OK);
                    finish();
                    break;
                case 42:
                    mProgressDialog.dismiss();
                    Toast.makeText(LeaveMessageActivity.this, "动态发布失败...", Toast.LENGTH_SHORT).show();
                    break;
                }
            }

        };
    }

    private void initFields() {
        // A hasAvator of "0" means no avatar; any other value becomes part of the image name, as
        // uid_value.jpg. The view's tag holds the same URL that the task loads.
        if (!"0".equals(MyApplication.getCurrentUser().hasAvator)) {
            avatorIV.setTag("http://203.0.113.10:8081/assistant/upload/avator/" + MyApplication.getCurrentUser().uid + "_" + MyApplication.getCurrentUser().hasAvator + ".jpg");
            new SetURL2ImageViewAsyncTask(avatorIV, MyApplication.getmAvatorCacheDirPath(), MyApplication.getmImageCache()).execute("http://203.0.113.10:8081/assistant/upload/avator/" + MyApplication.getCurrentUser().uid + "_" + MyApplication.getCurrentUser().hasAvator + ".jpg");
        }
        usernameTV.setText(MyApplication.getCurrentUser().username);

        picList = new ArrayList<Uri>();
        mSelectPhotoAdapter = new SelectMessagePicAdapter(picList, this);
        picGV.setAdapter(mSelectPhotoAdapter);
    }

    private void initViews() {
        mTopbar = (Topbar) findViewById(R.id.mTopbar);
        avatorIV = (ImageView) findViewById(R.id.avatorIV);
        usernameTV = (TextView) findViewById(R.id.usernameTV);
        contentET = (EditText) findViewById(R.id.contentET);
        addPicBtn = (ImageView) findViewById(R.id.addPicBtn);
        picGV = (GridView) findViewById(R.id.picGV);
        
        mTopbar.setOnClickListener(new MyTopBarOnClickListener());
        addPicBtn.setOnClickListener(this);
        
        picGV.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.addPicBtn:
            // The limit is checked before the picker opens, so with five pictures one more may be
            // added to reach six.
            if (picList.size() >= 6) {
                Toast.makeText(this, "最多只能添加6张图片,请长按图片删除.", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent spIntent = new Intent(
                    Intent.ACTION_GET_CONTENT);
            spIntent.setType("image/*");
            spIntent.putExtra("return-data", true);
            startActivityForResult(spIntent, 200);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 200:
            if (resultCode == RESULT_OK) {
                // Only successful picks add a Uri; a cancelled picker leaves the list unchanged.
                picList.add(data.getData());
                mSelectPhotoAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        picList.remove(position);
        mSelectPhotoAdapter.notifyDataSetChanged();
        // Returning false leaves the long press unconsumed.
        return false;
    }
    
    private void initProgressDialog() {
        mProgressDialog = MyTipProgressDialog.get(this);
        mProgressDialog.setMessage("正在发布动态,请稍等...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    class MyTopBarOnClickListener implements TopBarOnClickListener{

        @Override
        public void leftClick() {
            finish();
        }

        @Override
        public void rightClick() {
            String content = contentET.getText().toString();
            // Posting is refused only when both the text and the pictures are empty; text made
            // only of spaces counts as content.
            if("".equals(content) && picList.size() == 0){
                Toast.makeText(LeaveMessageActivity.this, "要么你就说点话,要么你就发个图...", Toast.LENGTH_SHORT).show();
            }else{
                mProgressDialog.show();
                // The thread receives the same picList the grid uses, and the picture positions it
                // reports in 39 and 40 follow that list.
                new LeaveMessageThread(mHandler, 41, 42, 39, 40, LeaveMessageActivity.this, content, picList).start();
            }
        }
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The entry is removed by key alone, so whatever is stored under 1006 is dropped.
        MyApplication.getActivities().remove(1006);
    }
}

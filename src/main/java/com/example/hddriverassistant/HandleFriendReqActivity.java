/*
 * Lists pending friend requests and lets the user accept or reject each one. onCreate reads the
 * JSON array held by the service's friend-request timer task and turns each element into a
 * UserBean. UserAdapter then shows them and reports each action back through the handler as
 * message 300, 301, 302 or 303. The activity registers itself under key 1005 in the app's activity
 * map after killing any instance already stored there. It cancels the notification whose id is the
 * user's uid, and on destroy it resets the task's stored request MD5 to null.
 */
package com.example.hddriverassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.example.adapter.UserAdapter;
import com.example.bean.UserBean;
import com.example.util.JsonConvert;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.Topbar;
import com.example.view.Topbar.TopBarOnClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleFriendReqActivity extends Activity implements TopBarOnClickListener , OnItemClickListener {

    private Topbar mTopbar;
    private ListView friendReqLV;
    private NotificationManager mNotificationManager;
    private String reqString;
    private List<UserBean> userList;
    private UserAdapter mUserAdapter;
    private CustomProgressDialog mProgressDialog;
    private Handler handlerFriendReqHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_handler_friend_req);
        reqString = MyApplication.getmService().getmGetFriendRequestTimerTask().getJsonData();
        MyApplication.kilActivity(1005);
        MyApplication.getActivities().put(1005, this);
        // A JSONException from initDatas skips handler and adapter setup, leaving the list empty.
        try {
            initProgressDialog();
            initViews();
            initDatas();
            initHandler();
            // userList and the handler must both exist before this point; the four codes tell the
            // adapter which "what" values to send for accept, reject, failure and in-progress.
            mUserAdapter = new UserAdapter(this,handlerFriendReqHandler, 300, 301, 302, 303, userList, true);
            friendReqLV.setAdapter(mUserAdapter);
            friendReqLV.setOnItemClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak") 
    private void initHandler() {
        handlerFriendReqHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // Code 300 means accepted and 301 means rejected; in both, arg1 is the list
                // position of the request that was handled.
                case 300:
                case 301:
                    mProgressDialog.dismiss();
                    if (msg.what == 300) {
                        Toast.makeText(getApplicationContext(), "已成功添加好友!", Toast.LENGTH_SHORT).show();
                        // The user is copied into friends before the removal below, because
                        // removing first would shift the index.
                        MyApplication.getCurrentUser().friends.add(userList.get(msg.arg1));
                    } else {
                        Toast.makeText(getApplicationContext(), "已拒绝添加好友!", Toast.LENGTH_SHORT).show();
                    }
                    // For example, with three requests, handling position 1 leaves two; when the
                    // count reaches zero the screen closes.
                    userList.remove(msg.arg1);
                    if (userList.size() == 0) {
                        finish();
                    }
                    mUserAdapter.notifyDataSetChanged();
                    break;
                case 302:
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "好友请求处理失败...", Toast.LENGTH_SHORT).show();
                    break;
                case 303:
                    // Code 303 shows the blocking dialog while a request is being sent.
                    mProgressDialog.setMessage("正在处理好友请求,请稍候...");
                    mProgressDialog.show();
                    break;
                }
            }
        };
    }

    private void initDatas() throws JSONException {
        userList = new ArrayList<UserBean>();
        JSONArray jsonUsers = new JSONArray(reqString);
        for (int i = 0; i < jsonUsers.length(); i++) {
            JSONObject jsonUser = jsonUsers.getJSONObject(i);
            userList.add(JsonConvert.jsonUser2UserBean(jsonUser));
        }
    }

    private void initViews() {
        mTopbar = (Topbar) findViewById(R.id.mTopbar);
        friendReqLV = (ListView) findViewById(R.id.friendReqLV);
        mTopbar.setOnClickListener(this);
        mTopbar.setRightIsVisible(false);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The uid must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        mNotificationManager.cancel(Integer.valueOf(MyApplication.getCurrentUser().uid));
    }

    @Override
    public void leftClick() {
        finish();
    }

    @Override
    public void rightClick() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent userInfoIntent = new Intent(this,UserInfoActivity.class);
        // The chosen user is handed to UserInfoActivity through MyApplication rather than through
        // intent extras.
        MyApplication.setOtherUser(userList.get(position));
        startActivity(userInfoIntent);
    }

    private void initProgressDialog() {
        mProgressDialog = MyTipProgressDialog.get(this);
        mProgressDialog.setMessage("正在处理请求,请稍候...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getmService().getmGetFriendRequestTimerTask().setLastGetFriendRequestMD5Code(null);
        MyApplication.removeActivity(1005, this);
    }

}

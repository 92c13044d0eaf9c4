/*
 * Shows one post taken from MyApplication's shared message bean, with its comments below it. The
 * user can reply to the post or to a chosen commenter, and can delete the post if they own it.
 * Worker threads fetch comments, add a comment or delete the post; each gets mHandler and a pair
 * of what codes, and handleMessage updates mDatas, the adapter, the tip text and the progress
 * dialog. The receiver fields start at the post's owner, so sends target the owner until a comment
 * row is tapped. Cancelling the progress dialog sets isCancle, interrupts the stored thread and
 * closes the screen.
 */
package com.example.hddriverassistant;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.GeneralParentAdapter;
import com.example.adapter.ViewHolder;
import com.example.asynctask.SetURL2ImageViewAsyncTask;
import com.example.bean.CommentBean;
import com.example.bean.MessageBean;
import com.example.thread.AddCommentThread;
import com.example.thread.DelMessageThread;
import com.example.thread.GetCommentThread;
import com.example.util.OtherConvert;
import com.example.view.CustomProgressDialog;
import com.example.view.MyTipProgressDialog;
import com.example.view.PullableListView;
import com.example.view.Topbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//具体一条动态的评论
public class CommentActivity extends Activity implements PullableListView.OnRefreshListener,
		View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {

	/**
	 * Holds the most recently started fetch or delete thread so onCancel can interrupt it; the
	 * add-comment thread is started without being stored here.
	 */
	private Thread cntThread;
	/**
	 * One pattern serves two jobs: it stamps newly sent comments in handleMessage and parses
	 * stored comment times in the adapter, so both sides rely on the same format.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private GeneralParentAdapter<CommentBean> mAdapter;
	/**
	 * Read from MyApplication in onCreate; if it is null the activity finishes before any view,
	 * handler or dialog is built.
	 */
	private MessageBean messageBean;

	// 当前数据集
	private List<CommentBean> mDatas;

	// 当前静态view
	private Topbar mTopbar;
	private PullableListView commentLV;
	private TextView tipTV;
	private ImageView avatorIV;
	private TextView usernameTV;
	private TextView timeTV;
	private TextView contentTV;
	private Button commentBtn;
	private EditText commentET;

	// 进度dialog
	private CustomProgressDialog mProgressDialog;

	private Handler mHandler;
	/**
	 * Reset to false whenever a fetch or delete thread starts; once true, only the 46 and 47
	 * branches skip their UI work.
	 */
	private boolean isCancle;//是否由于点击了进度条而取消
	/**
	 * Uid sent with the next comment: the post owner's uid by default, replaced by a commenter's
	 * uid when that row is tapped.
	 */
	private String receiver;//当前评论的接收者的uid
	private String receiverName;//当前评论的接收者的用户名


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);
		//将自己加入当前的activity集合
		MyApplication.kilActivity(1001);
		MyApplication.getActivities().put(1001, this);
		
		messageBean = MyApplication.getMessageBean();
		// The bean is the only source of the post, so without it nothing below can run.
		if(messageBean == null){
			finish();
			return;
		}
		
		// 初始化静态view
		initViews();
		// initFields needs the views found by initViews; its listeners use mHandler and
		// mProgressDialog, which are created next but are only needed once the user acts.
		initFields();
		// 初始化handler
		initHandler();
		initProgressDialog();

		// 直接下拉刷新
		cntThread = new GetCommentThread(mHandler, 46,
				47, messageBean.mid);
		cntThread.start();
		isCancle = false;
		mProgressDialog
				.setMessage("\u6b63\u5728\u52a0\u8f7d\u8bc4\u8bba,\u8bf7\u7a0d\u5019...");
		mProgressDialog.show();
		
		// 初始化适配器
		initDatas();
		
		commentET.requestFocus();//设置获得焦点
	}

	

	/**
	 * Fills the post header from the bean, sets the default reply target and wires the send
	 * button, list taps and top bar.
	 */
	private void initFields() {
		// A hasAvator of "0" skips the avatar; any other value becomes part of the image file
		// name, and the same URL is also set as the view's tag.
		if(!"0".equals(messageBean.userBean.hasAvator)){
			avatorIV.setTag("http://203.0.113.45:8081/assistant/upload/avator/"+messageBean.userBean.uid+"_"+messageBean.userBean.hasAvator+".jpg");
			new SetURL2ImageViewAsyncTask(avatorIV, MyApplication.getmAvatorCacheDirPath(), 
					MyApplication.getmImageCache()).execute("http://203.0.113.45:8081/assistant/upload/avator/"
							+messageBean.userBean.uid+"_"+messageBean.userBean.hasAvator+".jpg");
		}
		usernameTV.setText(messageBean.userBean.username);
		timeTV.setText(messageBean.time);
		contentTV.setText(messageBean.content);
		commentET.setHint("@"+messageBean.userBean.username);
		
		//默认设置收件人为动态的主人
		receiver = messageBean.uid;
		receiverName = messageBean.userBean.username;
		
		commentBtn.setOnClickListener(this);
		commentLV.setOnItemClickListener(this);
		
		mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {
			
			@Override
			public void rightClick() {
				//删除动态
				cntThread = new DelMessageThread(mHandler, 56,
						57,messageBean.mid);
				cntThread.start();
				isCancle = false;
				mProgressDialog
						.setMessage("\u6b63\u5728\u5220\u9664\u52a8\u6001,\u8bf7\u7a0d\u5019...");
				mProgressDialog.show();
			}
			
			@Override
			public void leftClick() {
				finish();
			}
		});
		
	}



	private void initViews() {
		mTopbar = (Topbar) findViewById(R.id.mTopbar);
		// Compares uids directly, so the current user and its uid must be non-null here.
		if(!MyApplication.getCurrentUser().uid.equals(messageBean.uid)){
			mTopbar.setRightIsVisible(false);
		}
		findViewById(R.id.msgOperaLL).setVisibility(View.GONE);
		avatorIV = (ImageView) findViewById(R.id.avatorIV);
		usernameTV = (TextView) findViewById(R.id.usernameTV);
		timeTV = (TextView) findViewById(R.id.timeTV);
		contentTV = (TextView) findViewById(R.id.contentTV);
		commentBtn = (Button) findViewById(R.id.sendCommentBtn);
		commentET = (EditText) findViewById(R.id.commentET);
		commentLV = (PullableListView) findViewById(R.id.commentLV);
		tipTV = (TextView) findViewById(R.id.tipTV);
	}

	// 初始化handler
	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Replaces the whole list with the fetched comments instead of appending, then
					// scrolls to the last one or shows the empty tip.
					case 46:
						// 加载成功
						if (!isCancle) {
							mProgressDialog.dismiss();
							commentLV.onRefreshComplete();
							mDatas.clear();
							mDatas.addAll((List<CommentBean>) msg.obj);
							// 更新适配器
							mAdapter.notifyDataSetChanged();
							if(mDatas.size()!=0){
								commentLV.setSelection(mDatas.size()-1);//跳到本页最后
								tipTV.setVisibility(View.GONE);
							}else{
								tipTV.setVisibility(View.VISIBLE);
							}
						}
						break;
					case 47:
						// 加载失败
						if (!isCancle) {
							mProgressDialog.dismiss();
							commentLV.onRefreshComplete();
							// toast
							Toast.makeText(CommentActivity.this,"\u52a0\u8f7d\u5931\u8d25,\u8bf7\u4e0b\u62c9\u5237\u65b0...", Toast.LENGTH_SHORT).show();
						}
						break;
					// A successful send: msg.arg1 carries the new comment's id, and the other
					// fields are built from the current user, the receiver fields and the text
					// still in commentET. That text is read before the box is cleared, and the
					// time comes from this device's clock formatted with sdf.
					case 48:
						mProgressDialog.dismiss();
						//将自己评论的结果显示在list中
						Toast.makeText(CommentActivity.this, "\u8bc4\u8bba\u6210\u529f!", Toast.LENGTH_SHORT).show();
						String isRead = "0";
						// Example: replying to your own post leaves receiver equal to your uid, so
						// the comment is stored with isRead "1"; a reply to anyone else gets "0".
						if(receiver != null && receiver.equals(MyApplication.getCurrentUser().uid)){
							//自己给自己评论的消息设置为已读
							isRead="1";
						}
						CommentBean commentBean = new CommentBean(
								String.valueOf(msg.arg1), messageBean.mid,
								MyApplication.getCurrentUser().uid,
								receiver, MyApplication.getCurrentUser().username,
								receiverName, commentET.getText().toString(),
								sdf.format(new Date()),isRead);
						mDatas.add(commentBean);
						if(mDatas.size()==0){
							tipTV.setVisibility(View.VISIBLE);
						}else{
							tipTV.setVisibility(View.GONE);
						}
						mAdapter.notifyDataSetChanged();
						commentET.setText("");
						commentLV.setSelection(mDatas.size()-1);//跳到本页最后
						commentET.setText("");
						break;
					case 49:
						mProgressDialog.dismiss();
						Toast.makeText(CommentActivity.this, "\u8bc4\u8bba\u5931\u8d25...", Toast.LENGTH_SHORT).show();
						break;
					case 56:
						mProgressDialog.dismiss();
						Toast.makeText(CommentActivity.this, "\u52a8\u6001\u5220\u9664\u6210\u529f!", Toast.LENGTH_SHORT).show();
						//直接返回上一个Activity并携带放回数据
						setResult(56);
						finish();
						break;
					case 57:
						mProgressDialog.dismiss();
						// 删除失败
						Toast.makeText(CommentActivity.this,"\u52a8\u6001\u5220\u9664\u5931\u8d25...", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
		};
	}

	// 初始化数据集
	private void initDatas() {
		mDatas = new ArrayList<CommentBean>();
		//初始化适配器
		mAdapter = new GeneralParentAdapter<CommentBean>(mDatas, this, R.layout.item_comment) {
			
			@Override
			public void setContent(ViewHolder holder, List<CommentBean> mDatas, int position) {
				holder.setText(R.id.senderNameTV, mDatas.get(position).senderName);
				holder.setText(R.id.receiverNameTV, mDatas.get(position).receiverName);
				holder.setText(R.id.contentTV, mDatas.get(position).content);
				//时间显示
				String time = null;
				try {
					// countTime gets the parsed time and null; if parsing or the call throws, time
					// stays null and the raw stored string is shown instead.
					time = OtherConvert.countTime(sdf.parse(mDatas.get(position).time),null);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(time==null){
					holder.setText(R.id.timeTV, mDatas.get(position).time);
				}else{
					holder.setText(R.id.timeTV, time);
				}
			}
		};
		commentLV.setAdapter(mAdapter);
		if(mDatas.size()==0){
			tipTV.setVisibility(View.VISIBLE);
		}else{
			tipTV.setVisibility(View.GONE);
		}
		//注册下拉刷新监听
		commentLV.setOnRefreshListener(this);
	}

	@Override
	public void onRefresh() {
		// A pull refresh reuses the codes from onCreate but shows no progress dialog; the 46 and
		// 47 branches end the pull with onRefreshComplete.
		cntThread = new GetCommentThread(mHandler, 46,
				47, messageBean.mid);
		cntThread.start();
		isCancle = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sendCommentBtn:
				//设置进度框信息,开启线程操作
				mProgressDialog.setMessage("\u6b63\u5728\u63d0\u4ea4\u8bc4\u8bba,\u8bf7\u7a0d\u5019...");
				String comment = commentET.getText().toString();
				// Only an exactly empty string is rejected, so whitespace is sent. The dialog's
				// message is set first, but the dialog is shown only when a thread starts.
				if("".equals(comment)){
					Toast.makeText(this, "\u8bf7\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9...", Toast.LENGTH_SHORT).show();
				}else{
					new AddCommentThread(mHandler, 
							48,
							49, messageBean.mid, comment, receiver).start();
					mProgressDialog.show();
				}
				break;
	
			default:
				break;
		}
	}


	//评论List的点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		//点击设置评论的目标用户
		receiver = mDatas.get(position-1).senderUid;
		receiverName = mDatas.get(position-1).senderName;
		commentET.setText("");
		commentET.setHint("@"+receiverName);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the shared bean means that opening this screen again without setting a new bean
		// finishes it at once.
		MyApplication.setMessageBean(null);
		//将自己移出当前的activity集合
		MyApplication.removeActivity(1001, this);
	}

	// 初始化进度dialog
	private void initProgressDialog() {
		mProgressDialog = MyTipProgressDialog.get(this);
		// The back key can cancel the dialog, but a touch outside it cannot; a cancel goes to
		// onCancel.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Set before the interrupt so that a fetch result arriving late is ignored by the 46 and
		// 47 branches.
		isCancle = true;
		if (cntThread != null) {
			cntThread.interrupt();
			cntThread = null;
		}
		finish();
	}

	

	
}

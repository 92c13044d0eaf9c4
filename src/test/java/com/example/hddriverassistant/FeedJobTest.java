package com.example.hddriverassistant;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.bean.CommentBean;
import com.example.bean.MessageBean;
import com.example.bean.UserBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.example.hddriverassistant.SocialJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {

	/** the newest feed of the home screen */
	static MessageActivity newest(Activity main) {
		shadowOf((GridView) main.findViewById(R.id.optionsGV)).performItemClick(2);
		return (MessageActivity) started(main, MessageActivity.class);
	}

	/** the feed's post button: text and pictures, posted; the feed gets the screen's answer */
	static Activity post(Activity feed, String text, Uri... pics) throws Exception {
		topbar(feed, 2);
		Intent request = shadowOf(feed).getNextStartedActivity();
		final Activity leave = Robolectric.buildActivity(LeaveMessageActivity.class, request).setup().get();
		((TextView) leave.findViewById(R.id.contentET)).setText(text);
		for (Uri pic : pics) {
			leave.findViewById(R.id.addPicBtn).performClick();
			shadowOf(leave).receiveResult(shadowOf(leave).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pic));
		}
		if (text.length() > 0) {
			topbar(leave, 2);
			AppRunner.waitFor(() -> leave.isFinishing());
			shadowOf(feed).receiveResult(request, Activity.RESULT_OK, null);
		}
		return leave;
	}

	static ListView feedList(Activity feed) throws Exception {
		final ListView lv = (ListView) feed.findViewById(R.id.newsLV);
		AppRunner.waitFor(() -> feed.findViewById(R.id.tipTV).getVisibility() == View.GONE);
		return lv;
	}

	static MessageBean msg(ListView lv, int i) {
		return (MessageBean) lv.getAdapter().getItem(i + 1);
	}

	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	static JSONArray messagesOf(String uid) throws Exception {
		return new JSONObject(serverGet("get_message.php?begin=0&number=100&uid=" + uid)).getJSONArray("data");
	}

	static Uri picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	@Test
	public void feedListsPagesRefreshGoodAndForward() throws Exception {
		String n = uniq();
		MessageActivity feed = newest(AppRunner.register("a" + n + "@t.com", "a" + n, "pw"));
		UserBean a = MyApplication.getCurrentUser();
		for (int i = 1; i <= 11; i++) {
			post(feed, "m" + i + " " + n);
		}
		assertEquals("m11 " + n, msg(feedList(feed), 0).content);

		// B: good and forward on A's newest message
		MainActivity main = AppRunner.register("b" + n + "@t.com", "b" + n, "pw");
		UserBean b = MyApplication.getCurrentUser();
		final ListView all = feedList(newest(main));
		assertEquals("m11 " + n, msg(all, 0).content);
		final TextView count = (TextView) row(all, 0).findViewById(R.id.countTV);
		assertEquals("0", count.getText().toString());
		((View) count.getParent()).findViewById(R.id.goodIV).performClick();
		AppRunner.waitFor(() -> "1".equals(count.getText().toString()));
		assertEquals("1", messagesOf(a.uid).getJSONObject(0).getString("good"));
		row(all, 0).findViewById(R.id.forwordBtn).performClick();
		AppRunner.waitFor(() -> "转发成功!".equals(toast()));
		assertEquals(b.uid, msg(all, 0).userBean.uid);
		assertEquals("m11 " + n, msg(all, 0).content);
		assertEquals("m11 " + n, messagesOf(b.uid).getJSONObject(0).getString("content"));

		// A's page from the message, A's feed: a page of 10, one more, then no more; refresh: page 1
		row(all, 1).findViewById(R.id.avatorIV).performClick();
		Activity page = started(main, UserInfoActivity.class);
		page.findViewById(R.id.feedBtn).performClick();
		final Activity his = started(page, MessageActivity.class);
		final ListView lv = feedList(his);
		assertEquals(10, lv.getAdapter().getCount() - 2);
		pushUp(his, lv);
		AppRunner.waitFor(() -> lv.getAdapter().getCount() - 2 == 11);
		assertEquals("m1 " + n, msg(lv, 10).content);
		pushUp(his, lv);
		assertEquals(11, lv.getAdapter().getCount() - 2);
		assertFalse(AppRunner.texts(lv).contains("正在加载..."));
		pullDown(his, lv);
		AppRunner.waitFor(() -> lv.getAdapter().getCount() - 2 == 10);
	}

	@Test
	public void postMessageWithPictures() throws Exception {
		String n = uniq();
		MessageActivity feed = newest(AppRunner.register("p" + n + "@t.com", "p" + n, "pw"));
		String uid = MyApplication.getCurrentUser().uid;
		Uri pic = picture("p" + n);
		// nothing at all
		Activity leave = post(feed, "");
		topbar(leave, 2);
		assertEquals("要么你就说点话,要么你就发个图...", toast());
		// at most 6 pictures; a long press removes one
		leave = post(feed, "", pic, pic, pic, pic, pic, pic);
		GridView pics = (GridView) leave.findViewById(R.id.picGV);
		assertEquals(6, pics.getAdapter().getCount());
		leave.findViewById(R.id.addPicBtn).performClick();
		assertEquals("最多只能添加6张图片,请长按图片删除.", toast());
		assertEquals(null, shadowOf(leave).getNextStartedActivity());
		pics.getOnItemLongClickListener().onItemLongClick(pics, pics.getAdapter().getView(0, null, pics), 0, 0);
		assertEquals(5, pics.getAdapter().getCount());
		topbar(leave, 0);

		post(feed, "pictures " + n, pic, pic);
		assertTrue(ShadowToast.showedToast("上传第 2 张图片成功!"));
		ListView lv = feedList(feed);
		assertEquals("pictures " + n, msg(lv, 0).content);
		GridView shown = (GridView) row(lv, 0).findViewById(R.id.picGV);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(2, shown.getAdapter().getCount());
		JSONObject onServer = messagesOf(uid).getJSONObject(0);
		assertEquals("pictures " + n, onServer.getString("content"));
		JSONArray paths = onServer.getJSONArray("pic");
		assertEquals(2, paths.length());
		assertEquals(msg(lv, 0).picList.get(1), paths.getJSONObject(1).getString("path"));
		assertTrue(serverGet("upload/pic/" + paths.getJSONObject(0).getString("path")).length() > 0);
	}

	/** the comment button of a message: its comments, loaded */
	static CommentActivity comments(View row) throws Exception {
		row.findViewById(R.id.commentBtn).performClick();
		final CommentActivity c = (CommentActivity) started((Activity) row.getContext(), CommentActivity.class);
		AppRunner.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return c;
	}

	static void send(CommentActivity c, String text) throws Exception {
		((TextView) c.findViewById(R.id.commentET)).setText(text);
		c.findViewById(R.id.sendCommentBtn).performClick();
	}

	@Test
	public void commentsUnreadNotificationAndDelete() throws Exception {
		String n = uniq();
		post(newest(AppRunner.register("a" + n + "@t.com", "a" + n, "pw")), "a says " + n);
		UserBean a = MyApplication.getCurrentUser();

		// B comments on A's message (to the author); an empty comment is refused
		final CommentActivity c = comments(row(feedList(newest(AppRunner.register("b" + n + "@t.com", "b" + n, "pw"))), 0));
		assertEquals(View.INVISIBLE, ((android.view.ViewGroup) c.findViewById(R.id.mTopbar)).getChildAt(2).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.tipTV).getVisibility());
		send(c, "");
		assertEquals("请输入评论内容...", toast());
		send(c, "hello a");
		AppRunner.waitFor(() -> "评论成功!".equals(toast()));
		ListView lv = (ListView) c.findViewById(R.id.commentLV);
		assertEquals("a" + n, ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.receiverNameTV)).getText().toString());

		// A: the service's timer notifies the unread comment; its screen lists the message
		MainActivity main = AppRunner.login("a" + n + "@t.com", "pw");
		final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		final int id = Integer.MAX_VALUE - Integer.valueOf(a.uid);
		AppRunner.waitFor(() -> shadowOf(nm).getNotification(id) != null);
		Notification note = shadowOf(nm).getNotification(id);
		assertEquals("你有1条动态被评论", shadowOf(note).getContentText());
		ActivityController<UnreadComActivity> unread = Robolectric.buildActivity(UnreadComActivity.class,
				shadowOf(note.contentIntent).getSavedIntent()).setup();
		ListView msgs = (ListView) unread.get().findViewById(R.id.unreadComLV);
		assertEquals(1, msgs.getAdapter().getCount());
		assertEquals(null, shadowOf(nm).getNotification(id));

		// reading the comments; A answers B, picked from the list
		final CommentActivity ca = comments(msgs.getAdapter().getView(0, null, msgs));
		final ListView list = (ListView) ca.findViewById(R.id.commentLV);
		assertEquals("hello a", ((CommentBean) list.getAdapter().getItem(1)).content);
		clickRow(list, 1);
		assertEquals("@b" + n, ((TextView) ca.findViewById(R.id.commentET)).getHint().toString());
		send(ca, "hello b");
		AppRunner.waitFor(() -> "评论成功!".equals(toast()));
		JSONArray onServer = new JSONObject(serverGet("get_comment.php?uid=0&mid=" + ((MessageBean) msgs.getAdapter().getItem(0)).mid)).getJSONArray("data");
		assertEquals(2, onServer.length());
		assertEquals("b" + n, onServer.getJSONObject(1).getString("receiver_name"));
		// read: once the screen is closed the next run clears the notification and posts none
		topbar(ca, 0);
		topbar(unread.get(), 0);
		unread.pause().stop().destroy();
		MyApplication.getmService().getmGetMsgWithUnreadComTimerTask().run();
		assertEquals(0, shadowOf(nm).size());

		// the author deletes the message from the feed
		final MessageActivity feed = newest(main);
		final ListView feedLv = feedList(feed);
		int before = feedLv.getAdapter().getCount();
		CommentActivity cd = comments(row(feedLv, 0));
		topbar(cd, 2);
		AppRunner.waitFor(() -> "动态删除成功!".equals(toast()));
		assertTrue(cd.isFinishing());
		shadowOf(feed).receiveResult(cd.getIntent(), 56, null);
		assertEquals(before - 1, feedLv.getAdapter().getCount());
		assertEquals(0, messagesOf(a.uid).length());
	}

	@Test
	public void feedServerFailuresShowToasts() throws Exception {
		String n = uniq();
		final MessageActivity feed = newest(AppRunner.register("f" + n + "@t.com", "f" + n, "pw"));
		post(feed, "mine " + n);
		final ListView lv = feedList(feed);
		final CommentActivity c = comments(row(lv, 0));
		offline(() -> {
			row(lv, 0).findViewById(R.id.forwordBtn).performClick();
			AppRunner.waitFor(() -> ShadowToast.showedToast("转发失败..."));
			send(c, "x");
			AppRunner.waitFor(() -> ShadowToast.showedToast("评论失败..."));
			topbar(c, 2);
			AppRunner.waitFor(() -> ShadowToast.showedToast("动态删除失败..."));
			pullDown(c, (ListView) c.findViewById(R.id.commentLV));
			AppRunner.waitFor(() -> ShadowToast.showedToast("加载失败,请下拉刷新..."));
			topbar(feed, 2);
			Activity leave = started(feed, LeaveMessageActivity.class);
			((TextView) leave.findViewById(R.id.contentET)).setText("lost");
			topbar(leave, 2);
			AppRunner.waitFor(() -> ShadowToast.showedToast("动态发布失败..."));
			return null;
		});
		assertEquals(1, messagesOf(MyApplication.getCurrentUser().uid).length());
	}
}

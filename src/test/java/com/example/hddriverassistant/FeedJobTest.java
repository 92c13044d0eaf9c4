/*
 * Robolectric tests for the feed, posting, comments and unread-comment notifications, run against
 * the stub server through helpers imported from SocialJobTest (reg, option, bar, click, type,
 * started, swipe, offline, server and others). Each test registers new users whose names carry a
 * uniq() suffix, so data on the shared server cannot clash between tests. Screens are built from
 * the intents the app would start. Results that Robolectric does not route by itself are handed
 * back with receiveResult, so each feed reloads the way it would on a device. The static helpers
 * are also meant for other job tests.
 */
package com.example.hddriverassistant;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.*;
import android.widget.*;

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
import static com.example.hddriverassistant.AppRunner.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The feed, posting, comments and unread comments (helpers in SocialJobTest). */
@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {

	/** the newest feed (action 1) of the home screen */
	static MessageActivity newest(Activity main) {
		// The intent the home screen's option at index 2 would start is built into a fully set-up
		// MessageActivity, so the feed loads its first page as on a real open.
		return Robolectric.buildActivity(MessageActivity.class, option(main, 2)).setup().get();
	}

	/** the feed's post screen with the text and the pictures picked; posted when there is text */
	static Activity post(Activity feed, String text, Uri... pics) throws Exception {
		// Pressing the top bar's third item starts the post screen. Its intent is kept so the
		// feed's result can later be delivered against this same request.
		bar(feed, 2);
		Intent request = shadowOf(feed).getNextStartedActivity();
		Activity leave = Robolectric.buildActivity(LeaveMessageActivity.class, request).setup().get();
		type(leave, R.id.contentET, text);
		for (Uri pic : pics) {
			// the image picker is the device's part
			click(leave, R.id.addPicBtn);
			// Answers the picker's request with RESULT_OK and the picture's Uri as data, as a
			// chosen image comes back; each Uri in pics adds one picture.
			shadowOf(leave).receiveResult(shadowOf(leave).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pic));
		}
		// With empty text nothing is sent and the screen stays open, so callers can check refusals
		// or type and send themselves.
		if (text.length() > 0) {
			bar(leave, 2);
			// The upload runs off the main thread; the screen finishing marks the post as done.
			waitFor(() -> leave.isFinishing());
			// Hands the feed a RESULT_OK for its original request so it reloads; the tests then
			// expect the new post at row 0.
			shadowOf(feed).receiveResult(request, Activity.RESULT_OK, null);
		}
		return leave;
	}

	static ListView list(Activity feed) throws Exception {
		// The tip text is hidden once a load has finished, so the list is filled when this
		// returns.
		waitFor(() -> feed.findViewById(R.id.tipTV).getVisibility() == View.GONE);
		return (ListView) feed.findViewById(R.id.newsLV);
	}

	static MessageBean msg(ListView lv, int i) {
		// Message i sits at adapter position i + 1, because position 0 is not a message; msg(lv,
		// 0) reads item 1.
		return (MessageBean) lv.getAdapter().getItem(i + 1);
	}

	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	/**
	 * The tests rely on index 0 being the user's newest message.
	 */
	static JSONArray messagesOf(String uid) throws Exception {
		return server("get_message.php?begin=0&number=100&uid=" + uid).getJSONArray("data");
	}

	/** the comment button of a message row: its comments, loaded */
	static CommentActivity comments(View row) throws Exception {
		row.findViewById(R.id.commentBtn).performClick();
		CommentActivity c = (CommentActivity) started(CommentActivity.class);
		// Returns only after the loading dialog closes, so the comment list is already filled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return c;
	}

	static void send(Activity c, String text) {
		// Clearing toasts first means a later toast check sees only what this send showed.
		ShadowToast.reset();
		type(c, R.id.commentET, text);
		click(c, R.id.sendCommentBtn);
	}

	@Test
	public void feedListsPagesRefreshGoodAndForward() throws Exception {
		String n = uniq();
		MessageActivity feed = newest(reg("a" + n));
		String a = MyApplication.getCurrentUser().uid;
		// Eleven posts are one more than the ten rows a page holds, as the paging checks further
		// down rely on.
		for (int i = 1; i <= 11; i++) {
			post(feed, "m" + i + " " + n);
		}
		assertEquals("m11 " + n, msg(list(feed), 0).content);

		// B: good and forward on A's newest message
		MainActivity main = reg("b" + n);
		String b = MyApplication.getCurrentUser().uid;
		ListView all = list(newest(main));
		TextView count = (TextView) row(all, 0).findViewById(R.id.countTV);
		assertEquals("0", count.getText().toString());
		((View) count.getParent()).findViewById(R.id.goodIV).performClick();
		waitFor(() -> "1".equals(count.getText().toString()));
		assertEquals("1", messagesOf(a).getJSONObject(0).getString("good"));
		// After the forward, B's copy is on top of the feed, so A's message moves to row 1.
		row(all, 0).findViewById(R.id.forwordBtn).performClick();
		toast("转发成功!");
		assertEquals(b, msg(all, 0).userBean.uid);
		assertEquals("m11 " + n, msg(all, 0).content);
		assertEquals("m11 " + n, messagesOf(b).getJSONObject(0).getString("content"));
		// the forward on top of my feed (action 3)
		Activity mine = Robolectric.buildActivity(UserInfoActivity.class, option(main, 0)).setup().get();
		click(mine, R.id.feedBtn);
		assertEquals(b, msg(list(started(MessageActivity.class)), 0).userBean.uid);

		// A's page from the message, A's feed (action 4): 10, one more, then no more; a refresh: 10
		row(all, 1).findViewById(R.id.avatorIV).performClick();
		started(UserInfoActivity.class).findViewById(R.id.feedBtn).performClick();
		Activity his = started(MessageActivity.class);
		ListView lv = list(his);
		assertEquals(10, rows(lv));
		// A swipe at the bottom loads one more page, which holds only the oldest post, m1.
		swipe(his, lv, true);
		waitFor(() -> rows(lv) == 11);
		assertEquals("m1 " + n, msg(lv, 10).content);
		// Once everything is loaded, a further swipe while offline starts no load at all.
		offline(() -> {
			swipe(his, lv, true);
			assertFalse(loading(lv));
			return null;
		});
		// A refresh starts over at the first page of ten.
		swipe(his, lv, false);
		waitFor(() -> rows(lv) == 10);
		// after the refresh, more can be loaded again; a load that fails ends, and the next one loads
		offline(() -> {
			swipe(his, lv, true);
			waitFor(() -> !loading(lv));
			return null;
		});
		swipe(his, lv, true);
		waitFor(() -> rows(lv) == 11);
	}

	@Test
	public void postMessageWithPictures() throws Exception {
		String n = uniq();
		MessageActivity feed = newest(reg("p" + n));
		// An 8x8 PNG in the cache dir gives the picker a real file Uri to return.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), n + ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Uri pic = Uri.fromFile(file);
		// nothing at all
		Activity leave = post(feed, "");
		assertEquals("返回\n发表动态\n发送\n", AppRunner.texts(leave.findViewById(R.id.mTopbar)));
		bar(leave, 2);
		assertEquals("要么你就说点话,要么你就发个图...", ShadowToast.getTextOfLatestToast());
		// 6 pictures at most; a long press removes one
		leave = post(feed, "", pic, pic, pic, pic, pic, pic);
		GridView pics = (GridView) leave.findViewById(R.id.picGV);
		assertEquals(6, pics.getAdapter().getCount());
		click(leave, R.id.addPicBtn);
		assertEquals("最多只能添加6张图片,请长按图片删除.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(leave).getNextStartedActivity());
		pics.getOnItemLongClickListener().onItemLongClick(pics, pics.getAdapter().getView(0, null, pics), 0, 0);
		assertEquals(5, pics.getAdapter().getCount());

		// text and 2 pictures: on top of the feed and on the server
		post(feed, "pictures " + n, pic, pic);
		assertTrue(ShadowToast.showedToast("上传第 2 张图片成功!"));
		ListView lv = list(feed);
		assertEquals("pictures " + n, msg(lv, 0).content);
		GridView shown = (GridView) row(lv, 0).findViewById(R.id.picGV);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(2, shown.getAdapter().getCount());
		JSONObject onServer = messagesOf(MyApplication.getCurrentUser().uid).getJSONObject(0);
		assertEquals("pictures " + n, onServer.getString("content"));
		// The second picture's path on the row matches the one the server stored for it.
		assertEquals(msg(lv, 0).picList.get(1), onServer.getJSONArray("pic").getJSONObject(1).getString("path"));
	}

	@Test
	public void commentsUnreadNotificationAndDelete() throws Exception {
		String n = uniq();
		post(newest(reg("a" + n)), "a says " + n);
		UserBean a = MyApplication.getCurrentUser();

		// B comments on A's message (to the author); an empty comment is refused
		CommentActivity c = comments(row(list(newest(reg("b" + n))), 0));
		// The top bar's third item is hidden on the comment screen B sees for A's message, while
		// later the author deletes through that same item.
		assertEquals(View.INVISIBLE, ((ViewGroup) c.findViewById(R.id.mTopbar)).getChildAt(2).getVisibility());
		// The tip shows while the message has no comments yet.
		assertEquals(View.VISIBLE, c.findViewById(R.id.tipTV).getVisibility());
		send(c, "");
		assertEquals("请输入评论内容...", ShadowToast.getTextOfLatestToast());
		send(c, "hello a");
		toast("评论成功!");
		ListView lv = (ListView) c.findViewById(R.id.commentLV);
		assertEquals("a" + n, ((CommentBean) lv.getAdapter().getItem(1)).receiverName);

		// A: the service's timer notifies the unread comment; its screen lists the message
		MainActivity main = AppRunner.login("a" + n + "@t.com", "pw");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is derived from the user's uid; for uid 42 it is 2147483647 - 42 =
		// 2147483605.
		final int id = Integer.MAX_VALUE - Integer.valueOf(a.uid);
		// wait for the notification and for this service's task, whose data the screen lists
		waitFor(() -> shadowOf(nm).getNotification(id) != null
				&& MyApplication.getmService().getmGetMsgWithUnreadComTimerTask().getJsonData() != null);
		Notification note = shadowOf(nm).getNotification(id);
		assertEquals("你有1条动态被评论", shadowOf(note).getContentText());
		ActivityController<UnreadComActivity> unread = Robolectric.buildActivity(UnreadComActivity.class,
				shadowOf(note.contentIntent).getSavedIntent()).setup();
		ListView msgs = (ListView) unread.get().findViewById(R.id.unreadComLV);
		assertEquals(1, msgs.getAdapter().getCount());
		String mid = ((MessageBean) msgs.getAdapter().getItem(0)).mid;

		// its comments read; A answers B, picked from the list
		CommentActivity ca = comments(msgs.getAdapter().getView(0, null, msgs));
		ListView comments = (ListView) ca.findViewById(R.id.commentLV);
		assertEquals("hello a", ((CommentBean) comments.getAdapter().getItem(1)).content);
		// Tapping B's comment makes B the reply target, which the hint shows.
		clickRow(comments, 1);
		assertEquals("@b" + n, ((TextView) ca.findViewById(R.id.commentET)).getHint().toString());
		send(ca, "hello b");
		toast("评论成功!");
		JSONArray onServer = server("get_comment.php?uid=0&mid=" + mid).getJSONArray("data");
		assertEquals("b" + n, onServer.getJSONObject(1).getString("receiver_name"));
		// the screen closed: the next run notifies again only what is unread, nothing now
		bar(unread.get(), 0);
		unread.pause().stop().destroy();
		MyApplication.getmService().getmGetMsgWithUnreadComTimerTask().run();
		assertEquals(0, shadowOf(nm).size());

		// the author deletes the message from the feed
		MessageActivity feed = newest(main);
		ListView feedLv = list(feed);
		int before = rows(feedLv);
		CommentActivity cd = comments(row(feedLv, 0));
		bar(cd, 2);
		toast("动态删除成功!");
		assertTrue(cd.isFinishing());
		// Handing the feed the comment screen's result, code 56, against its start intent makes
		// the feed drop the row.
		shadowOf(feed).receiveResult(cd.getIntent(), 56, null);
		assertEquals(before - 1, rows(feedLv));
		assertEquals(0, messagesOf(a.uid).length());
	}

	@Test
	public void feedServerFailuresShowToasts() throws Exception {
		MessageActivity feed = newest(reg("f" + uniq()));
		post(feed, "mine");
		ListView lv = list(feed);
		CommentActivity c = comments(row(lv, 0));
		// With the server unreachable, each action shows its own failure toast. The post screen is
		// opened with empty text so the text can be typed here and the send pressed while still
		// offline.
		offline(() -> {
			row(lv, 0).findViewById(R.id.forwordBtn).performClick();
			toasted("转发失败...");
			send(c, "x");
			toasted("评论失败...");
			bar(c, 2);
			toasted("动态删除失败...");
			swipe(c, (ListView) c.findViewById(R.id.commentLV), false);
			toasted("加载失败,请下拉刷新...");
			Activity leave = post(feed, "");
			type(leave, R.id.contentET, "lost");
			bar(leave, 2);
			toasted("动态发布失败...");
			return null;
		});
	}
}

/*
 * Adds a pull-down refresh header and a load-more footer to a ListView. The header sits hidden by
 * a negative top padding of its own height. onTouchEvent tracks a downward drag from the top
 * through PULL and RELEASE, and on release switches to REFRESHING and calls the refresh listener
 * until onRefreshComplete hides the header again. When scrolling stops with the footer in view,
 * onScrollStateChanged shows the footer and calls the load listener until onLoadComplete. Refresh
 * and load exclude each other through state and isLoading.
 */
package com.example.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull to refresh and load more at the end. It always has one header row, so
 * item positions seen by listeners are one more than the adapter's.
 */
public class PullableListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	/**
	 * Header states; only onRefreshComplete sets DONE again.
	 */
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	// Finger distance per pixel of header shown
	private static final int RATIO = 2;

	private LinearLayout header;
	private TextView headerTV;
	private TextView footerTV;
	private int headerHeight;
	private int state = DONE;
	private boolean isLoading;
	/**
	 * True once a drag began, or later reached, with the header row first on screen; only then do
	 * moves change the header.
	 */
	private boolean isRecord;
	private float startY;
	private OnRefreshListener mRefreshListener;
	private OnLoadListener mLoadListener;

	public PullableListView(Context context) {
		this(context, null);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (50 * getResources().getDisplayMetrics().density);

		header = new LinearLayout(context);
		headerTV = createTip(context, "下拉刷新");
		header.addView(headerTV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		header.setPadding(0, -headerHeight, 0, 0);
		// isSelectable false keeps the header and footer rows from being clicked as items.
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerTV = createTip(context, "正在加载...");
		footerTV.setVisibility(GONE);
		footer.addView(footerTV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	private TextView createTip(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(Color.GRAY);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.mRefreshListener = listener;
	}

	/**
	 * A null listener switches load more off.
	 */
	public void setOnLoadListener(OnLoadListener listener) {
		this.mLoadListener = listener;
	}

	public void onRefreshComplete() {
		state = DONE;
		headerTV.setText("下拉刷新");
		header.setPadding(0, -headerHeight, 0, 0);
	}

	public void onLoadComplete() {
		isLoading = false;
		footerTV.setVisibility(GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a refresh listener, or while a refresh or a load runs, touches go to the plain
		// list only.
		if (mRefreshListener != null && state != REFRESHING && !isLoading) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isRecord = getFirstVisiblePosition() == 0;
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// The drag may start lower in the list and reach the top later
				if (!isRecord && getFirstVisiblePosition() == 0) {
					isRecord = true;
					startY = ev.getY();
				}
				if (isRecord) {
					// Half the finger travel becomes pixels of header shown: with headerHeight 100
					// px (density 2), a 150 px drag gives 75, state PULL and top padding -25; a
					// 200 px drag gives 100, RELEASE and padding 0.
					int distance = (int) (ev.getY() - startY) / RATIO;
					if (distance > 0) {
						state = distance >= headerHeight ? RELEASE : PULL;
						headerTV.setText(state == RELEASE ? "松开刷新" : "下拉刷新");
						header.setPadding(0, distance - headerHeight, 0, 0);
					} else if (state != DONE) {
						onRefreshComplete();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a drag past the full header height refreshes, and the header stays fully
				// shown while REFRESHING.
				if (state == RELEASE) {
					state = REFRESHING;
					headerTV.setText("正在刷新...");
					header.setPadding(0, 0, 0, 0);
					mRefreshListener.onRefresh();
				} else if (state == PULL) {
					onRefreshComplete();
				}
				isRecord = false;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only when the last row (the footer) is visible and there are items above it
		if (scrollState == SCROLL_STATE_IDLE && mLoadListener != null && !isLoading
				&& state != REFRESHING && getCount() > getHeaderViewsCount() + getFooterViewsCount()
				&& getLastVisiblePosition() == getCount() - 1) {
			// getCount includes the header and footer rows, so the check above needs at least one
			// adapter item; isLoading stays true until onLoadComplete, which blocks repeat loads.
			isLoading = true;
			footerTV.setVisibility(VISIBLE);
			mLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}

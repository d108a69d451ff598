package com.dalvefen.sg.partner.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.utils.DrabenorHandler;

/**
 * A list whose hidden header row is pulled down from the top: let go far enough and the refresh
 * listener runs, with the header shown busy until onRefreshComplete or setIdleState. The header
 * is list position 0. Scrolling to the last row asks for the next page.
 */
public abstract class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener,
		IListViewListener {

	/** The header moves a third of the finger's way. */
	private static final int RATIO = 3;
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	protected Context mContext;
	protected DrabenorHandler mHandler;

	private final View headerView;
	private final TextView tipsTextView;
	private final View progressBar;
	private final int headerHeight;
	private int state = DONE;
	private boolean recording = false;
	private int startY;
	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mHandler = getMessageHandler();

		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		tipsTextView = (TextView) headerView.findViewById(R.id.head_tipsTextView);
		progressBar = headerView.findViewById(R.id.head_progressBar);
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		addHeaderView(headerView, null, false);
		setIdleState();
	}

	/**
	 * The handler for this list's requests; mContext is already set when it is called.
	 */
	protected DrabenorHandler getMessageHandler() {
		return new DrabenorHandler(mContext);
	}

	protected abstract void onLoadNextPage();

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Hides the header and ends any pull or refresh.
	 */
	public void setIdleState() {
		setState(DONE);
		headerView.setPadding(0, -headerHeight, 0, 0);
	}

	public void onRefreshComplete() {
		setIdleState();
	}

	public void showMsg(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	private void setState(int newState) {
		state = newState;
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == PULL_TO_REFRESH) {
			tipsTextView.setText("下拉刷新");
		} else if (state == RELEASE_TO_REFRESH) {
			tipsTextView.setText("松开刷新");
		} else if (state == REFRESHING) {
			tipsTextView.setText("正在刷新…");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// The pull is measured from where the finger was when the list stood at its top.
			if (!recording && getFirstVisiblePosition() == 0) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING && refreshListener != null) {
				int pulled = (y - startY) / RATIO;
				if (pulled > 0) {
					setState(pulled >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headerView.setPadding(0, pulled - headerHeight, 0, 0);
					setSelection(0);
				} else if (state != DONE) {
					setIdleState();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			recording = false;
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				headerView.setPadding(0, 0, 0, 0);
				refreshListener.onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				setIdleState();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			onLoadNextPage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}

/*
 * Adds pull-up "load more" to a pull-to-refresh layout whose first child is a ListView or
 * RecyclerView. onLayout finds that child once and attaches a scroll listener. Both touch dispatch
 * and scroll-state changes ask canLoadMore, which needs an upward drag, the list at its end, no
 * load running and no "complete" flag. loadData then sets the loading flag and calls the
 * OnLoadMoreListener. The caller must call setLoading(false) when the page arrives and
 * showLoadComplete(true) when there is nothing more; for a ListView, footers show both states.
 */
package com.cylenor.meeting.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cylenor.meeting.R;
import com.cylenor.meeting.util.L;

public class SwipeRefreshView extends SwipeRefreshLayout {
    private ListView mListView;
    private RecyclerView mRecyclerView;
    private final View mFooterView;
    private final View mNoNullMoreView;
    //上拉加载的监听器
    private OnLoadMoreListener mListener;
    //是否正在加载数据
    private boolean isLoading, loadComplete = false;
    //按下Y坐标，上拉的距离
    private float mDownY, mUpY;
    private int mItemCount;

    /**
     * Minimum travel, in pixels, for a finger move to count as a drag; canLoadMore compares the
     * upward distance against it.
     */
    private final int SCALED_TOUCH_SLOP;

    public SwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooterView = View.inflate(context, R.layout.item_load_more, null);
        //初始化无更多数据 footerView
        mNoNullMoreView = View.inflate(context, R.layout.item_no_more_null, null);
        SCALED_TOUCH_SLOP = ViewConfiguration.get(context).getScaledTouchSlop();

    }
    public View getmNoNullMoreView() {
        return mNoNullMoreView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //初始化ListView对象
        if ((mListView == null && mRecyclerView == null) && getChildCount() > 0) {
            if (getChildAt(0) instanceof ListView){
                mListView = (ListView) getChildAt(0);
            setListViewOnScroll();
        }else if (getChildAt(0) instanceof RecyclerView){
                mRecyclerView = (RecyclerView) getChildAt(0);
                setRecyclerViewOnScroll();
            }
        }
    }

    /**
     * Records where the finger starts and ends and checks for load-more on every move. The super
     * call always runs, so refresh pulling and child scrolling still get the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // mUpY is written only on ACTION_UP. During a move the check therefore compares
                // this gesture's down point with the previous gesture's up point, or with 0 after
                // setLoading(false) cleared it.
                if (canLoadMore()) {
                    loadData();
                }
                break;
            case MotionEvent.ACTION_UP:
                mUpY = ev.getY();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 是否可以加载更多, 条件是到了最底部, listview不在加载中, 且为上拉操作.
     *
     * @return
     */
    private boolean canLoadMore() {

        if (loadComplete)
            return false;

        // Positive when the finger moved up: with a slop of 24, a down point of 800 and an up
        // point of 700 give 100 >= 24, so the result is true.
        boolean isBottom = mDownY - mUpY >= SCALED_TOUCH_SLOP;
        boolean isEnd = false;
        if (mListView != null && mListView.getAdapter() != null) {
            // With setItemCount(20) and an adapter holding 15 rows, the list counts as not at its
            // end whatever is visible. At 20 rows or more, the last-visible test decides.
            if (mItemCount > 0) {
                if (mListView.getAdapter().getCount() < mItemCount) {
                    isEnd = false;
                } else {
                    isEnd = mListView.getLastVisiblePosition() == (mListView.getAdapter().getCount() - 1);
                }
            } else {
                isEnd = mListView.getLastVisiblePosition() == (mListView.getAdapter().getCount() - 1);
            }
        } else if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            // canScrollVertically(1) is false once no content lies below.
            isEnd = !mRecyclerView.canScrollVertically(1);
        }
        return isBottom && isEnd && !isLoading;
    }

    public void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }

    /**
     * Adds the no-more-data footer only when the flag changes from false to true and removes it
     * only on true to false, so repeated calls never add it twice. For a RecyclerView only the
     * flag changes.
     */
    public void showLoadComplete(boolean complete) {
        L.e("loadComplete:" + complete);
        if (mListView != null) {
            if (complete) {
                if (!loadComplete) {
                    mListView.addFooterView(mNoNullMoreView);
                }
            } else {
                if (loadComplete) {
                    mListView.removeFooterView(mNoNullMoreView);
                }
            }
        }
        if (mRecyclerView!=null){
        }
        loadComplete = complete;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        // Ending a refresh clears the complete flag, so load-more works again on the reloaded
        // data.
        if (!refreshing) {
            showLoadComplete(false);
        }
    }

    private void loadData() {
        if (loadComplete)
            return;
        if (mListener != null) {
            // Set before the listener is called, so further move events fail canLoadMore until the
            // caller resets the flag.
            setLoading(true);
            mListener.onLoadMore();
        }
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        if (isLoading && mListView != null) {
            mListView.addFooterView(mFooterView);
        } else {
            // With a RecyclerView child, mListView is null and the exception from this call is
            // caught, so the coordinate reset below still runs.
            try {
                mListView.removeFooterView(mFooterView);
            } catch (Exception e) {

            }
            // Zeroing both coordinates discards the last drag once loading ends.
            mDownY = 0;
            mUpY = 0;
        }
    }

    OnListViewScrollListener onListViewScrollListener;

    /**
     * 设置滑动监听
     */
    private void setListViewOnScroll() {
        if (this.isLoading)
            return;
        // setOnScrollListener replaces any listener a caller set on the ListView, so onScroll
        // events are passed on through OnListViewScrollListener instead.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (canLoadMore()) {
                    loadData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onListViewScrollListener!=null)
                    onListViewScrollListener.onScroll(view,firstVisibleItem,visibleItemCount,totalItemCount);
            }
        });
    }

    private void setRecyclerViewOnScroll(){
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (canLoadMore()) {
                    loadData();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void setOnListViewScrollListener(OnListViewScrollListener onListViewScrollListener) {
        this.onListViewScrollListener = onListViewScrollListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mListener = listener;
    }


    public interface OnListViewScrollListener {
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}

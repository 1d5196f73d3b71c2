/*
 * Home screen that lists meetings in pages fetched from the meeting/ms endpoint, grouped under
 * sticky date headers, with pull-to-refresh and scroll-to-load-more. onCreate wires the collapsing
 * app bar, the RecyclerView with its adapter and decoration, and the refresh and load-more
 * listeners, then loads page one. Both listeners funnel into initData, which changes the shared
 * page state before posting. On reply it copies the server's totals back into that state, so the
 * next load-more knows when to stop. Refresh replaces the adapter list while load-more appends to
 * it, and back presses and onClick route to the desktop or to other screens.
 */
package com.cylenor.meeting.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.gavin.com.library.StickyDecoration;
import com.gavin.com.library.listener.GroupListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylenor.meeting.R;
import com.cylenor.meeting.WebActivity;
import com.cylenor.meeting.entity.MainModel;
import com.cylenor.meeting.entity.Page;
import com.cylenor.meeting.mobile.adapter.MainMeetingAdapter;
import com.cylenor.meeting.recyclerview.SwipeItemLayout;
import com.cylenor.meeting.util.HttpUtils;
import com.cylenor.meeting.util.L;
import com.cylenor.util.BaseUtil;
import com.cylenor.util.Common;
import com.cylenor.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private AppBarLayout mAppBarLayout;
    private View include_open, toolbar_close;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MainMeetingAdapter mAdapter;

    /**
     * Collects the items of every successful reply, and it is appended to on refresh as well as on
     * load-more.
     */
    private List<MainModel> list = new ArrayList<>();
    private Map<String, String> keys = new HashMap<>();

    /**
     * Shared paging cursor: page.page is the page last requested, and totalPage and totalCount
     * come from the latest reply. Refresh swaps in a new Page(1, 8).
     */
    private Page page = new Page(1, 8);
    /**
     * Set of the distinct date strings seen among adapter items, keyed and valued by the same
     * string.
     */
    private HashMap<String, String> key = new HashMap<>();
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Built once so onBackPressed can show and later cancel the same toast instance.
        toast = Toast.makeText(this, "再按一次返回到桌面", Toast.LENGTH_SHORT);

        include_open = findViewById(R.id.include_open);
        toolbar_close = findViewById(R.id.toolbar_close);
        mAppBarLayout = findViewById(R.id.app_bar);
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            private boolean isShow = false;
            private Object change = new Object();

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                toolbar_close.setVisibility(View.VISIBLE);
                // verticalOffset is zero when fully expanded and negative while collapsing, so its
                // absolute value over the total scroll range gives collapse progress. For example,
                // offset -60 over range 120 gives alpha 0.5, with the collapsed toolbar half
                // visible and the expanded header half faded.
                int offset = Math.abs(verticalOffset);
                int scrollRange = appBarLayout.getTotalScrollRange();
                float alpha = (offset * 1.0f) / scrollRange;
                toolbar_close.setAlpha(alpha);
                include_open.setAlpha(1.0f - alpha);
                // Forces the expanded header fully transparent once the bar is completely
                // collapsed.
                if (alpha == 1) {
                    include_open.setAlpha(0);
                }
                // Pull-to-refresh is allowed only while the bar is fully expanded, so a downward
                // drag during collapse moves the bar rather than starting a refresh.
                if (alpha == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Lets swipeable item layouts take horizontal swipe touches inside the list.
        recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));
        //吸顶
        GroupListener listener = new GroupListener() {
            @Override
            public String getGroupName(int position) {
                String date = null;
                try {
                    date = Common.timestampToDateString(mAdapter.getData().get(position).startTime);
                } catch (Exception e) {

                }
                return date;
            }
        };

        StickyDecoration decoration = StickyDecoration.Builder
                .init(listener)
                .setGroupTextColor(0xFF000000)
                //group字体大小，单位dp
                .setGroupTextSize(BaseUtil.dip2px(this, 17))
                //group背景色
                .setGroupBackground(0xFFFFFFFF)
                //字体距离左侧距离，单位像素
                .setTextSideMargin(BaseUtil.dip2px(this, 23))
                //分割线颜色
                .setDivideColor(0xFFE2E3E4)
                //分割线高度
                .setDivideHeight(1)
                .build();

        recyclerView.addItemDecoration(decoration);

        // The adapter must exist before initRefreshLayout and initLoadMore, because both call into
        // mAdapter's load-more module.
        initAdapter();
        initRefreshLayout();
        initLoadMore();

        // Resets to page 1 before the first fetch. initRefreshLayout has already set refreshing to
        // true, so the spinner shows until the reply arrives.
        page = new Page(1, 8);
        initData(false);
        // Push extras passed with the launching intent are only logged here.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String notificationExtras = bundle.getString("notificationExtras");
                L.i("------1----->onCreate:"+bundle.getBoolean("push", false));
                L.i("------1----->onCreate->notificationExtras:"+notificationExtras);
            }
        }
    }

    /**
     * add picks load-more, which appends the next page, over replace, which requests the current
     * page and swaps the list. For add, page.page is advanced before the request: at page 2 of
     * totalPage 3 it requests page 3, and at page 3 of 3 it marks the end without sending a
     * request.
     */
    private void initData(final boolean add) {
        if (add) {
            if (page.page < page.totalPage) {
                page.page++;
            } else {
                mAdapter.getLoadMoreModule().loadMoreEnd();
                return;
            }
        }
        // HttpUtils.pageString turns the paging state into the request body at call time, so the
        // page number advanced above is the one sent.
        HttpUtils.getInstance().postJson("meeting/ms", HttpUtils.pageString(page), new HttpUtils.HttpCallback() {
            private Gson gson = new Gson();

            @Override
            public void onSuccess(String data) {
                JSONObject resp = null;
                try {
                    resp = new JSONObject(data);
                    JSONObject ntspheader = resp.getJSONObject("ntspheader");
                    int code = ntspheader.getInt("code");
                    // On a non-200 header or an unparsable reply, the spinner stops, load-more is
                    // re-enabled and marked failed, and the message is shown as a toast.
                    if (code != 200) {
                        swipeRefreshLayout.setRefreshing(false);
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                        Toast.makeText(MainActivity.this, ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception ex) {
                    swipeRefreshLayout.setRefreshing(false);
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    mAdapter.getLoadMoreModule().loadMoreFail();
                    Toast.makeText(MainActivity.this, "读取数据失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject json = resp.getJSONObject("data");
                    String pageInfo = json.getJSONObject("pageInfo").toString();
                    // Only totalCount and totalPage are taken from pageInfo. The local page number
                    // is kept, so it still matches what was requested.
                    Page pageTotals = gson.fromJson(pageInfo, Page.class);
                    page.totalCount = pageTotals.totalCount;
                    page.totalPage = pageTotals.totalPage;
                    L.i("showLoadComplete:" + (page.page == page.totalPage)+" page:"+page.page+" totalPage"+page.totalPage);
                    swipeRefreshLayout.setRefreshing(false);
                    // Re-enables load-more, which onRefresh turned off while the reload was
                    // pending.
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    List<MainModel> templist = gson.fromJson(json.getString("ms"), new TypeToken<List<MainModel>>() {
                    }.getType());
                    list.addAll(templist);
                    // A short page means no more data. With count 8, a reply of 5 items ends
                    // load-more. Exactly 8 items keep it armed even on the last page, and the next
                    // load-more then stops at the page check in initData.
                    if(templist.size()<page.count){
                        mAdapter.getLoadMoreModule().loadMoreEnd();
                    }else{
                        mAdapter.getLoadMoreModule().loadMoreComplete();
                    }
                    if (add) {
                        mAdapter.addData(templist);
                    } else {
                        // Clears and then replaces the list, so a refresh drops previously
                        // appended pages from the adapter.
                        mAdapter.setList(null);
                        mAdapter.setList(templist);
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                    // Walks all adapter items, not only the new ones, and records each distinct
                    // date string.
                    for (MainModel model : mAdapter.getData()) {
                        String dateString = Common.timestampToDateString(model.startTime);
                        L.i("setList->dateString:" + dateString + " " + key.get(dateString));
                        if (key.get(dateString) == null) {
                            key.put(dateString, dateString);
                        }
                    }
                    // Rebinds every row after the list change.
                    mAdapter.notifyDataSetChanged();
                } catch (Exception er) {

                }
            }
        });
    }

    /**
     * Inflates the empty-state view. Tapping it reruns initData(false) with the current page
     * state, which replaces the list.
     */
    private View getEmptyDataView() {
        View notDataView = getLayoutInflater().inflate(R.layout.empty_view, recyclerView, false);
        notDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData(false);
            }
        });
        return notDataView;
    }

    /**
     * Same as getEmptyDataView but uses the error layout.
     */
    private View getErrorView() {
        View notDataView = getLayoutInflater().inflate(R.layout.error_view, recyclerView, false);
        notDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData(false);
            }
        });
        return notDataView;
    }

    private void initAdapter() {
        mAdapter = new MainMeetingAdapter(this);
        mAdapter.setAnimationEnable(true);
        recyclerView.setAdapter(mAdapter);
    }

    private void initRefreshLayout() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // Measured before setRefreshing(true) so the spinner can appear before the first layout
        // pass.
        swipeRefreshLayout.measure(0, 0);
        swipeRefreshLayout.setRefreshing(true);
        // The spinner scales in and comes to rest 320 px from the top.
        swipeRefreshLayout.setProgressViewEndTarget(true, 320);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_red_light), getResources().getColor(android.R.color.holo_blue_bright), getResources().getColor(android.R.color.holo_orange_light), getResources().getColor(android.R.color.holo_purple));
        // This later call replaces the four-colour scheme set just above, which leaves a red
        // spinner.
        swipeRefreshLayout.setColorSchemeColors(Color.RED);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Load-more is disabled while the reload runs, so a scroll cannot ask for a next
                // page while the cursor is being reset. initData re-enables it on every reply.
                mAdapter.getLoadMoreModule().setEnableLoadMore(false);
                page = new Page(1, 8);
                initData(false);
            }
        });
    }

    private void initLoadMore() {
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                initData(true);
            }
        });
        // Load-more fires on its own as the end of the list is reached, but not when the first
        // page does not fill the screen.
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(false);
    }

    /**
     * True for 2000 ms after a back press, and onResume clears it.
     */
    private boolean doubleBackToExitPressedOnce;

    @Override
    protected void onResume() {
        super.onResume();
        doubleBackToExitPressedOnce = false;
    }

    @Override
    public void onBackPressed() {
        // A second back press inside the window hides the hint toast and opens the home screen,
        // leaving this activity in the background instead of finishing it. The flag and toast are
        // then re-armed as for a first press.
        if (doubleBackToExitPressedOnce) {
            if (toast != null) {
                toast.cancel();
            }
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
        doubleBackToExitPressedOnce = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
        toast.show();
    }

    /**
     * Dispatches taps by view id: create (video or audio, passed as isVideo), join, the
     * meeting-arrangement web page with the stored token in its query string, and the user centre.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_video:
            case R.id.layout_video: {
                Intent intent = new Intent(this, MobileCreateActivity.class);
                intent.putExtra("isVideo", true);
                startActivity(intent);
            }
            break;
            case R.id.img_audio:
            case R.id.layout_audio: {
                Intent intent = new Intent(this, MobileCreateActivity.class);
                intent.putExtra("isVideo", false);
                startActivity(intent);
            }
            break;
            case R.id.layout_join_s:
            case R.id.layout_join: {
                Intent intent = new Intent(this, MobileJoinActivity.class);
                intent.putExtra("isVideo", false);
                startActivity(intent);
            }
            break;
            case R.id.layout_add: {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "会议安排");
                intent.putExtra("url", "http://portal.example/meeting-arrangement/index.html?token=" + ConfigUtil.getInstance().getToken());
                startActivity(intent);
            }
            break;
            case R.id.tabbar2:
                Intent intents = new Intent(this, MobileUserCenterActivity.class);
                startActivity(intents);
                break;
        }
    }
}

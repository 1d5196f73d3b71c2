/*
 * Shows the page given by the "url" intent extra, with the optional "title" extra in the title
 * bar, under pull-to-refresh and a status view that switches between loading, error and content.
 * load fetches the page and, for pages on the same host as url, calls the page's getUserToken
 * function with the stored token, the platform name and HttpUtils.version. Link taps stay in this
 * WebView except a few app schemes that go to outside apps. Results returned to this activity are
 * passed on to MyWebChromeClient.
 */
package com.cylenor.meeting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.classic.common.MultipleStatusView;
import com.cylenor.meeting.util.HttpUtils;
import com.cylenor.meeting.util.L;
import com.cylenor.meeting.util.MyWebChromeClient;
import com.cylenor.meeting.util.TitleView;
import com.cylenor.meeting.mobile.BaseActivity;
import com.cylenor.util.ConfigUtil;

public class WebActivity extends BaseActivity {

    private TitleView titleView;

    private MultipleStatusView multipleStatusView;
    private final RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.webView);
        titleView = findViewById(R.id.titleView);

        titleView.setTitleLeftImg(R.drawable.ic_left, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            titleView.setTitle(title);
        }

        // Read before load, which first runs at the end of onCreate; ownPage compares every page
        // against this URL's host.
        url = getIntent().getStringExtra("url");

        L.i("WebActivity->onCreate->url:" + url);

        multipleStatusView = findViewById(R.id.multipleStatusView);
        // Retry and a tap anywhere on the status view both show loading and fetch the page again.
        multipleStatusView.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.i("multipleStatusView->setOnRetryClickListener");
                multipleStatusView.showLoading();
                load();
            }
        });

        multipleStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.i("multipleStatusView->onClick->" + multipleStatusView.getViewStatus());
                multipleStatusView.showLoading();
                load();
            }
        });


        mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        swipeRefreshLayout = findViewById(R.id.swipe);
        // 设置下拉圆圈停留的位置
        swipeRefreshLayout.setProgressViewEndTarget(true, 320);
        // 设定下拉圆圈的颜色
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_red_light),
                getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_purple));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // Pull-to-refresh starts only when the page is scrolled to its top; otherwise the
                // swipe scrolls the page.
                return webView.getScrollY() > 0;
            }
        });

        webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);//启动JavaScript
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setHorizontalScrollBarEnabled(false);//水平不显示
        webView.setVerticalScrollBarEnabled(false);//垂直不显示

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);//缩放按钮
        webSettings.setSupportZoom(true);//缩放按钮
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                L.i("onPageFinished-->");
                // Ends both the refresh spinner and the loading view once a page is done.
                swipeRefreshLayout.setRefreshing(false);
                multipleStatusView.cancelLongPress();
                multipleStatusView.showContent();
                // Runs only for pages on url's host; the token is placed inside double quotes in
                // the script text, and the script's result is logged.
                if (ownPage(url)) view.evaluateJavascript("javascript:getUserToken(\"" + ConfigUtil.getInstance().getToken() + "\",\"android\",\"" + HttpUtils.version + "\")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        L.e("value:" + value);
                    }
                });
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // Any load error reported here replaces the page with the error view and stops the
                // spinner.
                multipleStatusView.showError();
                swipeRefreshLayout.setRefreshing(false);
                L.i("onReceivedError-->");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Shows the loading view before each navigation; onPageFinished or onReceivedError
                // switches it back.
                multipleStatusView.showLoading();
                if (url == null) return false;
                try {
                    // 这些scheme交给外部应用打开
                    if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("dianping://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Hands the link to whatever app handles its scheme and keeps it out of
                        // the WebView.
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) { //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                    return true;//没有安装该app时，返回true，表示拦截自定义链接，但不跳转，避免弹出上面的错误页面
                }
                // Every other link is loaded here rather than in a browser.
                view.loadUrl(url);
                return true;
            }
        });
        myWebChromeClient = new MyWebChromeClient(this);
        // Kept in a field so onActivityResult can pass results to it.
        webView.setWebChromeClient(myWebChromeClient);
        load();
    }

    MyWebChromeClient myWebChromeClient;

    public String url;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (myWebChromeClient != null) {
            myWebChromeClient.onActivityResult(requestCode, resultCode, intent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears a spinner still showing when the screen comes back.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (mUploadMessage != null) {
            // A pending single-file callback is answered with null and cleared.
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }

    }

    String json;

    private void load() {
        // With json null the page is fetched with a GET; otherwise the bytes of json are POSTed to
        // url.
        if (json == null) {
            webView.loadUrl(url);
        } else {
            if (json == null) {
                json = HttpUtils.ntspheaderString();
            }
            webView.postUrl(url, json.getBytes());
        }
        // The token call is repeated on the next pass of the main thread and after 2000 ms, each
        // time only if the page showing then is on url's host; loadUrl with a javascript: URL runs
        // the script in the current page.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (ownPage(webView.getUrl())) webView.loadUrl("javascript:getUserToken('" + ConfigUtil.getInstance().getToken() + "','android','" + HttpUtils.version + "')");
            }
        });
        // load runs on the main thread, so this Handler posts to the main looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ownPage(webView.getUrl())) webView.loadUrl("javascript:getUserToken('" + ConfigUtil.getInstance().getToken() + "','android','" + HttpUtils.version + "')");
            }
        }, 2000);
    }

    // The token is handed only to pages of the host this screen was opened on.
    private boolean ownPage(String page) {
        return page != null && TextUtils.equals(Uri.parse(page).getHost(), Uri.parse(url).getHost());
    }

    private ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    public final static int FILECHOOSER_RESULTCODE = 1;
}

/*
 * Stand-in for the status-view library (not served by a registry): a layout whose own children
 * are the content, with a loading view and an error view laid over them; a tap on the error view
 * calls the retry listener.
 */
package com.classic.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MultipleStatusView extends RelativeLayout {
    public static final int STATUS_CONTENT = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_ERROR = 2;

    private View loadingView;
    private TextView errorView;
    private int viewStatus = STATUS_CONTENT;
    private OnClickListener onRetryClickListener;

    public MultipleStatusView(Context context) {
        this(context, null);
    }

    public MultipleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        onRetryClickListener = listener;
    }

    public int getViewStatus() {
        return viewStatus;
    }

    public void showLoading() {
        if (loadingView == null) {
            ProgressBar progress = new ProgressBar(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            loadingView = progress;
            addView(loadingView, params);
        }
        show(STATUS_LOADING);
    }

    public void showError() {
        if (errorView == null) {
            errorView = new TextView(getContext());
            errorView.setText("加载失败，点击重试");
            errorView.setTextColor(Color.DKGRAY);
            errorView.setGravity(Gravity.CENTER);
            errorView.setBackgroundColor(Color.WHITE);
            errorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRetryClickListener != null) {
                        onRetryClickListener.onClick(v);
                    }
                }
            });
            addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        show(STATUS_ERROR);
    }

    public void showContent() {
        show(STATUS_CONTENT);
    }

    /**
     * Unlike the library, which shows only the chosen status view and hides every other child,
     * this stub leaves the content children visible under the loading spinner and hides them only
     * while the error view shows.
     */
    private void show(int status) {
        viewStatus = status;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean visible;
            if (child == loadingView) {
                visible = status == STATUS_LOADING;
            } else if (child == errorView) {
                visible = status == STATUS_ERROR;
            } else {
                visible = status != STATUS_ERROR;
            }
            child.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}

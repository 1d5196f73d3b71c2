/*
 * Connects a WebView's file inputs to the system file picker. onShowFileChooser keeps the page's
 * callback in the activity's uploadMessage and starts the chooser, and onActivityResult gives the
 * parsed result back and clears the field, so one request at most is pending.
 */
package com.cylenor.meeting.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.cylenor.meeting.WebActivity;

/**
 * Lets a page's file input pick a file: the chooser's result goes back to the page through the
 * activity's uploadMessage.
 */
public class MyWebChromeClient extends WebChromeClient {
    private final WebActivity activity;

    public MyWebChromeClient(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // An earlier request still pending gets null, which cancels it instead of leaving that
        // page waiting.
        if (activity.uploadMessage != null) {
            activity.uploadMessage.onReceiveValue(null);
        }
        activity.uploadMessage = filePathCallback;
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), WebActivity.REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // Cleared, and false is returned, so the WebView knows no chooser opened.
            activity.uploadMessage = null;
            Toast.makeText(activity, "无法打开文件选择", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The activity has to forward its results here, or the page's callback is never answered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WebActivity.REQUEST_SELECT_FILE && activity.uploadMessage != null) {
            activity.uploadMessage.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
            // Cleared so the callback is invoked only once.
            activity.uploadMessage = null;
        }
    }
}

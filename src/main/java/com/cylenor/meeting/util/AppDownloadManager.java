/*
 * Calls go in this order: downloadApk queues the APK with the system DownloadManager, resume
 * registers a content observer for progress and a receiver for completion, and cancel removes the
 * download and unregisters both. The observer and receiver read the download's row by downloadId
 * and report to OnUpdateListener, where update(0, 0) signals failure. On success the receiver
 * reports the full size and starts the package installer on the downloaded file.
 */
package com.cylenor.meeting.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Downloads the update APK with the system DownloadManager, reports its progress, and opens the
 * installer when it is complete.
 */
public class AppDownloadManager {
    private static final String APK_NAME = "fish_meeting.apk";
    /**
     * Held weakly; resume and cancel do nothing with the activity once it is gone.
     */
    private final WeakReference<Activity> weakReference;
    private final DownloadManager downloadManager;
    private final DownloadChangeObserver changeObserver;
    private final DownloadReceiver downloadReceiver = new DownloadReceiver();
    private OnUpdateListener updateListener;
    /**
     * -1 means no download is queued; removal and both listeners test for it.
     */
    private long downloadId = -1;
    private boolean registered;

    public interface OnUpdateListener {
        void update(int currentByte, int totalByte);
    }

    public AppDownloadManager(Activity activity) {
        weakReference = new WeakReference<>(activity);
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Main-looper handler, so onChange, and with it the listener, runs on the main thread.
        changeObserver = new DownloadChangeObserver(new Handler(Looper.getMainLooper()));
    }

    public void setUpdateListener(OnUpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Starts downloading url into the app's download folder, replacing an earlier download.
     */
    public void downloadApk(String url, String title, String description) {
        Activity activity = weakReference.get();
        // Drops the earlier download so only one APK download is tracked at a time.
        if (downloadId != -1) {
            downloadManager.remove(downloadId);
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(description);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved under the app's external files download folder with a fixed name.
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * Follows the download's progress and completion.
     */
    public void resume() {
        Activity activity = weakReference.get();
        // The registered flag stops a second call from registering the observer and receiver
        // twice, and guards unregistering in cancel.
        if (activity == null || registered) {
            return;
        }
        // true also observes child URIs, so a change to any single download fires onChange.
        activity.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, changeObserver);
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registered = true;
    }

    /**
     * Stops the download and stops following it.
     */
    public void cancel() {
        if (downloadId != -1) {
            downloadManager.remove(downloadId);
            downloadId = -1;
        }
        Activity activity = weakReference.get();
        if (activity != null && registered) {
            activity.getContentResolver().unregisterContentObserver(changeObserver);
            activity.unregisterReceiver(downloadReceiver);
            registered = false;
        }
    }

    /**
     * {bytes so far, bytes in all, status} from DownloadManager; {-1, -1, 0} when it is unknown.
     */
    private int[] getBytesAndStatus() {
        int[] bytes = {-1, -1, 0};
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                // Sizes are cut to int, the type OnUpdateListener takes.
                bytes[0] = (int) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytes[1] = (int) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytes[2] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        }
        return bytes;
    }

    private void install(Context context, long id) {
        Uri apk = downloadManager.getUriForDownloadedFile(id);
        if (apk == null) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, "application/vnd.android.package-archive");
        // NEW_TASK allows starting from a non-activity context; the read grant lets the installer
        // open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }

    private class DownloadChangeObserver extends ContentObserver {
        DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (downloadId == -1 || updateListener == null) {
                return;
            }
            int[] bytes = getBytesAndStatus();
            if (bytes[2] == DownloadManager.STATUS_FAILED) {
                updateListener.update(0, 0);
            } else if (bytes[1] > 0) {
                updateListener.update(bytes[0], bytes[1]);
            }
        }
    }

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Completion broadcasts for other downloads are ignored.
            if (id == -1 || id != downloadId) {
                return;
            }
            int[] bytes = getBytesAndStatus();
            if (bytes[2] == DownloadManager.STATUS_SUCCESSFUL) {
                if (updateListener != null) {
                    updateListener.update(bytes[1], bytes[1]);
                }
                install(context, id);
            } else if (updateListener != null) {
                updateListener.update(0, 0);
            }
        }
    }
}

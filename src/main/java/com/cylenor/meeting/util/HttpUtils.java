/*
 * Builds JSON request bodies and posts them to the backend through one shared OkHttp client,
 * handing each result to an HttpCallback on the main thread. ntspheader() makes the envelope that
 * every body starts from, and pageString() adds paging to it. postJson() queues the request, and
 * OkHttp answers on its own threads. Each outcome, whether body, HTTP status or I/O error, is then
 * posted through mainHandler, so the callback's methods run only on the UI thread.
 */
package com.cylenor.meeting.util;

import android.os.Handler;
import android.os.Looper;

import com.cylenor.meeting.BuildConfig;
import com.cylenor.meeting.entity.Page;
import com.cylenor.util.ConfigUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The backend's HTTP API: JSON posted to BASE_URL + path. Callbacks run on the main thread.
 */
public class HttpUtils {
    public static final String BASE_URL = "http://meeting.example:8080/tvm/";
    public static final String version = BuildConfig.VERSION_NAME;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Volatile so that the double-checked locking in getInstance() never hands out a reference to
     * a half-built instance.
     */
    private static volatile HttpUtils instance;

    /**
     * One client for every call, so connections are pooled. Connecting may take up to 10 s, and
     * reading or writing up to 30 s each.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Double-checked: the lock is taken only while instance is still null, and the second check
     * stops two threads from each making one.
     */
    public static HttpUtils getInstance() {
        if (instance == null) {
            synchronized (HttpUtils.class) {
                if (instance == null) {
                    instance = new HttpUtils();
                }
            }
        }
        return instance;
    }

    private HttpUtils() {
    }

    /**
     * The request envelope every call starts from:
     * {"ntspheader":{"version","device":"android","token","uid"}}.
     */
    public static JSONObject ntspheader() {
        JSONObject json = new JSONObject();
        // If a put fails, the error is logged and the envelope is returned with whatever was added
        // before the failure.
        try {
            JSONObject header = new JSONObject();
            header.put("version", version);
            header.put("device", "android");
            // Token and uid are read fresh on every call, so a change in ConfigUtil shows up in
            // the next request.
            header.put("token", ConfigUtil.getInstance().getToken());
            header.put("uid", ConfigUtil.getInstance().getUid());
            json.put("ntspheader", header);
        } catch (Exception e) {
            L.e("HttpUtils->ntspheader->" + e.toString());
        }
        return json;
    }

    public static String ntspheaderString() {
        return ntspheader().toString();
    }

    /**
     * The envelope with the page asked for: "pageInfo":{"page","count"}.
     */
    public static String pageString(Page page) {
        JSONObject json = ntspheader();
        // A null page throws inside this try and is caught, so the result is only the envelope,
        // without pageInfo.
        try {
            JSONObject pageInfo = new JSONObject();
            pageInfo.put("page", page.page);
            pageInfo.put("count", page.count);
            json.put("pageInfo", pageInfo);
        } catch (Exception e) {
            L.e("HttpUtils->pageString->" + e.toString());
        }
        return json.toString();
    }

    public void postJson(String path, String json, final HttpCallback callback) {
        L.i("HttpUtils->postJson->" + path + " " + json);
        Request request = new Request.Builder()
                .url(BASE_URL + path)
                .post(RequestBody.create(JSON, json))
                .build();
        // enqueue returns at once; the two callbacks below run on OkHttp's worker threads, never
        // on the caller's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check, so a failed response's body is
                    // consumed and then dropped. A missing body becomes "".
                    final String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        // A non-2xx status reaches onError as "HTTP " plus the code, for example
                        // "HTTP 500".
                        deliverError(callback, "HTTP " + response.code());
                        return;
                    }
                    L.i("HttpUtils->" + path + "->" + body);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(body);
                        }
                    });
                } catch (IOException e) {
                    deliverError(callback, e.toString());
                } finally {
                    // Runs on every path, including the early return, so the response is always
                    // closed and its connection released.
                    response.close();
                }
            }
        });
    }

    /**
     * Errors take the same main-thread route as successes.
     */
    private void deliverError(final HttpCallback callback, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    public static abstract class HttpCallback {
        public abstract void onSuccess(String result);

        /**
         * By default a failure is only logged. Subclasses override this to react to it.
         */
        public void onError(String error) {
            L.e("HttpUtils->onError->" + error);
        }
    }
}

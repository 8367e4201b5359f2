/*
 * Stand-in for xUtils' HttpUtils, which no package registry serves: a small working replacement with
 * only the members this app calls. It does real HTTP through Apache httpclient on a background
 * thread and calls back on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    @SuppressWarnings("unchecked")
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequestBase request = method == HttpRequest.HttpMethod.POST ? new HttpPost(url) : new HttpGet(url);
                    if (params != null) params.fill(request);
                    // Each request gets its own DefaultHttpClient here, so cookies from one answer
                    // are not sent with the next. xUtils' HttpUtils instead keeps one client and
                    // cookie store for all of an instance's requests.
                    HttpResponse response = new DefaultHttpClient().execute(request);
                    final ResponseInfo<T> info = new ResponseInfo<T>(response, (T) EntityUtils.toString(response.getEntity(), "UTF-8"));
                    final int status = response.getStatusLine().getStatusCode();
                    final String reason = response.getStatusLine().getReasonPhrase();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (status < 300) callBack.onSuccess(info);
                            else callBack.onFailure(new HttpException(status + " " + reason, null), reason);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
                        }
                    });
                }
            }
        });
    }
}

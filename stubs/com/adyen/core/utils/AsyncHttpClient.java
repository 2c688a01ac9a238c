// Stand-in: Adyen's HTTP client. post does a real HTTP POST of the body with the given headers
// off the main thread, and answers on the main thread: onSuccess with the body of a 200 answer,
// onFailure otherwise.
package com.adyen.core.utils;

import android.os.Handler;
import android.os.Looper;

import com.adyen.core.interfaces.HttpResponseCallback;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncHttpClient {

    public static void post(final String url, final Map<String, String> headers, final String data,
            final HttpResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] body = null;
                Throwable failure = null;
                try {
                    HttpPost post = new HttpPost(url);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        post.addHeader(header.getKey(), header.getValue());
                    }
                    post.setEntity(new StringEntity(data, "UTF-8"));
                    HttpResponse response = new DefaultHttpClient().execute(post);
                    body = EntityUtils.toByteArray(response.getEntity());
                    int status = response.getStatusLine().getStatusCode();
                    if (status != 200) {
                        failure = new IOException("HTTP " + status);
                    }
                } catch (Exception e) {
                    failure = e;
                }
                final byte[] answer = body;
                final Throwable error = failure;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            callback.onSuccess(answer);
                        } else {
                            callback.onFailure(error);
                        }
                    }
                });
            }
        }).start();
    }
}

// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client.rest;

import android.os.Handler;
import android.os.Looper;

import lib.http.client.HttpLogger;
import lib.http.client.HttpMethod;
import lib.http.client.NetworkConfig;
import lib.http.client.NetworkFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs each request with HttpURLConnection on a worker thread and delivers onStart, then
 * onSucceed or onFailed, then onFinish on the main looper.
 */
public class RequestQueue {

    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    public RequestQueue(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "http-request");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public <T> void add(final int what, final HttpRequest<T> request, final OnResponseListener<T> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    listener.onStart(what);
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                final String body = execute(request);
                mainHandler.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        Response<T> response = new Response<T>((T) body);
                        if (body != null) {
                            listener.onSucceed(what, response);
                        } else {
                            listener.onFailed(what, response);
                        }
                        listener.onFinish(what);
                    }
                });
            }
        });
    }

    /** Drops every request of this queue whose result is not yet delivered. */
    public void cancelAll() {
        cancelled = true;
    }

    /** Returns the body of a 2xx reply, or null. */
    private String execute(HttpRequest<?> request) {
        NetworkConfig config = NetworkFactory.getConfig();
        int tries = 0;
        while (true) {
            try {
                return connect(request, config);
            } catch (IOException e) {
                HttpLogger.log(request.method + " " + request.url + " failed: " + e);
                if (tries >= config.getRetryCount()) {
                    return null;
                }
                tries++;
            }
        }
    }

    private String connect(HttpRequest<?> request, NetworkConfig config) throws IOException {
        HttpLogger.log(request.method + " " + request.url + " " + request.params);
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            conn.setConnectTimeout(config.getConnectTimeout());
            conn.setReadTimeout(config.getReadTimeout());
            for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            conn.setRequestMethod(request.method.name());
            if (request.method == HttpMethod.POST) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, Object> field : request.params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
                }
                byte[] bytes = form.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                HttpLogger.log(request.url + " -> " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            String body = buf.toString("UTF-8");
            HttpLogger.log(request.url + " -> " + code + " " + body);
            return body;
        } finally {
            conn.disconnect();
        }
    }
}

/*
 * Turns a transfer URL into a GET call for downloads or a PUT call for uploads, both on the shared
 * client. Each operation has a blocking form that returns the Response and a queued form that
 * reports through an OkHttp Callback.
 */
package com.galnevel.ufms.sdk.Tools.okHttp;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 全局共用的 OkHttp 客户端（单例）。上传时文件名经 UTF-8 URL 编码后放在 fileName 请求头中，
 * 使非 ASCII 文件名（如 报告.txt）也能送达服务端。
 */
public class HttpUtil {

    private static final HttpUtil INSTANCE = new HttpUtil();

    /**
     * A single client lets every call share OkHttp's connection pool and dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient();

    private HttpUtil() {
    }

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 同步执行请求
     */
    public Response doSync(Request request) throws IOException {
        // The caller owns the returned Response and must close it. A non-2xx status still returns
        // normally; only transport failures throw IOException.
        return client.newCall(request).execute();
    }

    /**
     * 同步下载
     */
    public Response downloadFile(String url) throws IOException {
        return doSync(new Request.Builder().url(url).get().build());
    }

    /**
     * 异步下载，结果经 callback 返回
     */
    public void downloadFile(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(callback);
    }

    /**
     * 同步上传
     */
    public Response uploadFile(String url, String fileName, RequestBody requestBody) throws IOException {
        return doSync(uploadRequest(url, fileName, requestBody));
    }

    /**
     * 异步上传，结果经 callback 返回
     */
    public void uploadFile(String url, String fileName, RequestBody requestBody, Callback callback) throws IOException {
        // The only IOException thrown here comes from building the request before enqueue; network
        // failures go to the callback's onFailure instead.
        client.newCall(uploadRequest(url, fileName, requestBody)).enqueue(callback);
    }

    private Request uploadRequest(String url, String fileName, RequestBody requestBody) throws IOException {
        // URLEncoder uses form encoding, so a space in the name becomes + and the receiver has to
        // decode it the same way.
        return new Request.Builder()
                .url(url)
                .put(requestBody)
                .addHeader("fileName", URLEncoder.encode(fileName, "UTF-8"))
                .build();
    }
}

/*
 * Sends synchronous GET and POST requests through the shared HttpUtil instance and maps a
 * successful response body onto the requested class with Gson. A response outside the 2xx range
 * yields null after the response is closed. POST bodies are JSON, and credentials are added as
 * headers.
 */
package com.galnevel.ufms.sdk.Tools.okHttp;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    /**
     * Media type for POST bodies, declaring UTF-8 JSON.
     */
    private final static MediaType JSON = MediaType.parse("application/json;charset=UTF-8");
    /**
     * okHttp的get请求,同步
     *
     * @param url
     */
    public static <T> T httpGet(String url,Class<T> classOfT) throws IOException{

        HttpUtil httpClient = HttpUtil.getInstance();//单例模式
        Request request = new Request
                .Builder()//创建构建器
                .url(url)//设置地址
                .build();
        Response response = httpClient.doSync(request);
        // isSuccessful covers status codes 200 to 299, and string() reads the whole body into
        // memory and closes it.
        if (response.isSuccessful()) {
            String resultStr = response.body().string();
            if (resultStr == null){
                return null;
            }
            Gson gson = new Gson();
            return gson.fromJson(resultStr,classOfT);
        }
        // The response is closed here because the body is not consumed on failure, and closing it
        // releases the connection.
        response.close();
        return null;
    }

    /**
     * okHttp的post请求
     *
     *
     */
    public static <T> T httpPost(String url, Object jsonObj,String username,String pwd, Class<T> classOfT) throws IOException{
        HttpUtil httpClient = HttpUtil.getInstance();
        Gson gson = new Gson();
        String json;
        // A String payload is sent as is, since passing it to Gson would wrap it in quotes as a
        // JSON string literal.
        if (jsonObj.getClass().getName().equals("java.lang.String")) {
            json = jsonObj.toString();
        }else {
            json = gson.toJson(jsonObj);
        }
        RequestBody requestBody = RequestBody.create(JSON,json);
        // The username and pwd values travel as plain request headers on every POST.
        Request request = new Request
                .Builder()
                .url(url)
                .post(requestBody)//传递请求体
                .addHeader("username",username)
                .addHeader("pwd",pwd)
                .build();
        Response response = httpClient.doSync(request);
        if (response.isSuccessful()) {
            String resultStr = response.body().string();
            if (resultStr == null){
                return null;
            }
            return gson.fromJson(resultStr,classOfT);
        }
        response.close();
        return null;
    }

}

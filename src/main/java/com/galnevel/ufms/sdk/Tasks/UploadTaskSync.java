/*
 * Sends a File as a single-part multipart upload and waits for the response, so the boolean
 * returned through start() equals the outcome reported to the listener.
 */
package com.galnevel.ufms.sdk.Tasks;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.Tools.MultipartBodySdk;
import com.galnevel.ufms.sdk.Tools.ProgressRequestBody;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.File;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadTaskSync extends UploadTask {

    public UploadTaskSync(FileAuthResp fileAuthResp, TransListener fListener, File upFile) {
        super(fileAuthResp, fListener, upFile);
    }

    @Override
    public boolean upload(File upFile){
        // OkHttp reads the file while the request is sent, so file read errors arise inside the
        // try block below.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), upFile);
        MultipartBodySdk.Builder builder = new MultipartBodySdk.Builder();
        builder.addPart(fileBody);
        RequestBody requestBody = builder.build();
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, transListener);
        try {
            Response response = httpUtil.uploadFile(fileAuthResp.getUrl(), upFile.getName(), progressRequestBody);//上传
            // A 200 or 206 status gives onFinished and true, and any other code gives onError and
            // false. The response is closed first in both cases.
            if (response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_PARTIAL) {
                transListener.onFinished();
                response.close();
                return true;
            } else {
                transListener.onError();
                response.close();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            transListener.onError();
            return false;
        }
    }
}

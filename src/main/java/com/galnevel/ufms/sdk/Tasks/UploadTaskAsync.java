/*
 * Uploads a File as the single part of a multipart body through HttpUtil's callback form, with
 * ProgressRequestBody carrying the listener. The server's answer reaches the caller only through
 * onFinished or onError.
 */
package com.galnevel.ufms.sdk.Tasks;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.Tools.MultipartBodySdk;
import com.galnevel.ufms.sdk.Tools.ProgressRequestBody;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadTaskAsync extends UploadTask {

    public UploadTaskAsync(FileAuthResp fileAuthResp, TransListener flistener, File file) {
        super(fileAuthResp, flistener, file);
    }

    @Override
    public boolean upload(File upFile){
        // OkHttp's File body reads the file when the request is written, not here, so a missing or
        // unreadable file surfaces during sending rather than at this line.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), upFile);
        MultipartBodySdk.Builder builder = new MultipartBodySdk.Builder();
        builder.addPart(fileBody);
        RequestBody requestBody = builder.build();
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, transListener);
            try {
                // The server gets only the file's own name from upFile.getName(), not its path.
                httpUtil.uploadFile(fileAuthResp.getUrl(), upFile.getName(), progressRequestBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        transListener.onError();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() == HttpURLConnection.HTTP_OK
                                || response.code() == HttpURLConnection.HTTP_PARTIAL) {
                            transListener.onFinished();
                            response.close();
                        } else {
                            transListener.onError();
                            response.close();
                        }
                    }
                });
                // true only means the request was handed over. An IOException while doing so is
                // printed and returns false without onError.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
    }
}

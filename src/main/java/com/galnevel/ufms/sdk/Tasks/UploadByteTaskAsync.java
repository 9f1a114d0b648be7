/*
 * Uploads the byte array as the single part of a multipart body, wrapped in ProgressRequestBody
 * along with the listener, through HttpUtil's callback form. The end of the transfer is reported
 * only through the listener.
 */
package com.galnevel.ufms.sdk.Tasks;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.Tools.MultipartBodySdk;
import com.galnevel.ufms.sdk.Tools.ProgressRequestBody;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadByteTaskAsync extends UploadByteTask {

    public UploadByteTaskAsync(FileAuthResp fileAuthResp, TransListener flistener, String fileName, byte[] fileByte) {
        super(fileAuthResp, flistener, fileName, fileByte);
    }

    @Override
    protected boolean upload(String fileName, byte[] fileByte) {
        // The bytes go out as generic binary, application/octet-stream, and fileName is passed
        // separately to HttpUtil.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), fileByte);
        MultipartBodySdk.Builder builder = new MultipartBodySdk.Builder();
        builder.addPart(fileBody);
        RequestBody requestBody = builder.build();
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, transListener);
        try {
            // If handing over the request throws an IOException, it is printed and the method
            // returns false without onError. Otherwise true is returned before the server answers.
            httpUtil.uploadFile(fileAuthResp.getUrl(), fileName, progressRequestBody, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    transListener.onError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A 200 or 206 status means onFinished and anything else means onError. The
                    // response is closed in both branches.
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
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

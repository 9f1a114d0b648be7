/*
 * Builds the same single-part multipart upload as the callback variant but waits for the response,
 * so the returned boolean matches the outcome reported to the listener.
 */
package com.galnevel.ufms.sdk.Tasks;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.Tools.MultipartBodySdk;
import com.galnevel.ufms.sdk.Tools.ProgressRequestBody;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadByteTaskSync extends UploadByteTask {

    public UploadByteTaskSync(FileAuthResp fileAuthResp, TransListener flistener, String fileName, byte[] fileByte) {
        super(fileAuthResp, flistener, fileName, fileByte);
    }

    @Override
    public boolean upload(String fileName, byte[] fileByte) {
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), fileByte);
        MultipartBodySdk.Builder builder = new MultipartBodySdk.Builder();
        builder.addPart(fileBody);
        RequestBody requestBody = builder.build();
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, transListener);
        try {
            // This uploadFile form takes no callback and returns the Response directly, so the
            // status is checked on this thread.
            Response response = httpUtil.uploadFile(fileAuthResp.getUrl(), fileName, progressRequestBody);//上传
            // Only 200 and 206 count as success, and the response is closed before returning
            // either way.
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

/*
 * Performs the same download as the callback variant but blocks on the calling thread, so
 * download() returns the real outcome: true after onFinished, false after onError.
 */
package com.galnevel.ufms.sdk.Tasks;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import okhttp3.Response;

public class DownloadTaskSync extends DownloadTask {

    public DownloadTaskSync(FileAuthResp fileAuthResp, TransListener listener, OutputStream outputStream) {
        super(fileAuthResp, listener, outputStream);
    }

    @Override
    protected boolean download() throws IOException {
        // An IOException thrown by this call goes up to start(), which prints it and returns false
        // without calling onError.
        Response response = httpUtil.downloadFile(fileAuthResp.getUrl());
        //如果不是200也不是206，是错误
        if (response.code() != HttpURLConnection.HTTP_PARTIAL
                && response.code() != HttpURLConnection.HTTP_OK) {
            transListener.onError();
            response.close();
            return false;
        }
        transListener.onStarting();
        // 文件大小&文件下载
        long entrySize = 0;
        InputStream is = null;
        try {
            is = response.body().byteStream();
            int len = 0;
            byte[] buffer = new byte[1024 * 1024 * 16];
            while ((len = is.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
                entrySize += len;
                transListener.onProgress(entrySize);
            }
            transListener.onFinished();
            return true;
        } catch (IOException e1) {
            transListener.onError();
            e1.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            response.close();
        }

    }
}

/*
 * Downloads the URL from fileAuthResp through a callback given to HttpUtil, streams the body into
 * the shared output stream, and reports start, cumulative progress, finish or error to the
 * listener.
 */
package com.galnevel.ufms.sdk.Tasks;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadTaskAsync extends DownloadTask {

    public DownloadTaskAsync(FileAuthResp fileAuthResp, TransListener listener, OutputStream outputStream) {
        super(fileAuthResp, listener, outputStream);
    }

    @Override
    protected boolean download() throws IOException {
        // download() returns true once the request is handed to HttpUtil, so the real outcome
        // arrives only through the listener calls in the callbacks below.
        httpUtil.downloadFile(fileAuthResp.getUrl(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                transListener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                //如果不是200也不是206，是错误
                if (response.code() != HttpURLConnection.HTTP_PARTIAL
                        && response.code() != HttpURLConnection.HTTP_OK) {
                    transListener.onError();
                    response.close();
                    return;
                }
                transListener.onStarting();
                // 文件大小&文件下载
                long entrySize = 0;
                InputStream is = null;
                try {
                    is = response.body().byteStream();
                    int len = 0;
                    // Each read fills at most 1024*1024*16 = 16777216 bytes, and this buffer is
                    // allocated afresh for every response.
                    byte[] buffer = new byte[1024 * 1024 * 16];
                    while ((len = is.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                        entrySize += len;
                        transListener.onProgress(entrySize);
                    }
                    transListener.onFinished();
                } catch (IOException e1) {
                    transListener.onError();
                    e1.printStackTrace();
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
        });
        return true;
    }
}

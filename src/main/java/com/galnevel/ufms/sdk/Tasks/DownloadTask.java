/*
 * Base for one-shot downloads. It holds the authorized file info, the listener, the shared
 * HttpUtil and the caller's output stream, and start() guards a single call into the subclass's
 * download(). Subclasses write received bytes into outputStream and report progress through the
 * listener.
 */
package com.galnevel.ufms.sdk.Tasks;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.Tools.okHttp.HttpUtil;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DownloadTask {

    protected FileAuthResp fileAuthResp;
    protected TransListener transListener;
    protected HttpUtil httpUtil;
    protected boolean isLoading;

    protected long fileLength;

    protected OutputStream outputStream;

    protected DownloadTask(FileAuthResp fileAuthResp, TransListener listener, OutputStream outputStream) {
        //得到下载内容的完整URL
        this.transListener = listener;
        this.fileAuthResp = fileAuthResp;
        this.outputStream = outputStream;
        //下载的Okhttp
        httpUtil = HttpUtil.getInstance();
        fileLength = 0;
    }

    /**
     * Synchronized so two threads cannot both pass the isLoading check. A later call returns true
     * without downloading again. An IOException from download() is printed and turned into false.
     */
    public synchronized boolean start() {
        if (isLoading) {
            return true;
        }
        isLoading = true;
        try {
            return download();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected abstract boolean download() throws IOException;
}

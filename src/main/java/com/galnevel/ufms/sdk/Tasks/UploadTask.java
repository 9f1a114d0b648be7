/*
 * Same one-shot upload base as the byte-array variant, but for a File on disk. start() reports
 * onStarting and passes the stored file to the subclass's upload(), and close() closes Closeables
 * for subclasses.
 */
package com.galnevel.ufms.sdk.Tasks;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.Tools.okHttp.HttpUtil;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public abstract class UploadTask {

    protected FileAuthResp fileAuthResp;
    protected TransListener transListener;
    protected HttpUtil httpUtil;
    protected boolean isLoading;

    protected File file;

    protected UploadTask(FileAuthResp fileAuthResp, TransListener flistener, File file) {
        //得到上传内容的完整URL
        this.fileAuthResp = fileAuthResp;
        //通过listener返回给用户的信息
        this.transListener = flistener;
        //上传的Okhttp
        httpUtil = HttpUtil.getInstance();
        this.file = file;
    }

    /**
     * Nulls are skipped. The first IOException stops the loop and is printed, leaving later items
     * unclosed. Nulling slots touches only the varargs array.
     */
    protected void close(Closeable... closeable) {
        try {
            for (Closeable item : closeable) {
                if (null != item) {
                    item.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (int i = 0; i < closeable.length; i++) {
                closeable[i] = null;
            }
        }
    }

    /**
     * isLoading makes only the first call start an upload, and later calls return true
     * immediately.
     */
    public synchronized boolean start() {
        if (isLoading) {
            return true;
        }
        isLoading = true;
        transListener.onStarting();
        return upload(file);
    }

    protected abstract boolean upload(File file);
}

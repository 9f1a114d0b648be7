/*
 * Base for one-shot uploads of an in-memory byte array under a given file name. start() reports
 * onStarting and then hands fileName and fileByte to the subclass's upload(). The close() helper
 * closes any number of Closeables for subclasses.
 */
package com.galnevel.ufms.sdk.Tasks;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.Tools.okHttp.HttpUtil;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.Closeable;
import java.io.IOException;

public abstract class UploadByteTask {

    protected FileAuthResp fileAuthResp;
    protected TransListener transListener;
    protected HttpUtil httpUtil;
    protected boolean isLoading;

    protected String fileName;
    protected byte[] fileByte;

    protected UploadByteTask(FileAuthResp fileAuthResp, TransListener flistener, String fileName, byte[] fileByte) {
        //得到上传内容的完整URL
        this.fileAuthResp = fileAuthResp;
        //通过listener返回给用户的信息
        this.transListener = flistener;
        //上传的Okhttp
        httpUtil = HttpUtil.getInstance();
        this.fileName = fileName;
        this.fileByte = fileByte;
    }

    /**
     * Null items are skipped. The first IOException ends the loop and is printed, so items after
     * it are not closed. Clearing the slots changes only the varargs array, not the caller's
     * variables.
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
     * Synchronized with the isLoading flag so only the first call uploads, and later calls return
     * true at once. onStarting fires before upload() runs.
     */
    public synchronized boolean start() {
        if (isLoading) {
            return true;
        }
        isLoading = true;
        transListener.onStarting();
        return upload(fileName, fileByte);
    }

    protected abstract boolean upload(String fileName, byte[] fileByte);
}

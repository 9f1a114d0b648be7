/*
 * Carries a fileKey, an optional file name and a credential type. It has only getters, so its
 * values are fixed at construction.
 */
package com.galnevel.ufms.sdk.pojo;

/**
 * 获取上传/下载凭证的请求体，以 JSON 发往 /fileAuth/getAuth。
 */
public class FileAuthReq {

    private String fileKey;
    private String fileName;
    //凭证类型：0 上传，1 下载
    private int type;

    public FileAuthReq(String fileKey, String fileName, int type) {
        this.fileKey = fileKey;
        this.fileName = fileName;
        this.type = type;
    }

    /**
     * Leaves fileName null, for requests that need only the key.
     */
    public FileAuthReq(String fileKey, int type) {
        this(fileKey, null, type);
    }

    public String getFileKey() {
        return fileKey;
    }

    public String getFileName() {
        return fileName;
    }

    public int getType() {
        return type;
    }
}

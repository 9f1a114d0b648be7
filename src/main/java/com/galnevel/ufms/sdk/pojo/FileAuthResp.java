/*
 * Mutable result holder filled through its setters. success defaults to false and virusStatus to
 * null, so a fresh instance reads as a failed, unscanned answer until it is set. setMessage
 * returns the instance, which allows chaining as in getFail().setMessage(...).
 */
package com.galnevel.ufms.sdk.pojo;

/**
 * /fileAuth/getAuth 与 /fileAuth/scan 的应答：凭证（文件 key 与传输地址）或扫描结果。
 */
public class FileAuthResp {

    private boolean success;
    private String message;
    private String fileKey;
    private String fileName;
    //上传或下载地址
    private String url;
    //病毒扫描结果：0 无毒，1 有毒，null 未扫描
    private Integer virusStatus;

    /**
     * 失败的应答
     */
    public static FileAuthResp getFail() {
        // Only success is set; message, fileKey and url stay null, so callers check isSuccess
        // before using them.
        FileAuthResp resp = new FileAuthResp();
        resp.setSuccess(false);
        return resp;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Unlike the other setters, this one returns this, so a failure answer can be built in one
     * expression.
     */
    public FileAuthResp setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getVirusStatus() {
        return virusStatus;
    }

    public void setVirusStatus(Integer virusStatus) {
        this.virusStatus = virusStatus;
    }
}

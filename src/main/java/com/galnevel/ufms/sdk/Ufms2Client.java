/*
 * Uploads, downloads, deletes and virus-scans files on a remote file service in two steps: first
 * it asks the /fileAuth/getAuth endpoint for a FileAuthResp that carries a transfer URL, then it
 * hands that response to a sync or async transfer task. Each remote call has two transports: a
 * RestTemplate that addresses the service by name and passes credentials as "username" and "pwd"
 * headers, or HttpClient against an address taken from the IP factory. A non-null RestTemplate
 * always takes precedence. The same FileAuthResp object is returned and mutated by the transfer
 * and virus-scan steps, so the caller sees the final status on it.
 */
package com.galnevel.ufms.sdk;

import com.galnevel.ufms.sdk.Tasks.DownloadTaskAsync;
import com.galnevel.ufms.sdk.Tasks.DownloadTaskSync;
import com.galnevel.ufms.sdk.Tasks.UploadByteTaskAsync;
import com.galnevel.ufms.sdk.Tasks.UploadByteTaskSync;
import com.galnevel.ufms.sdk.Tasks.UploadTaskAsync;
import com.galnevel.ufms.sdk.Tasks.UploadTaskSync;
import com.galnevel.ufms.sdk.Tools.DateFormatTool;
import com.galnevel.ufms.sdk.Tools.Listener.Impl.DefaultTransListener;
import com.galnevel.ufms.sdk.Tools.Listener.TransListener;
import com.galnevel.ufms.sdk.Tools.UUID.UUIDTool;
import com.galnevel.ufms.sdk.Tools.okHttp.HttpClient;
import com.galnevel.ufms.sdk.Tools.okHttp.HttpUtil;
import com.galnevel.ufms.sdk.pojo.FileAuthReq;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import okhttp3.Response;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class Ufms2Client {

    /**
     * Host part of every RestTemplate URL; it is ignored in IP-factory mode.
     */
    public String UFMS_SERVICE_NAME = "UFMS-OSS-SERVER";
    /**
     * Read only when restTemplate is null; with both null, every remote call fails.
     */
    public AbstractUfmsIPFactory ipFactory;
    private RestTemplate restTemplate;
    private String username;
    private String password;
    //病毒扫描最大文件
    private int MAX_SIZE_FOR_VIRUS = 5 * 1024 * 1024;

    /**
     * RestTemplate mode, in which ipFactory stays null.
     */
    public Ufms2Client(RestTemplate restTemplate, String username, String password) {
        this.restTemplate = restTemplate;
        this.username = username;
        this.password = password;
    }

    /**
     * IP-factory mode, in which restTemplate stays null, so calls go through HttpClient.
     */
    public Ufms2Client(AbstractUfmsIPFactory ipFactory, String username, String password) {
        this.ipFactory = ipFactory;
        this.username = username;
        this.password = password;
    }

    public void setUFMS_SERVICE_NAME(String UFMS_SERVICE_NAME) {
        this.UFMS_SERVICE_NAME = UFMS_SERVICE_NAME;
    }

    /**
     * Gets an upload credential for a new, unique key. It never returns null: failures come back
     * as a FileAuthResp built by FileAuthResp.getFail() with a message.
     */
    public FileAuthResp fileUploadUrl(String fileName) {
        if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            return FileAuthResp.getFail().setMessage("参数错误,无法获取上传凭证");
        }
        // The key is the current date, a slash and a fresh UUID, so uploading the same file name
        // twice gives two distinct keys.
        StringBuffer fileKey = new StringBuffer();
        String fileDate = DateFormatTool.getCurrentDate();
        fileKey.append(fileDate + "/");
        fileKey.append(UUIDTool.getUUIDStr());

        // The third argument is 0 here and 1 in fileDownloadUrl, which is what separates an upload
        // request from a download request sent to the same endpoint.
        FileAuthReq fileAuthReq = new FileAuthReq(fileKey.toString(), fileName, 0);
        FileAuthResp fileAuthResp = null;
        try {
            // The RestTemplate branch is chosen whenever one is set, even if an ipFactory also
            // exists.
            if (restTemplate != null) {
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.add("username", username);
                requestHeaders.add("pwd", password);
                HttpEntity<FileAuthReq> requestEntity = new HttpEntity<>(fileAuthReq, requestHeaders);
                String url = "http://" + UFMS_SERVICE_NAME + "/fileAuth/getAuth";
                ResponseEntity<FileAuthResp> responseEntity = restTemplate.postForEntity(url, requestEntity, FileAuthResp.class);
                fileAuthResp = responseEntity.getBody();

            } else {
                // Guard for a client built with a null factory; no request is sent.
                if (ipFactory == null) {
                    return FileAuthResp.getFail().setMessage("请求参数错误");
                }
                String url = "http://" + ipFactory.getIp() + "/fileAuth/getAuth";
                fileAuthResp = HttpClient.httpPost(url, fileAuthReq, username, password, FileAuthResp.class);
            }
        } catch (Exception e) {
            // Network and parsing errors are swallowed here and surface only as the null check
            // below.
            e.printStackTrace();
        }
        // Also covers a RestTemplate response with an empty body.
        if (fileAuthResp == null) {
            fileAuthResp = FileAuthResp.getFail().setMessage("后台请求错误");

        }
        return fileAuthResp;
    }


    /**
     * Starts an upload in the background and returns at once with success meaning "started".
     * fileAuthResp must be non-null and have a URL, and file must be non-null. Otherwise a new
     * fail response is returned and the passed object is left unchanged.
     */
    public FileAuthResp fileUploadByUrlAsync(FileAuthResp fileAuthResp, File file, TransListener transListener, boolean virusFlag) {
        if (!(file.exists() && fileAuthResp.getUrl() != null)) {
            return FileAuthResp.getFail().setMessage("参数错误");
        }
        // The upload task reads the name from the response object, not from the file.
        fileAuthResp.setFileName(file.getName());

         final TransListener finalTransListener;
         if (transListener==null){
              // With no caller listener, the wrapper exists only to run the virus scan when the
              // upload ends.
              transListener = new TransListener() {
                 @Override
                 public void onStarting() {
                 }

                 @Override
                 public void onFinished() {
                     // Strict comparison against 5 * 1024 * 1024 = 5242880 bytes: a 5242879-byte
                     // file is scanned, while a file of exactly 5242880 bytes is not and keeps the
                     // "uploading" status.
                     if (virusFlag && file.length() < MAX_SIZE_FOR_VIRUS) {
                         checkVirus(fileAuthResp, fileAuthResp);
                     }
                 }

                 @Override
                 public void onProgress(long progress) {
                 }

                 @Override
                 public void onError() {
                     }
             };
         }else{


            finalTransListener = transListener;
            // Forwards every event to the caller's listener and adds the virus scan after
            // completion.
            transListener = new TransListener() {
                @Override
                public void onStarting() {
                    finalTransListener.onStarting();
                }
    
                @Override
                public void onFinished() {
                    // Here the caller is notified before the scan, so at that moment the response
                    // still shows the upload status rather than the scan result.
                    finalTransListener.onFinished();
                    if (virusFlag && file.length() < MAX_SIZE_FOR_VIRUS) {
                        checkVirus(fileAuthResp, fileAuthResp);
                    }
                }
    
                @Override
                public void onProgress(long progress) {
                    finalTransListener.onProgress(progress);
                }
    
                @Override
                public void onError() {
                    finalTransListener.onError();
                }
            };

        }

        // checkVirus locks the same object, so a scan that finishes before start() returns cannot
        // write its result until the "uploading" status below is set. The scan result therefore
        // overwrites that status rather than the reverse.
        synchronized (fileAuthResp) {
            boolean result = new UploadTaskAsync(fileAuthResp, transListener, file).start();

            if (result) {
                fileAuthResp.setSuccess(true);
                fileAuthResp.setMessage("上传中");
            } else {
                fileAuthResp.setSuccess(false);
                fileAuthResp.setMessage("获取凭证成功但上传失败");
            }
        }

        return fileAuthResp;
    }


    /**
     * Blocks until the transfer ends. The message says success or failure of the upload itself,
     * unless a virus scan then replaces it.
     */
    public FileAuthResp fileUploadByUrlSync(FileAuthResp fileAuthResp, File file, TransListener transListener, boolean virusFlag) {
        if (!(file.exists() && fileAuthResp.getUrl() != null)) {
            return FileAuthResp.getFail().setMessage("参数错误");
        }
         if (transListener==null){
              transListener = new DefaultTransListener();
        }

        boolean result = new UploadTaskSync(fileAuthResp, transListener, file).start();
        if (result) {
            fileAuthResp.setSuccess(true);
            fileAuthResp.setMessage("上传成功");
            // The scan runs on the calling thread, and its success flag and message replace the
            // upload ones, so a failed scan turns a completed upload into a failure.
            if (virusFlag && file.length() < MAX_SIZE_FOR_VIRUS) {
                checkVirus(fileAuthResp, fileAuthResp);
            }
        } else {
            fileAuthResp.setSuccess(false);
            fileAuthResp.setMessage("获取凭证成功，但上传失败");
        }
        return fileAuthResp;
    }


    /**
     * Byte-array counterpart of fileUploadByUrlAsync. The size limit is applied to bytes.length,
     * and fileName is required because there is no File to take a name from.
     */
    public FileAuthResp fileUploadByteByUrlAsync(FileAuthResp fileAuthResp, byte[] bytes, String fileName, TransListener transListener, boolean virusFlag) {
        if (!(bytes != null && fileName != null && fileAuthResp.getUrl() != null)) {
            return FileAuthResp.getFail().setMessage("参数错误");
        }
        fileAuthResp.setFileName(fileName);
        final TransListener finalTransListener;

        if (transListener == null) {
            transListener = new TransListener() {
                @Override
                public void onStarting() {
                }

                @Override
                public void onFinished() {
                    // Same strict limit: 5242880 bytes or more skips the scan.
                    if (virusFlag && bytes.length < MAX_SIZE_FOR_VIRUS) {
                        checkVirus(fileAuthResp, fileAuthResp);
                    }
                }

                @Override
                public void onProgress(long progress) {

                }

                @Override
                public void onError() {

                }
            };

        } else {
            finalTransListener = transListener;
            transListener = new TransListener() {
                @Override
                public void onStarting() {
                    finalTransListener.onStarting();
                }

                @Override
                public void onFinished() {
                    // Unlike the file variant, the scan runs first, so the caller's onFinished
                    // already sees the scan result on fileAuthResp.
                    if (virusFlag && bytes.length < MAX_SIZE_FOR_VIRUS) {
                        checkVirus(fileAuthResp, fileAuthResp);
                    }
                    finalTransListener.onFinished();
                }

                @Override
                public void onProgress(long progress) {
                    finalTransListener.onProgress(progress);
                }

                @Override
                public void onError() {
                    finalTransListener.onError();
                }
            };

        }

        // Holds the lock for the same reason as in the file variant: a scan result written from
        // the completion callback cannot be overwritten by the "uploading" status.
        synchronized (fileAuthResp) {
            boolean result = new UploadByteTaskAsync(fileAuthResp, transListener, fileName, bytes).start();

            if (result) {
                fileAuthResp.setSuccess(true);
                fileAuthResp.setMessage("上传中");
            } else {
                fileAuthResp.setSuccess(false);
                fileAuthResp.setMessage("获取凭证成功但上传失败");
            }
        }

        return fileAuthResp;

    }


    /**
     * Byte-array counterpart of fileUploadByUrlSync; the scan, when it runs, decides the final
     * status.
     */
    public FileAuthResp fileUploadByteByUrlSync(FileAuthResp fileAuthResp, byte[] bytes, String fileName, TransListener transListener, boolean virusFlag) {
        if (!(bytes != null && fileName != null && fileAuthResp.getUrl() != null)) {
            return FileAuthResp.getFail().setMessage("参数错误");
        }
        
        // DefaultTransListener keeps the task from receiving null when the caller passes none.
        if (transListener == null) {
            transListener = new DefaultTransListener();
        }

        boolean result = new UploadByteTaskSync(fileAuthResp, transListener, fileName, bytes).start();

        if (result) {
            fileAuthResp.setSuccess(true);
            fileAuthResp.setMessage("上传成功");
            if (virusFlag && bytes.length < MAX_SIZE_FOR_VIRUS) {
                checkVirus(fileAuthResp, fileAuthResp);
            }
        } else {
            fileAuthResp.setSuccess(false);
            fileAuthResp.setMessage("获取凭证成功，但上传失败");
        }
        return fileAuthResp;

    }


    /**
     * Checks the file before requesting a credential, because fileUploadByUrlAsync would
     * dereference a null file. If the credential request fails and its response lacks a URL, the
     * next step returns a generic parameter error instead of the original message.
     */
    public FileAuthResp fileUploadAsync(File file, TransListener transListener, boolean virusFlag) {
        if (file == null || !file.exists()) {
            return FileAuthResp.getFail().setMessage("参数错误,文件不能为空");
        }

        FileAuthResp fileAuthResp = fileUploadUrl(file.getName());
        return fileUploadByUrlAsync(fileAuthResp, file, transListener, virusFlag);
    }


    /**
     * Same flow as fileUploadAsync, but it waits for the upload and any scan to finish.
     */
    public FileAuthResp fileUploadSync(File file, TransListener transListener, boolean virusFlag) {
        if (file == null || !file.exists()) {
            return FileAuthResp.getFail().setMessage("参数错误,文件不能为空");
        }

        FileAuthResp fileAuthResp = fileUploadUrl(file.getName());
        return fileUploadByUrlSync(fileAuthResp, file, transListener, virusFlag);
    }


    /**
     * Has no local checks: an empty fileName is caught by fileUploadUrl, and null bytes are caught
     * by fileUploadByteByUrlAsync.
     */
    public FileAuthResp fileUploadByteAsync(byte[] bytes, String fileName, TransListener transListener, boolean virusFlag) {
        FileAuthResp fileAuthResp = fileUploadUrl(fileName);
        return fileUploadByteByUrlAsync(fileAuthResp, bytes, fileName, transListener, virusFlag);
    }


    public FileAuthResp fileUploadByteSync(byte[] bytes, String fileName, TransListener transListener, boolean virusFlag) {
        FileAuthResp fileAuthResp = fileUploadUrl(fileName);
        return fileUploadByteByUrlSync(fileAuthResp, bytes, fileName, transListener, virusFlag);
    }

    /**
     * In every call in this class both arguments are the same object: the key is read from the
     * first and the scan outcome is written to the second.
     */
    public void checkVirus(FileAuthResp request, FileAuthResp fileAuthResp) {
                        // The remote scan runs outside the lock so that other users of
                        // fileAuthResp are not blocked during the network call; only the three
                        // field writes are grouped under it.
                        FileAuthResp response = scanFile(request.getFileKey());
        //                病毒扫描
                        synchronized (fileAuthResp) {
                            fileAuthResp.setVirusStatus(response.getVirusStatus());
                            fileAuthResp.setMessage(response.getMessage());
                            fileAuthResp.setSuccess(response.isSuccess());
                        }
    }

    /**
     * Gets a download credential for an existing key, with request type 1. Unlike the upload path,
     * it does not check the key or credentials locally, and it likewise never returns null.
     */
    public FileAuthResp fileDownloadUrl(String fileKey) {
        FileAuthReq fileAuthReq = new FileAuthReq(fileKey, 1);
        FileAuthResp fileAuthResp = null;
        try {
            if (restTemplate != null) {
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.add("username", username);
                requestHeaders.add("pwd", password);
                HttpEntity<FileAuthReq> requestEntity = new HttpEntity<>(fileAuthReq, requestHeaders);
                String url = "http://" + UFMS_SERVICE_NAME + "/fileAuth/getAuth";
                ResponseEntity<FileAuthResp> responseEntity = restTemplate.postForEntity(url, requestEntity, FileAuthResp.class);
                fileAuthResp = responseEntity.getBody();
            } else {
                if (ipFactory == null) {
                    return FileAuthResp.getFail().setMessage("请求参数错误");
                }
                String url = "http://" + ipFactory.getIp() + "/fileAuth/getAuth";
                fileAuthResp = HttpClient.httpPost(url, fileAuthReq, username, password, FileAuthResp.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fileAuthResp == null) {
            fileAuthResp = FileAuthResp.getFail().setMessage("后台请求错误");
        }


        return fileAuthResp;
    }


    /**
     * Success only means the download task started; the outcome of the transfer reaches the caller
     * through the listener.
     */
    public FileAuthResp fileDownloadByAsync(FileAuthResp fileAuthResp, OutputStream outputStream, TransListener transListener) {

        if (!(outputStream != null && fileAuthResp.getUrl() != null)) {
            return FileAuthResp.getFail().setMessage("参数错误");
        }
        if (transListener == null) {
            transListener = new DefaultTransListener();
        }

        boolean result = new DownloadTaskAsync(fileAuthResp, transListener, outputStream).start();

        if (result) {
            fileAuthResp.setSuccess(true);
            fileAuthResp.setMessage("下载任务启动成功(非下载成功)");
        } else {
            fileAuthResp.setSuccess(false);
            fileAuthResp.setMessage("下载任务启动失败(非下载成功)");
        }

        return fileAuthResp;


    }

    /**
     * 根据fileauth参数 直接同步下载文件
     *
     * @param fileAuthResp
     * @param outputStream
     * @param transListener
     */
    public FileAuthResp fileDownloadBySync(FileAuthResp fileAuthResp, OutputStream outputStream, TransListener transListener) {

        if (!(outputStream != null && fileAuthResp.getUrl() != null)) {
            return FileAuthResp.getFail().setMessage("参数错误");
        }
        if (transListener == null) {
            transListener = new DefaultTransListener();
        }
        // Runs on the calling thread and writes to outputStream; the stream is supplied by the
        // caller, who keeps ownership of it.
        boolean result = new DownloadTaskSync(fileAuthResp, transListener, outputStream).start();

        if (result) {
            fileAuthResp.setSuccess(true);
            fileAuthResp.setMessage("下载成功");
        } else {
            fileAuthResp.setSuccess(false);
            fileAuthResp.setMessage("下载失败");
        }
        return fileAuthResp;
    }

    /**
     * Both here and in fileDownloadSync, a failed credential request without a URL comes back as a
     * generic parameter error.
     */
    public FileAuthResp fileDownloadAsync(String fileKey, OutputStream outputStream, TransListener transListener) {

        FileAuthResp fileAuthResp = fileDownloadUrl(fileKey);

        return fileDownloadByAsync(fileAuthResp, outputStream, transListener);
    }

    public FileAuthResp fileDownloadSync(String fileKey, OutputStream outputStream, TransListener transListener) {
        FileAuthResp fileAuthResp = fileDownloadUrl(fileKey);
        return fileDownloadBySync(fileAuthResp, outputStream, transListener);

    }


    /**
     * Returns the open response body for streaming. The caller must close the stream, because
     * closing it is what releases the underlying OkHttp response.
     */
    public InputStream getInputStreamByFilekey(String fileKey) throws IOException {

        FileAuthResp fileAuthResp = fileDownloadUrl(fileKey);
        // fileDownloadUrl never returns null, so in practice only the URL check below can fail.
        if (fileAuthResp == null) {
            throw new IllegalArgumentException();
        }
        if (fileAuthResp.getUrl() == null) {
            throw new IllegalArgumentException();
        }

        HttpUtil httpUtil = HttpUtil.getInstance();

        Response response = httpUtil.downloadFile(fileAuthResp.getUrl());
        // Accepts 200 and 206 (partial content). Any other status closes the response before
        // throwing, so the connection is not left open.
        if (response.code() != HttpURLConnection.HTTP_PARTIAL && response.code() != HttpURLConnection.HTTP_OK) {
            response.close();
            throw new IOException();
        }
        return response.body().byteStream();
    }

    /**
     * Sends the bare key string as the request body. It returns true only when the service answers
     * true; a missing factory, a thrown exception or an empty body all give false.
     */
    public boolean deleteFile(String fileKey) {
        Boolean result = false;
        try {
            if (restTemplate != null) {
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.add("username", username);
                requestHeaders.add("pwd", password);


                HttpEntity<String> requestEntity = new HttpEntity<>(fileKey, requestHeaders);
                String url = "http://" + UFMS_SERVICE_NAME + "/fileAuth/delete";
                ResponseEntity<Boolean> responseEntity = restTemplate.postForEntity(url, requestEntity, Boolean.class);
                result = responseEntity.getBody();
            } else {

                if (ipFactory == null) {
                    return false;
                }
                String url = "http://" + ipFactory.getIp() + "/fileAuth/delete";
                // HttpClient receives the credentials as arguments instead of as headers built
                // here.
                result = HttpClient.httpPost(url, fileKey, username, password, Boolean.class);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // an empty response body counts as failure
        return result != null && result;
    }


    /**
     * Same contract as deleteFile, against the softdelete endpoint.
     */
    public boolean softDeleteFile(String fileKey) {
        Boolean result = false;
        try {
            if (restTemplate != null) {
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.add("username", username);
                requestHeaders.add("pwd", password);


                HttpEntity<String> requestEntity = new HttpEntity<>(fileKey, requestHeaders);
                String url = "http://" + UFMS_SERVICE_NAME + "/fileAuth/softdelete";
                ResponseEntity<Boolean> responseEntity = restTemplate.postForEntity(url, requestEntity, Boolean.class);
                result = responseEntity.getBody();
            } else {
                if (ipFactory == null) {
                    return false;
                }
                String url = "http://" + ipFactory.getIp() + "/fileAuth/softdelete";
                result = HttpClient.httpPost(url, fileKey, username, password, Boolean.class);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // an empty response body counts as failure
        return result != null && result;
    }

    /**
     * Asks the service to scan an uploaded key and never returns null. Exceptions and empty bodies
     * become a fail response whose message says that the upload succeeded but the scan failed, and
     * checkVirus then copies that message onto the upload result.
     */
    private FileAuthResp scanFile(String fileKey) {
        FileAuthResp result = null;
        try {
            if (restTemplate != null) {
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.add("username", username);
                requestHeaders.add("pwd", password);


                HttpEntity<String> requestEntity = new HttpEntity<>(fileKey, requestHeaders);
                String url = "http://" + UFMS_SERVICE_NAME + "/fileAuth/scan";
                ResponseEntity<FileAuthResp> responseEntity = restTemplate.postForEntity(url, requestEntity, FileAuthResp.class);
                result = responseEntity.getBody();

            } else if (ipFactory != null) {
                String url = "http://" + ipFactory.getIp() + "/fileAuth/scan";
                result = HttpClient.httpPost(url, fileKey, username, password, FileAuthResp.class);
            } else {
                return FileAuthResp.getFail().setMessage("请求参数错误");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = FileAuthResp.getFail().setMessage("上传成功，但病毒扫描失败");
        }
        return result;
    }

}

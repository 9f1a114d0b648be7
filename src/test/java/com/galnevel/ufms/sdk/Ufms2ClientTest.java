/*
 * Exercises Ufms2Client end to end against an in-process UfmsStandIn HTTP server that is started
 * once for the class. The tests check answers, messages, stored bytes and listener events. All
 * tests share one server and one client, so uploads from one test stay stored while the others
 * run, and each test reads files back by the key it was given. Async tests wait on a Recorder
 * latch, or poll, before they assert.
 */
package com.galnevel.ufms.sdk;

import com.galnevel.ufms.sdk.Tools.Listener.Impl.DefaultTransListener;
import com.galnevel.ufms.sdk.Tools.okHttp.HttpClient;
import com.galnevel.ufms.sdk.pojo.FileAuthReq;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.client.RestTemplate;
import standin.UfmsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 每个用例经 Ufms2Client 调用 stubs/ 中的替身文件服务（127.0.0.1，空闲端口）。
 */
class Ufms2ClientTest {

    /**
     * Holds non-ASCII text, so the byte-for-byte comparisons also catch charset changes.
     */
    private static final byte[] CONTENT = "文件内容 file content".getBytes(StandardCharsets.UTF_8);
    /**
     * UfmsStandIn's scan marks any content holding UfmsStandIn.EICAR as infected, so the tests
     * expect virusStatus 1 for these bytes.
     */
    private static final byte[] INFECTED = ("head " + UfmsStandIn.EICAR + " tail").getBytes(StandardCharsets.UTF_8);

    private static UfmsStandIn standIn;
    private static String address;
    private static Ufms2Client client;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back through getPort.
        standIn = new UfmsStandIn(0, "demo", "demo123");
        address = "127.0.0.1:" + standIn.getPort();
        // Both addresses name the same port, so the client can reach the server through either
        // one; fixedAddressesAllReachTheService relies on this.
        client = new Ufms2Client(new FixUfmsIPFactory(new String[]{address, "localhost:" + standIn.getPort()}), "demo", "demo123");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /** 记录传输事件的监听器 */
    static class Recorder extends DefaultTransListener {
        /**
         * A copy-on-write list, because async callbacks may add events from another thread while
         * the test thread reads them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Counted down by onFinished or onError, so await returns after whichever end event comes
         * first.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        volatile long progress;

        public void onStarting() { events.add("starting"); }
        /**
         * Keeps only the latest total and records progress once, so the list reads starting,
         * progress, finished however many chunks arrive.
         */
        public void onProgress(long currentSize) { progress = currentSize; if (!events.contains("progress")) events.add("progress"); }
        public void onFinished() { events.add("finished"); ended.countDown(); }
        public void onError() { events.add("error"); ended.countDown(); }

        Recorder await() throws InterruptedException {
            // A missing end event fails the test after 10 seconds instead of hanging it.
            assertTrue(ended.await(10, TimeUnit.SECONDS), "no onFinished/onError in time");
            return this;
        }
    }

    private File file(String name, byte[] content) throws IOException {
        return Files.write(dir.resolve(name), content).toFile();
    }

    private byte[] stored(String fileKey) throws IOException {
        // Reads the stored bytes back through the client, so upload tests check what the server
        // holds and not only the answer.
        return client.getInputStreamByFilekey(fileKey).readAllBytes();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 100 ms, about 10 seconds, for state that a background upload
        // sets with no listener to wait on.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }

    private String uploaded(byte[] content) {
        return client.fileUploadByteSync(content, "a.bin", null, false).getFileKey();
    }

    @Test
    void uploadCredential() throws IOException {
        FileAuthResp resp = client.fileUploadUrl("a.txt");
        assertTrue(resp.isSuccess());
        // The key must be eight digits, a slash and 32 lowercase hex characters.
        assertTrue(resp.getFileKey().matches("\\d{8}/[0-9a-f]{32}"), resp.getFileKey());
        assertNotNull(resp.getUrl());

        assertEquals("参数错误,无法获取上传凭证", client.fileUploadUrl("").getMessage());
        Ufms2Client wrongPwd = new Ufms2Client(new FixUfmsIPFactory(new String[]{address}), "demo", "wrong");
        // The server answers 401 to a wrong password; the client must turn that into a failed
        // answer rather than throw.
        assertFalse(wrongPwd.fileUploadUrl("a.txt").isSuccess());
        int closedPort;
        // Binding port 0 and then closing the socket gives a port where that socket no longer
        // listens, and the call there must fail without throwing.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Ufms2Client noServer = new Ufms2Client(new FixUfmsIPFactory(new String[]{"127.0.0.1:" + closedPort}), "demo", "demo123");
        assertFalse(noServer.fileUploadUrl("a.txt").isSuccess());
    }

    @Test
    void uploadFileSync() throws IOException {
        FileAuthResp resp = client.fileUploadSync(file("a.txt", CONTENT), null, false);
        assertEquals("上传成功", resp.getMessage());
        assertArrayEquals(CONTENT, stored(resp.getFileKey()));

        // 非 ASCII 文件名随上传送达服务端
        resp = client.fileUploadByUrlSync(client.fileUploadUrl("x"), file("报告.txt", CONTENT), null, false);
        assertTrue(resp.isSuccess());
        // UfmsStandIn records the name from the PUT's fileName header, not the x given for the
        // credential, so this checks that the File's own name is sent and that its UTF-8 encoding
        // round-trips.
        assertEquals("报告.txt", client.fileDownloadUrl(resp.getFileKey()).getFileName());

        assertEquals("参数错误,文件不能为空", client.fileUploadSync(dir.resolve("missing").toFile(), null, false).getMessage());
    }

    @Test
    void uploadFileAsync() throws Exception {
        Recorder recorder = new Recorder();
        FileAuthResp resp = client.fileUploadAsync(file("a.txt", CONTENT), recorder, false);
        // Async calls return at once with 上传中; the bytes are compared only after the listener
        // reports finished.
        assertEquals("上传中", resp.getMessage());
        assertTrue(recorder.await().events.contains("finished"));
        assertArrayEquals(CONTENT, stored(resp.getFileKey()));

        recorder = new Recorder();
        // Scanning is off here, so the infected bytes are stored unchanged through an existing
        // credential.
        resp = client.fileUploadByUrlAsync(client.fileUploadUrl("b.txt"), file("b.txt", INFECTED), recorder, false);
        assertTrue(recorder.await().events.contains("finished"));
        assertArrayEquals(INFECTED, stored(resp.getFileKey()));

        // A missing file fails at once, without a listener.
        assertFalse(client.fileUploadAsync(dir.resolve("missing").toFile(), null, false).isSuccess());
    }

    @Test
    void uploadBytesSync() throws IOException {
        FileAuthResp resp = client.fileUploadByteSync(CONTENT, "a.txt", null, false);
        assertEquals("上传成功", resp.getMessage());
        assertArrayEquals(CONTENT, stored(resp.getFileKey()));

        resp = client.fileUploadByteByUrlSync(client.fileUploadUrl("b.txt"), INFECTED, "b.txt", null, false);
        assertArrayEquals(INFECTED, stored(resp.getFileKey()));

        // Null content gives the shorter message 参数错误.
        assertEquals("参数错误", client.fileUploadByteSync(null, "a.txt", null, false).getMessage());
    }

    @Test
    void uploadBytesAsync() throws Exception {
        Recorder recorder = new Recorder();
        FileAuthResp resp = client.fileUploadByteAsync(CONTENT, "a.txt", recorder, false);
        assertEquals("上传中", resp.getMessage());
        assertTrue(recorder.await().events.contains("finished"));
        assertArrayEquals(CONTENT, stored(resp.getFileKey()));

        recorder = new Recorder();
        resp = client.fileUploadByteByUrlAsync(client.fileUploadUrl("b.txt"), INFECTED, "b.txt", recorder, false);
        assertTrue(recorder.await().events.contains("finished"));
        assertArrayEquals(INFECTED, stored(resp.getFileKey()));

        assertEquals("参数错误", client.fileUploadByteAsync(CONTENT, null, null, false).getMessage());
    }

    @Test
    void virusScanOnUpload() throws Exception {
        // 同步：扫描结果写入上传凭证，文件地址保留
        FileAuthResp clean = client.fileUploadSync(file("clean.txt", CONTENT), null, true);
        assertEquals(0, clean.getVirusStatus());
        assertNotNull(clean.getUrl());
        FileAuthResp infected = client.fileUploadByteSync(INFECTED, "eicar.txt", null, true);
        assertEquals(1, infected.getVirusStatus());
        assertNotNull(infected.getUrl());

        // 异步：上传完成后更新返回的凭证
        Recorder recorder = new Recorder();
        FileAuthResp bytesResp = client.fileUploadByteAsync(INFECTED, "eicar.txt", recorder, true);
        recorder.await();
        // The test expects virusStatus to be set on the returned object by the time onFinished has
        // fired.
        assertEquals(1, bytesResp.getVirusStatus());
        FileAuthResp fileResp = client.fileUploadAsync(file("eicar2.txt", INFECTED), null, true);
        // With no listener there is no end event, so the test polls the returned object until a
        // scan result appears.
        waitUntil(() -> fileResp.getVirusStatus() != null);
        assertEquals(1, fileResp.getVirusStatus());
    }

    @Test
    void downloadCredential() {
        FileAuthResp resp = client.fileDownloadUrl(uploaded(CONTENT));
        assertTrue(resp.isSuccess());
        assertNotNull(resp.getUrl());

        // An unknown key gives a failed credential, not an exception.
        assertFalse(client.fileDownloadUrl("20000101/unknown").isSuccess());
    }

    @Test
    void downloadSync() {
        String fileKey = uploaded(CONTENT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("下载成功", client.fileDownloadSync(fileKey, out, null).getMessage());
        assertArrayEquals(CONTENT, out.toByteArray());

        // Cleared so that the second download's bytes are compared on their own.
        out.reset();
        assertEquals("下载成功", client.fileDownloadBySync(client.fileDownloadUrl(fileKey), out, null).getMessage());
        assertArrayEquals(CONTENT, out.toByteArray());

        // An unknown key gives 参数错误, while a file removed after its credential was issued gives
        // 下载失败 (see progressEvents).
        assertEquals("参数错误", client.fileDownloadSync("20000101/unknown", out, null).getMessage());
    }

    @Test
    void downloadAsync() throws Exception {
        String fileKey = uploaded(CONTENT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Recorder recorder = new Recorder();
        // The message only says the task started; success is known only from the listener.
        assertEquals("下载任务启动成功(非下载成功)", client.fileDownloadAsync(fileKey, out, recorder).getMessage());
        assertTrue(recorder.await().events.contains("finished"));
        assertArrayEquals(CONTENT, out.toByteArray());

        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        recorder = new Recorder();
        client.fileDownloadByAsync(client.fileDownloadUrl(fileKey), out2, recorder);
        assertTrue(recorder.await().events.contains("finished"));
        assertArrayEquals(CONTENT, out2.toByteArray());

        assertEquals("参数错误", client.fileDownloadAsync("20000101/unknown", out, null).getMessage());
    }

    @Test
    void inputStreamByFileKey() throws IOException {
        assertArrayEquals(CONTENT, client.getInputStreamByFilekey(uploaded(CONTENT)).readAllBytes());
        // Unlike the other calls, an unknown key makes this one throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.getInputStreamByFilekey("20000101/unknown"));
    }

    @Test
    void deleteFile() {
        String fileKey = uploaded(CONTENT);
        assertTrue(client.deleteFile(fileKey));
        assertFalse(client.fileDownloadUrl(fileKey).isSuccess());
        // A hard delete answers true once and false on a repeat.
        assertFalse(client.deleteFile(fileKey));
    }

    @Test
    void softDeleteFile() {
        String fileKey = uploaded(CONTENT);
        assertTrue(client.softDeleteFile(fileKey));
        assertFalse(client.fileDownloadUrl(fileKey).isSuccess());
        assertFalse(client.softDeleteFile("20000101/unknown"));
    }

    @Test
    void progressEvents() throws Exception {
        // 300000 zero bytes arrive in many writes; Recorder still logs progress once and keeps the
        // last total, which must be 300000.
        byte[] big = new byte[300_000];
        Recorder recorder = new Recorder();
        String fileKey = client.fileUploadByteSync(big, "big.bin", recorder, false).getFileKey();
        assertEquals(List.of("starting", "progress", "finished"), recorder.events);
        assertEquals(big.length, recorder.progress);

        recorder = new Recorder();
        // The credential is kept so it can be reused after the file is deleted.
        FileAuthResp credential = client.fileDownloadUrl(fileKey);
        client.fileDownloadBySync(credential, new ByteArrayOutputStream(), recorder);
        assertEquals(List.of("starting", "progress", "finished"), recorder.events);
        assertEquals(big.length, recorder.progress);

        // 凭证之后文件被删除，地址答 404
        client.deleteFile(fileKey);
        recorder = new Recorder();
        assertEquals("下载失败", client.fileDownloadBySync(credential, new ByteArrayOutputStream(), recorder).getMessage());
        // The list must be exactly error, with no starting event before it, when the download URL
        // answers 404.
        assertEquals(List.of("error"), recorder.events);
        recorder = new Recorder();
        client.fileDownloadByAsync(credential, new ByteArrayOutputStream(), recorder);
        assertEquals(List.of("error"), recorder.await().events);
    }

    @Test
    void fixedAddressesAllReachTheService() {
        // Every one of the 20 calls must succeed, whichever configured address is used.
        for (int i = 0; i < 20; i++) {
            assertTrue(client.fileUploadUrl("a.txt").isSuccess());
        }
    }

    @Test
    void byServiceNameThroughRestTemplate() throws IOException {
        Ufms2Client restClient = new Ufms2Client(new RestTemplate(), "demo", "demo123");
        // The service name is set to the bare host:port the server listens on.
        restClient.setUFMS_SERVICE_NAME(address);

        FileAuthResp resp = restClient.fileUploadByteSync(INFECTED, "eicar.txt", null, true);
        assertEquals(1, resp.getVirusStatus());
        String fileKey = resp.getFileKey();
        assertArrayEquals(INFECTED, restClient.getInputStreamByFilekey(fileKey).readAllBytes());
        assertTrue(restClient.softDeleteFile(fileKey));
        assertFalse(restClient.fileDownloadUrl(fileKey).isSuccess());
        // Soft deletion hides the file from download credentials, but a hard delete still finds
        // it; a second hard delete answers false.
        assertTrue(restClient.deleteFile(fileKey));
        assertFalse(restClient.deleteFile(fileKey));

        Ufms2Client wrongPwd = new Ufms2Client(new RestTemplate(), "demo", "wrong");
        wrongPwd.setUFMS_SERVICE_NAME(address);
        assertFalse(wrongPwd.fileUploadUrl("a.txt").isSuccess());
    }

    @Test
    void jsonHelpers() throws IOException {
        String url = "http://" + address + "/fileAuth/getAuth";
        FileAuthResp resp = HttpClient.httpPost(url, new FileAuthReq("20000101/k", "a.txt", 0), "demo", "demo123", FileAuthResp.class);
        // Type 0 asks for an upload credential, so UfmsStandIn echoes the given key back even
        // though no such file exists.
        assertEquals("20000101/k", resp.getFileKey());
        // A 401 answer gives null rather than an exception.
        assertNull(HttpClient.httpPost(url, new FileAuthReq("20000101/k", "a.txt", 0), "demo", "wrong", FileAuthResp.class));

        // Stores JSON text as a file, so a GET of its download URL returns a body that httpGet can
        // parse into FileAuthResp.
        String fileKey = uploaded("{\"message\":\"hi\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("hi", HttpClient.httpGet(client.fileDownloadUrl(fileKey).getUrl(), FileAuthResp.class).getMessage());
        // A 404 from the file URL also gives null.
        assertNull(HttpClient.httpGet("http://" + address + "/files/20000101/unknown", FileAuthResp.class));
    }
}

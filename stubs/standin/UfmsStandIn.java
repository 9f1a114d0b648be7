package standin;

import com.galnevel.ufms.sdk.pojo.FileAuthReq;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身（stand-in）：真正的文件管理服务在此无法获得，这是供测试与示例使用的一个小型可用替代，
 * 不是该服务本身。它在 127.0.0.1 上监听，把收到的文件真实地保存在内存中，并能下发凭证、
 * 提供下载、删除、软删除与病毒扫描（规则：内容含 EICAR 测试串即为有毒）。
 *
 * 启动：mvn -q test-compile exec:java -Dexec.mainClass=standin.UfmsStandIn -Dexec.args="端口 用户名 密码"
 */
public class UfmsStandIn {

    public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private final HttpServer server;
    private final String username;
    private final String pwd;
    private final Gson gson = new Gson();
    //fileKey -> 文件内容 / 上传时的文件名 / 已软删除的 fileKey
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileNames = new ConcurrentHashMap<>();
    private final Set<String> softDeleted = ConcurrentHashMap.newKeySet();

    public UfmsStandIn(int port, String username, String pwd) throws IOException {
        this.username = username;
        this.pwd = pwd;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fileAuth/", this::fileAuth);
        server.createContext("/files/", this::files);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        UfmsStandIn standIn = new UfmsStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("UFMS stand-in listening on 127.0.0.1:" + standIn.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void fileAuth(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!username.equals(exchange.getRequestHeaders().getFirst("username"))
                || !pwd.equals(exchange.getRequestHeaders().getFirst("pwd"))) {
            send(exchange, 401, "text/plain;charset=UTF-8", "用户名或密码错误".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String fileKey = body.trim();
        Object answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/fileAuth/getAuth":
                answer = getAuth(gson.fromJson(body, FileAuthReq.class));
                break;
            case "/fileAuth/delete":
                fileNames.remove(fileKey);
                softDeleted.remove(fileKey);
                answer = files.remove(fileKey) != null;
                break;
            case "/fileAuth/softdelete":
                boolean stored = files.containsKey(fileKey);
                if (stored) {
                    softDeleted.add(fileKey);
                }
                answer = stored;
                break;
            case "/fileAuth/scan":
                answer = scan(fileKey);
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
                return;
        }
        send(exchange, 200, "application/json;charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private FileAuthResp getAuth(FileAuthReq req) {
        String fileKey = req.getFileKey();
        String url = "http://127.0.0.1:" + getPort() + "/files/" + fileKey;
        if (req.getType() == 0) {
            FileAuthResp resp = new FileAuthResp().setMessage("获取上传凭证成功");
            resp.setFileName(req.getFileName());
            return credential(resp, fileKey, url);
        }
        if (fileKey == null || !files.containsKey(fileKey) || softDeleted.contains(fileKey)) {
            return FileAuthResp.getFail().setMessage("文件不存在");
        }
        FileAuthResp resp = new FileAuthResp().setMessage("获取下载凭证成功");
        resp.setFileName(fileNames.get(fileKey));
        return credential(resp, fileKey, url);
    }

    private FileAuthResp credential(FileAuthResp resp, String fileKey, String url) {
        resp.setSuccess(true);
        resp.setFileKey(fileKey);
        resp.setUrl(url);
        return resp;
    }

    private FileAuthResp scan(String fileKey) {
        byte[] content = files.get(fileKey);
        if (content == null) {
            return FileAuthResp.getFail().setMessage("文件不存在");
        }
        boolean infected = new String(content, StandardCharsets.ISO_8859_1).contains(EICAR);
        FileAuthResp resp = new FileAuthResp().setMessage(infected ? "发现病毒" : "未发现病毒");
        resp.setSuccess(true);
        resp.setFileKey(fileKey);
        resp.setVirusStatus(infected ? 1 : 0);
        return resp;
    }

    private void files(HttpExchange exchange) throws IOException {
        String fileKey = exchange.getRequestURI().getPath().substring("/files/".length());
        if ("PUT".equals(exchange.getRequestMethod())) {
            files.put(fileKey, exchange.getRequestBody().readAllBytes());
            String fileName = exchange.getRequestHeaders().getFirst("fileName");
            fileNames.put(fileKey, fileName == null ? "" : URLDecoder.decode(fileName, StandardCharsets.UTF_8));
            send(exchange, 200, "text/plain", new byte[0]);
            return;
        }
        byte[] content = files.get(fileKey);
        if (content == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/octet-stream", content);
        }
    }

    private void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

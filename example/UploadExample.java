/*
 * Uploads the file named on the command line through Ufms2Client with virus scanning on and prints
 * the answer. It then downloads the stored copy by its fileKey into memory, prints it as UTF-8
 * text and deletes it. The client is built from one fixed host:port address plus a username and
 * password.
 */
import com.galnevel.ufms.sdk.FixUfmsIPFactory;
import com.galnevel.ufms.sdk.Ufms2Client;
import com.galnevel.ufms.sdk.pojo.FileAuthResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * 示例：经 FixUfmsIPFactory 与 Ufms2Client 上传命令行给出的文件（开启病毒扫描），下载回来并打印，然后删除。
 * 参数：服务地址(ip:端口) 用户名 密码 文件
 */
public class UploadExample {

    public static void main(String[] args) {
        Ufms2Client client = new Ufms2Client(new FixUfmsIPFactory(new String[]{args[0]}), args[1], args[2]);

        FileAuthResp uploaded = client.fileUploadSync(new File(args[3]), null, true);
        System.out.println("上传: " + uploaded.getMessage() + ", virusStatus=" + uploaded.getVirusStatus()
                + ", fileKey=" + uploaded.getFileKey());
        // Download and delete both need the fileKey of a successful upload, so a failure ends the
        // program with exit code 1.
        if (!uploaded.isSuccess()) {
            System.exit(1);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileAuthResp downloaded = client.fileDownloadSync(uploaded.getFileKey(), out, null);
        System.out.println("下载: " + downloaded.getMessage() + ", " + out.size() + " 字节");
        // The bytes are decoded as UTF-8 whatever the file holds, so binary content prints as
        // unreadable text.
        System.out.println(new String(out.toByteArray(), StandardCharsets.UTF_8));

        System.out.println("删除: " + client.deleteFile(uploaded.getFileKey()));
    }
}

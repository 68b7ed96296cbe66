// Stand-in for the HR module kd.hr.hies: download URL of an export file on the local file server folder
// (system property hies.fileserver, default ${java.io.tmpdir}/hies-fileserver).
package kd.hr.hies.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ExcelUtil {
    private ExcelUtil() {
    }

    /** 文件不在文件服务器目录时先复制进去；返回 "file:" + 绝对路径 */
    public static String getDownloadUrl(String filePath, String entityId, String permItemId) {
        Path server = fileServer();
        Path file = Path.of(filePath.startsWith("file:") ? filePath.substring(5) : filePath);
        file = server.resolve(file).normalize();
        if (!file.startsWith(server)) {
            try {
                Files.createDirectories(server);
                file = Files.copy(file, server.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return "file:" + file;
    }

    // 文件服务器目录（本地文件夹）
    static Path fileServer() {
        return new File(System.getProperty("hies.fileserver",
                System.getProperty("java.io.tmpdir") + File.separator + "hies-fileserver")).toPath().toAbsolutePath().normalize();
    }
}

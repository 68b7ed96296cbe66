// Stand-in for the HR module kd.hr.hies: attachment files ("file:" URLs on the local file server folder) to local temp files.
package kd.hr.hies.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ImportFileUtil {
    private static final Log log = LogFactory.getLog(ImportFileUtil.class);

    private ImportFileUtil() {
    }

    public static String downloadAttachPanelFileToDisk(String url) {
        Path source = ExcelUtil.fileServer().resolve(url.startsWith("file:") ? url.substring(5) : url);
        try {
            Path target = Files.createTempFile("hies-attach-", "-" + source.getFileName());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return target.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void deleteLocalTempFile(String path) {
        try {
            Files.deleteIfExists(Path.of(path));
        } catch (IOException e) {
            log.error("deleteLocalTempFile " + path, e);
        }
    }
}

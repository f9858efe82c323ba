package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * @description 平台替身：把文件存为单据附件，写到数据文件旁的 attachments/表单标识/主键/文件名
 */
public class AttachmentServiceHelper {

    public static void upload(String formId, Object pkId, String fileName, byte[] bytes) throws IOException {
        Path dir = BusinessDataServiceHelper.dataFile().resolveSibling("attachments").resolve(formId).resolve(String.valueOf(pkId));
        Files.createDirectories(dir);
        Files.write(dir.resolve(fileName), bytes);
    }
}

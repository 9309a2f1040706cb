/*
 * Stores byte content in the attachment file service.
 */
package kd.tmc.bei.common.helper;

import java.io.ByteArrayInputStream;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件上传帮助类
 */
public class FileUploadHelper {

    /**
     * 将内容以给定名称保存到附件文件服务，返回要保存的路径
     */
    public static String upload(String fileName, byte[] bytes, boolean attachment) {
        // Wraps the bytes in an in-memory stream and returns the path reported by the file
        // service's upload.
        return FileServiceFactory.getAttachmentFileService().upload(fileName, new ByteArrayInputStream(bytes));
    }
}

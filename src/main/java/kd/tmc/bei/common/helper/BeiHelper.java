/*
 * Reads a whole file from the attachment file service into memory.
 */
package kd.tmc.bei.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 银企公共帮助类
 */
public class BeiHelper {

    /**
     * 读取文件服务器上该路径的文件内容
     */
    public static byte[] getPdfPutStream(String path) {
        // Try-with-resources closes the stream. An IOException is rethrown unchecked, so callers
        // need no throws clause.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

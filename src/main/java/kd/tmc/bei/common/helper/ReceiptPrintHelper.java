/*
 * Reads a file service path stored on an entry row.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 回单打印帮助类
 */
public class ReceiptPrintHelper {

    /**
     * 分录行上指定字段保存的文件服务器路径
     */
    public static String getRealUploadUrl(DynamicObject row, String field) {
        String url = row.getString(field);
        // A null value stays null; any other value is trimmed, so a blank " " becomes the empty
        // string.
        return url == null ? null : url.trim();
    }
}

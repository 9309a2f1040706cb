/*
 * Stand-in of the host platform's file services: the attachment file service keeps its files in a
 * local folder, the system property kd.fileservice.root (default target/fileservice).
 */
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService(System.getProperty("kd.fileservice.root", "target/fileservice"));
    }
}

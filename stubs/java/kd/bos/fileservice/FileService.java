/*
 * Stand-in of the host platform's file service: files under a root folder, at the paths the callers give.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {

    private final String root;

    FileService(String root) {
        this.root = root;
    }

    private Path file(String path) {
        return Paths.get(root, path);
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the stream at the path and returns the path. */
    public String upload(String path, InputStream in) {
        try {
            Files.createDirectories(file(path).getParent());
            Files.copy(in, file(path), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

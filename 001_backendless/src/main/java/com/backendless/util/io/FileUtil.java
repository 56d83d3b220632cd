/*
 * Static helpers for file I/O: writing a string to a file, converting sizes between bytes and
 * megabytes of 1,048,576 bytes, and turning paths into URLs.
 */
package com.backendless.util.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.Arrays;

public class FileUtil {
    public static final int KB = 1024;
    public static final int MB = 1024 * 1024;

    private FileUtil() {
    }

    /**
     * Throws IOException when the file store holding the path does not support user-defined
     * attributes; Files.getFileStore also throws if the path does not exist.
     */
    private static void checkUserDefinedAttributesSupport(Path path) throws IOException {
        FileStore fs = Files.getFileStore(path);
        if (!fs.supportsFileAttributeView(UserDefinedFileAttributeView.class)) {
            throw new IOException("UserDefinedFileAttributeView not supported on" + fs);
        }
    }

    /**
     * Creates any missing parent directories first, then writes the text as UTF-8, replacing an
     * existing file's content; a bare file name has no parent and skips that step.
     */
    public static void saveToFile(String content, Path fileToSave) throws IOException {
        Path dir = fileToSave.getParent();
        if (dir != null) {
            Files.createDirectories(dir);
        }
        try (BufferedWriter outputWriter = Files.newBufferedWriter(fileToSave, StandardCharsets.UTF_8)) {
            outputWriter.write(content);
        }
    }

    /**
     * Rounds up, so 1 byte gives 1, 1,048,576 gives 1, 1,048,577 gives 2 and 0 gives 0.
     */
    public static int bytesToMegabytes(long sizeInBytes) {
        return (int) Math.ceil(sizeInBytes / (double) MB);
    }

    public static long megabytesToBytes(long sizeInMb) {
        return sizeInMb * MB;
    }

    /**
     * Wraps the checked MalformedURLException in an unchecked one so the method can be used inside
     * streams, as in toUrlArray.
     */
    public static URL toUrl(Path path) throws RuntimeException {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops paths that do not exist at call time and makes the rest absolute before converting,
     * keeping input order, so the result can be shorter than the input.
     */
    public static URL[] toUrlArray(Path... urls) {
        return Arrays.asList(urls).stream()
                .filter(path -> Files.exists(path))
                .map(Path::toAbsolutePath)
                .map(FileUtil::toUrl).toArray(URL[]::new);
    }
}

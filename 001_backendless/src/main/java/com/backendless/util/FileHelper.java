/*
 * File-system helpers: reading text and bytes, sizing files (for zip archives, the sum of their
 * entries), choosing a free name for a copy, deleting and copying directory trees, and checking
 * whether a tree holds any file. Tree operations use Files.walkFileTree with SimpleFileVisitor
 * subclasses. Most read and delete failures are logged rather than thrown, while copyDirectory,
 * size and readFile let their IOExceptions propagate.
 */
package com.backendless.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHelper {
    /**
     * A temporary file holding one space byte, created when the class loads.
     */
    public static final File EMPTY_FILE;

    private final static Logger log = LoggerFactory.getLogger(FileHelper.class);


    static {
        try {
            EMPTY_FILE = File.createTempFile("temp-file-name", ".tmp");
            Files.write(EMPTY_FILE.toPath(), " ".getBytes());
        } catch (IOException e) {
            // A failure to create or write the temp file makes class initialization fail.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Appends the platform line separator after every line, including the last, so Windows and
     * Unix line endings both come back in the local form; an empty file gives "".
     */
    public static String readFile( String file ) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        try( BufferedReader reader = new BufferedReader( new FileReader( file ) ) ) {
            String ls = System.getProperty("line.separator");
            String line;
            while( ( line = reader.readLine() ) != null ) {
                stringBuilder.append( line );
                stringBuilder.append( ls );
            }
        }
        return stringBuilder.toString();
    }

    public static byte[] readBinary( File file ) {
        // The buffer is sized from the length at the start; bytes appended later are not read.
        byte[] result = new byte[(int)file.length()];
        try {
            int totalBytesRead = 0;
            InputStream input = null;
            try {
                input = new BufferedInputStream(new FileInputStream( file ) );
                // read may fill only part of the requested range, so the loop continues until the
                // buffer is full; a return of 0 leaves the count unchanged and the loop tries
                // again.
                while(totalBytesRead < result.length){
                    int bytesRemaining = result.length - totalBytesRead;
                    //input.read() returns -1, 0, or more :
                    int bytesRead = input.read(result, totalBytesRead, bytesRemaining);
                    if (bytesRead > 0){
                        totalBytesRead = totalBytesRead + bytesRead;
                    }
                    // The file got shorter while it was read: answer what it holds.
                    if (bytesRead < 0)
                        return Arrays.copyOf(result, totalBytesRead);
                }
            } catch (IOException e) {
                // On a read error the partially filled buffer is returned with its unread tail
                // left as zeros.
                e.printStackTrace();
            }
            finally {
                if(input!=null)
                input.close();
            }
        } catch (IOException ex) {
            // Only an error from close reaches this handler; it is logged, and the buffer is still
            // returned.
            com.backendless.util.logger.Logger.error("Cannot perform input", ex);
        }

        return result;
    }

    public static long size( Path file ) throws IOException {
        // A zip archive reports the total uncompressed size of its entries instead of its own size
        // on disk.
        if( isZIPFile( file.toString() ) ) {
            return totalFilesSizeInZip( file );
        } else {
            return Files.size( file );
        }
    }

    private static long totalFilesSizeInZip( Path zipFile ) throws IOException {
        long size = 0;
        try( ZipFile zipfile = new ZipFile(zipFile.toFile()) ) {
            for ( Enumeration<? extends ZipEntry> entries = zipfile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                size += entry.getSize();
            }
        }
        return size;
    }

    public static boolean isZIPFile( String filename ) {
        // Decides by extension alone, case-insensitively, so "a.ZIP" counts and the content is
        // never inspected.
        String extension = FilenameUtils.getExtension( filename );
        return extension.equalsIgnoreCase( "zip" );
    }

    /**
     * Returns the same file if it does not exist. Otherwise it returns the first free name of the
     * form base(i).ext, so report.txt becomes report(1).txt, then report(2).txt. Directories and
     * names without an extension get name(i).
     */
    public static File duplicateFileWithCounter( File file ) {
        if( file.exists() ) {
            boolean isDirectory = file.isDirectory();
            // The dot before the extension goes inside the closing part only when there is an
            // extension to follow it.
            String closingPar = isDirectory || FilenameUtils.getExtension( file.getName() ).isEmpty() ? ")" : ").";
            String openingPar = "(";
            String parentFolder = FilenameUtils.getFullPath( file.getAbsolutePath() );
            // Directories keep their full name even when it contains a dot, so a directory "v1.2"
            // becomes "v1.2(1)", not "v1(1).2".
            String baseName = isDirectory ? file.getName() : FilenameUtils.getBaseName( file.getName() );
            String extension = isDirectory ? "" : FilenameUtils.getExtension( file.getName() );
            int i = 1;
            // Each pass builds the next candidate from the original base name, so counters never
            // stack as in "a(1)(2)".
            while( file.exists() ) {
                String newFilename = parentFolder + baseName + openingPar + i + closingPar + extension;
                file = new File( newFilename );
                i++;
            }
        }
        return file;
    }

    /**
     * Deletes the tree bottom-up: files are removed as they are visited, and each directory is
     * removed after its contents. A missing path returns quietly, and individual failures are
     * logged while the walk continues.
     */
    public static void deleteDirectory(Path path) throws IOException {
        if(!Files.exists(path)) {
            return;
        }

        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                try {
                    Files.delete(file);
                    log.trace("Deleted file {}", file);
                } catch (NoSuchFileException e) {
                    //nothing to do
                } catch (IOException e) {
                    // Any other failure gets one immediate retry before it is logged.
                    try {
                        Files.delete(file);
                        log.trace("Deleted file {}", file);
                    } catch (IOException e1) {
                        log.error("Can not delete file '" + file + "'", e1 );
                    }
                }
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                // A non-null exc means the directory could not be fully listed; deletion is still
                // attempted and will fail if entries remain.
                if (exc != null) {
                    log.error("Error during directory deletion '" + dir + "'", exc);
                }
                try {
                    Files.delete(dir);
                    log.trace("Deleted dir {}", dir);
                } catch (IOException e) {
                    log.error("Can not delete dir '" + dir + "'", e );
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void copyDirectory(Path source, Path target, boolean replaceExisting) throws IOException {
        // Directories are created in pre-visit, so each target folder exists before its files are
        // copied into it; relativize maps each source path to the same place under target.
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path targetPath = target.resolve(source.relativize(file));
                // Without replaceExisting, files already present at the target are skipped and
                // left unchanged rather than causing an error; NOFOLLOW_LINKS copies a symbolic
                // link as a link.
                if(replaceExisting) {
                    Files.copy(file, targetPath, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
                } else if(Files.notExists(targetPath)) {
                    Files.copy(file, targetPath, LinkOption.NOFOLLOW_LINKS);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Records whether the walk met any non-directory entry and stops the walk at the first one.
     */
    private static class FindAnyFileVisitor extends SimpleFileVisitor<Path> {
        private FileVisitResult result = FileVisitResult.CONTINUE;
        private boolean containsFile = false;

        @Override
        public FileVisitResult preVisitDirectory(final Path dir,
                                                 final BasicFileAttributes attrs) {
            return result;
        }

        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
            containsFile = true;
            result = FileVisitResult.TERMINATE;
            return result;
        }

        boolean isContainsFile() {
            return containsFile;
        }
    }

    /**
     * Returns true if any file exists anywhere under source, or if source is itself a file; a tree
     * of empty directories gives false.
     */
    public static boolean containsAnyFile(Path source) throws IOException {
        FindAnyFileVisitor visitor = new FindAnyFileVisitor();
        Files.walkFileTree(source, visitor);
        return visitor.isContainsFile();
    }
}

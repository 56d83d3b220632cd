/*
 * Writes every regular file below a folder into a zip archive, each entry named by its path
 * relative to the folder.
 */
package com.backendless.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

  private ZipUtils() {
  }

  /**
   * Zips the files below the folder, with paths relative to it.
   */
  public static void zip(File dir, File zip) throws IOException {
    Path root = dir.toPath();
    List<Path> files;
    try (Stream<Path> walk = Files.walk(root)) {
      // Paths are collected and sorted before writing, so entries come out in the same order on
      // each run. Folders get no entries of their own, so empty folders are not kept.
      files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
    try (OutputStream out = Files.newOutputStream(zip.toPath()); ZipOutputStream zipOut = new ZipOutputStream(out)) {
      for (Path file : files) {
        // Entry names use '/' whatever the platform separator is; for example, sub\a.txt on
        // Windows becomes sub/a.txt.
        zipOut.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
        Files.copy(file, zipOut);
        zipOut.closeEntry();
      }
    }
  }
}

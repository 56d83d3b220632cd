/*
 * Reports classes that a service depends on but that cannot be found on its class path.
 * getServicePath collects a directory's jars into a class path string. analyze runs the JDK's
 * jdeps tool over that path and scans its text output for unresolved dependencies. It skips lines
 * that mention com.backendless, weborb. or any jar named on the class path. The result is a
 * comma-separated list of class names, or an empty string when no such lines are found.
 */
package com.backendless.coderunner.runtime;


import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.spi.ToolProvider;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyAnalyzer {

    /**
     * Private so the class is used only through its static methods.
     */
    private DependencyAnalyzer() {
    }

    private static final Logger log = LoggerFactory.getLogger(DependencyAnalyzer.class.getSimpleName());


    /**
     * Joins the jar files of the given directory into a class path string.
     */
    public static String getServicePath(Path targetDir) throws IOException {
        StringBuilder pathBuilder = new StringBuilder();

        try (DirectoryStream<Path> serviceJars = Files.newDirectoryStream(targetDir, "*.jar")){
            for (Path p : serviceJars) {
                pathBuilder.append(p.toAbsolutePath().normalize().toString()).append(File.pathSeparatorChar);
            }
        }
        // With no jars there is no trailing separator to strip, so an empty string is returned
        // directly.
        if (pathBuilder.length() == 0) {
            return "";
        }
        // Drops the trailing separator; for example, a.jar and b.jar in /d give
        // "/d/a.jar:/d/b.jar" on Unix.
        return pathBuilder.substring(0, pathBuilder.length() - 1);
    }

    public static String analyze(String classPath, String serviceFullClassName, String fileName) {
        log.info("Analyze service: " + serviceFullClassName);

        ArrayList<String> jarFiles = new ArrayList<>();

        // Only the file names of existing jars are kept, and they are used below to skip output
        // lines that mention them.
        for (String classPathPart : classPath.split(File.pathSeparator) ) {
            Path currentPath = Paths.get(classPathPart);

            if (Files.isRegularFile(currentPath) && currentPath.getFileName().toString().endsWith(".jar")) {
                jarFiles.add(currentPath.getFileName().toString());
            }
        }

        // -R makes jdeps follow dependencies recursively through the class path.
        String[] args = {"-R", "-classpath", classPath, serviceFullClassName};
        StringWriter resultWriter = new StringWriter();

        try {
            // Output and errors go to the same writer, so error text is scanned too. If jdeps is
            // unavailable, the IllegalStateException is only logged as a warning and the scan
            // below sees empty output.
            ToolProvider.findFirst("jdeps").orElseThrow(IllegalStateException::new).run(new PrintWriter(resultWriter), new PrintWriter(resultWriter), args);
        }
        catch (Exception e) {
            log.warn("Analysis of service " + serviceFullClassName + " fail. " + e.getMessage());
        }

        StringBuilder responseBuilder = new StringBuilder();
        StringTokenizer stringTokenizer = new StringTokenizer(resultWriter.toString(), "\n", false);

        try {
            resultWriter.close();
        }
        catch (IOException e) {
            log.error(e.getMessage());
        }

        while (stringTokenizer.hasMoreTokens()) {
            String currentToken = stringTokenizer.nextToken();

            boolean containFileName = false;

            for (int i = 0; i < jarFiles.size() && !containFileName; i++ ) {
                containFileName = currentToken.contains(jarFiles.get(i));
            }

            // A line is reported only when jdeps marks it not found and it mentions none of the
            // excluded packages or jar names.
            if (currentToken.contains("not found") && !currentToken.contains("com.backendless") &&
                    !currentToken.contains("weborb.") && !containFileName) {
                int startIndex = currentToken.indexOf("->");
                if (startIndex != -1) {
                    // Skips the arrow and the space after it to reach the class name. Example:
                    // "a.B -> org.x.C not found" gives org.x.C, taken up to the next space.
                    startIndex = startIndex + 3;
                    int endIndex = currentToken.indexOf(' ', startIndex);
                    responseBuilder.append(currentToken.substring(startIndex, endIndex)).append(", ");
                }
            }
        }

        if (responseBuilder.length() == 0) {
            return "";
        }

        // Removes the final ", " left after the last name.
        return responseBuilder.substring(0, responseBuilder.length() - 2);
    }
}

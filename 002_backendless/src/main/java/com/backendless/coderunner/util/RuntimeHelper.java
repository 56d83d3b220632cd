/*
 * Runs an external command, optionally in a given working directory, with error output merged into
 * standard output, and returns all of the output once the process has ended.
 */
package com.backendless.coderunner.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeHelper {

    private static final Logger log = LoggerFactory.getLogger(RuntimeHelper.class);

    public static String exec(String ... command) throws IOException, InterruptedException {
        log.trace("Exec command" + Arrays.toString(command));
        ProcessBuilder ps = new ProcessBuilder(command);
        // With the streams merged, one reader drains everything and a full error pipe cannot stall
        // the process.
        ps.redirectErrorStream(true);
        return execFromBuilder(ps);
    }

    public static String exec(File workingDirectory, String ... command) throws IOException, InterruptedException {
        log.trace("Exec command" + Arrays.toString(command));
        ProcessBuilder ps = new ProcessBuilder(command);
        ps.directory(workingDirectory);
        ps.redirectErrorStream(true);
        return execFromBuilder(ps);
    }

    private static String execFromBuilder(ProcessBuilder ps) throws IOException, InterruptedException {
        Process pr = ps.start();
        String line;
        StringBuilder buffer = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        // Each line is kept with a trailing newline, so the result ends in one even when the
        // output did not; the exit code is not returned.
        while ((line = in.readLine()) != null) {
            log.trace(line);
            buffer.append(line).append("\n");
        }
        // The output is read to its end before waitFor, so the child is not left blocked on a full
        // output pipe.
        pr.waitFor();
        in.close();
        return buffer.toString();
    }
}

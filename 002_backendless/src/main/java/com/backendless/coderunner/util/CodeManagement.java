/*
 * A singleton that turns a path relative to an application into a path under the configured code
 * repository.
 */
package com.backendless.coderunner.util;

import com.backendless.coderunner.config.Config;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeManagement {

    public static final String DIR_FOR_PARSE_SERVICE = "parse_service";

    private static final Logger log = LoggerFactory.getLogger(CodeManagement.class);

    private static final CodeRunnerUtil util = CodeRunnerUtil.getInstance();

    private static CodeManagement ourInstance = new CodeManagement();

    public static CodeManagement getInstance() {
        return ourInstance;
    }

    private CodeManagement() {
    }

    public static Path getPathFromRelative(String applicationId, String relativePath) {
        // The application id is lowercased, so repo path /repo, id ABC and lib/x.jar give
        // /repo/abc/lib/x.jar.
        return Paths.get(Config.getRepoPath(), applicationId.toLowerCase(), relativePath);
    }

}

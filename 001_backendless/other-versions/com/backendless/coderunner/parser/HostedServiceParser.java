/*
 * Builds the service model of a locally compiled project. The compiled classes are packed into a
 * jar in a temporary folder under the repository path, and the project's jar files are copied next
 * to it. A CustomServiceParserTask then runs against a class loader over that jar. The task gets a
 * one-thread invocation carrying the application id, secret key and server URL from Config. Any
 * failure reaches the caller as a CodeRunnerException.
 */
package com.backendless.coderunner.parser;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.model.ServiceModel;
import com.backendless.coderunner.commons.protocol.InitAppData;
import com.backendless.coderunner.commons.protocol.RequestActionInvocation;
import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.task.CustomServiceParserTask;
import com.backendless.coderunner.util.JarUtil;
import com.backendless.util.io.FileUtil;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class HostedServiceParser {

    /**
     * Both paths are fixed for the process, so each call reuses the same folder and overwrites the
     * same jar.
     */
    public static final Path TEMP_SERVICE_FOLDER = Paths.get(Config.getRepoPath(), "debug-tmp").toAbsolutePath();
    public static final Path TEMP_SERVICE_JAR = TEMP_SERVICE_FOLDER.resolve("service-tmp.jar");

    public static List<ServiceModel> parseServiceModel(final Path projectFolder, Path compiledCodePath) {
        try {
            Files.createDirectories(HostedServiceParser.TEMP_SERVICE_FOLDER);
            // The jar is only rebuilt when the compiled-code path exists.
            if (Files.exists(compiledCodePath)) {
                JarUtil.createJar(compiledCodePath, HostedServiceParser.TEMP_SERVICE_JAR);
            }

            WildcardFileFilter excludeFilter = new WildcardFileFilter(Config.getExcludeJars());
            IOFileFilter jarSuffixFilter = FileFilterUtils.suffixFileFilter(".jar");
            // FileFileFilter.FILE also rejects directories, so copyDirectory does not descend into
            // subfolders. Only .jar files directly in the project folder that match none of the
            // configured exclude patterns are copied.
            IOFileFilter filter = FileFilterUtils.and(FileFileFilter.FILE, jarSuffixFilter, FileFilterUtils.notFileFilter(excludeFilter));
            File libsLocation = projectFolder.toFile();
            FileUtils.copyDirectory(libsLocation, TEMP_SERVICE_FOLDER.toFile(), filter);

            // Only the service jar is on this loader's path, with the system loader as parent. The
            // copied libraries reach the task through the folder argument, and closing the loader
            // after parse releases the jar.
            try (URLClassLoader classLoader = URLClassLoader.newInstance(FileUtil.toUrlArray(TEMP_SERVICE_JAR), ClassLoader.getSystemClassLoader())) {
                RequestActionInvocation rai = new RequestActionInvocation();
                rai.setId("CustomServiceParserTask_" + Config.getApplicationId())
                        .setApplicationId(Config.getApplicationId())
                        .setInitAppData(new InitAppData(Config.getSecretKey(), Config.getServerUrl()))
                        .setThreadCount((short) 1)
                        .setRelativePath(TEMP_SERVICE_JAR.getFileName().toString());
                CustomServiceParserTask task = new CustomServiceParserTask(classLoader, rai, TEMP_SERVICE_FOLDER);
                return task.parse();
            }
        } catch (CodeRunnerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CodeRunnerException(ex);
        }
    }
}

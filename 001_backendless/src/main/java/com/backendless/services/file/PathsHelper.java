/*
 * Classifies paths in the file service and builds server-code locations from a language, model
 * name and runner mode. A static initializer runs once, when the class is first used, and lists
 * the project template folders in the configured templates repository. isProtectedCodegen later
 * compares relative paths against that list. The check methods take paths relative to the file
 * service root. The path builders join segments with the platform separator and pass them to
 * FileServicePaths to produce full paths.
 */
package com.backendless.services.file;

import com.backendless.coderunner.commons.Lang;
import com.backendless.config.SettingsConfig;
import com.backendless.servercode.model.RunnerMode;
import com.backendless.util.FileServicePaths;
import com.backendless.util.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class PathsHelper {

    /**
     * Holds entries such as "codegen/projecttemplates/<name>", always with forward slashes, one
     * per direct child of the templates folder, files included; it is written only during class
     * initialization.
     */
    private static final Set<String> projectTemplateFolders = new HashSet<>();

    static {
        Path specialPath = Paths.get(SettingsConfig.getInstance().getRepositoryTemplatesPath())
                .resolve("codegen").resolve("projecttemplates");

        // If the folder cannot be listed the error is only logged, leaving the set empty or partly
        // filled, so no further template folder counts as protected.
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(specialPath)) {
            paths.forEach(path -> projectTemplateFolders.add("codegen/projecttemplates/" + path.getFileName().toString()));
        } catch (IOException e) {
            Logger.error(e.getMessage(), e);
        }
    }

    /**
     * Top-level folder for server code. isProtectedServiceDirectory refuses exactly this name, and
     * isServerCodeDir tests for it as a prefix.
     */
    public static final String SERVERCODE_FOLDER = "servercode";

    /**
     * True for null and for any text holding a dot-slash, quote, angle bracket, percent sign or
     * apostrophe, or equal to "." or "..". Because "./" also occurs inside "../", a path like
     * "a/../b" is caught by the first test, while "a.b/c" passes. Any leftover escape such as
     * "my%20file" is rejected by the percent test.
     */
    public static boolean isPathIncludingProhibitedSymbols(String fileOrDirURLEncodedLocation) {
        return fileOrDirURLEncodedLocation == null ||
               fileOrDirURLEncodedLocation.contains("./") ||
               fileOrDirURLEncodedLocation.contains("../") ||
               fileOrDirURLEncodedLocation.equals(".") ||
               fileOrDirURLEncodedLocation.equals("..") ||
               fileOrDirURLEncodedLocation.contains("\"") ||
               fileOrDirURLEncodedLocation.contains("<") ||
               fileOrDirURLEncodedLocation.contains(">") ||
               fileOrDirURLEncodedLocation.contains("%") ||
               fileOrDirURLEncodedLocation.contains("'");
    }

    /**
     * True if any of four checks matches. The .git test ignores case, while the others are exact.
     * For example, "media" is protected only as a directory, while "codegen/features" is protected
     * whatever isDirectory says. A null location throws a NullPointerException in isGit.
     */
    public static boolean isProtectedServiceDirectory(String fileOrDirForDeletionRelativeLocation, boolean isDirectory) {
        return isGit(fileOrDirForDeletionRelativeLocation, isDirectory) ||
               isMediaOrWebOrThumbnailDir(fileOrDirForDeletionRelativeLocation, isDirectory) ||
               isProtectedCodegen(fileOrDirForDeletionRelativeLocation) ||
               fileOrDirForDeletionRelativeLocation.equals(SERVERCODE_FOLDER);
    }

    /**
     * Anything under a top-level .git folder matches in any letter case, e.g. ".GIT" plus the
     * platform separator plus "config". The bare name ".git" matches only when it is a directory,
     * so a file of that name does not match.
     */
    public static boolean isGit(String fileOrDirRelativeLocation, boolean isDirectory) {
        return fileOrDirRelativeLocation.toLowerCase().startsWith(".git" + File.separator) ||
               (isDirectory && fileOrDirRelativeLocation.equalsIgnoreCase(".git"));

    }

    private static boolean isMediaOrWebOrThumbnailDir(String fileOrDirRelativeLocation, boolean isDirectory) {
        return isDirectory &&
               (fileOrDirRelativeLocation.equals("media") ||
                fileOrDirRelativeLocation.equals("web") ||
                fileOrDirRelativeLocation.equals("thumbnails"));
    }

    /**
     * Exact matches only, so a file inside these folders, e.g. "codegen/features/xsls/a.xsl", is
     * not protected here; the last check uses the set filled at class load.
     */
    private static boolean isProtectedCodegen(String fileOrDirRelativeLocation) {
        if (fileOrDirRelativeLocation.equals("codegen")) {
            return true;
        }
        if (fileOrDirRelativeLocation.equals("codegen/features")) {
            return true;
        }
        if (fileOrDirRelativeLocation.equals("codegen/features/xsls")) {
            return true;
        }
        if (fileOrDirRelativeLocation.equals("codegen/features/generators")) {
            return true;
        }

        if (fileOrDirRelativeLocation.equals("codegen/projecttemplates")) {
            return true;
        }

        if (projectTemplateFolders.contains(fileOrDirRelativeLocation)) {
            return true;
        }

        return false;
    }

    /**
     * A case-insensitive prefix test with no separator check, so both the folder itself and
     * anything under "ServerCode" in any letter case match.
     */
    public static boolean isServerCodeDir(String fileOrDirRelativeLocation) {
        return fileOrDirRelativeLocation.toLowerCase().startsWith(SERVERCODE_FOLDER);
    }

    public static String getServerCodeDraftPath(Lang language, String modelName) {
        return getServerCodePath(language, modelName, RunnerMode.DRAFT);
    }

    /**
     * Marketplace paths ignore the language and have a fixed shape,
     * "marketplace/DEPLOYMENT_MODEL/<model>", using the platform separator and no trailing one.
     * Other modes get the file service folder, a separator, then
     * "servercode/<LANG>/<model>/<MODE>/".
     */
    public static String getRelativeServerCodePath(Lang language, String modelName, RunnerMode type) {
        if(type == RunnerMode.MARKETPLACE){
            return "marketplace" + File.separator + "DEPLOYMENT_MODEL" + File.separator + modelName;
        }
        return FileServicePaths.getFileServiceFolder() + File.separator + getRelativeServerCodePathWithOutFiles(language, modelName, type);
    }

    /**
     * Yields "servercode/<LANG>/<model>/" with a trailing separator, using the language's enum
     * constant name, so callers can append the next segment directly.
     */
    private static String getRelativeServerCodePathWithOutFiles(Lang language, String modelName) {
        return SERVERCODE_FOLDER
               + File.separator
               + language.name()
               + File.separator
               + modelName
               + File.separator;
    }

    private static String getRelativeServerCodePathWithOutFiles(Lang language, String modelName, RunnerMode type) {
        return getRelativeServerCodePathWithOutFiles(language, modelName) + type.name() + File.separator;
    }

    /**
     * For marketplace, the app repo path is prepended to the relative path and a trailing
     * separator is added. Other modes resolve the relative form through
     * FileServicePaths.getFullPath, e.g. DRAFT for model "m1" resolves
     * "servercode/<LANG>/m1/DRAFT/".
     */
    public static String getServerCodePath(Lang language, String modelName, RunnerMode type) {
        if(type == RunnerMode.MARKETPLACE){
            return FileServicePaths.getAppRepoPath() + getRelativeServerCodePath(language, modelName, type) + File.separator;
        }
        return FileServicePaths.getFullPath(getRelativeServerCodePathWithOutFiles(language, modelName, type));
    }

    public static String getServerCodePath(Lang language, String modelName) {
        return FileServicePaths.getFullPath(getRelativeServerCodePathWithOutFiles(language, modelName));
    }

    /**
     * Resolves the language folder, then the model name, then "tmp", with no runner mode segment
     * between them.
     */
    public static Path getServerCodeTmpPath(Lang language, String deploymentModelName) {
        return Paths.get(getServerCodePath(language), deploymentModelName, "tmp");
    }

    public static String getServerCodeProductionPath(Lang language, String deploymentModelName) {
        return getServerCodePath(language, deploymentModelName, RunnerMode.PRODUCTION);
    }

    public static String getServerCodePath(Lang language) {
        return FileServicePaths.getFullPath(SERVERCODE_FOLDER + File.separator + language.name() + File.separator);
    }


    public static String getCustomServicesPath() {
        return FileServicePaths.getFullPath(SERVERCODE_FOLDER + File.separator + "services" + File.separator);
    }

    public static String getServerCodeLogsPath() {
        return FileServicePaths.getFullPath(SERVERCODE_FOLDER + File.separator + "log.log");
    }

    /**
     * Built from the canonical repo root rather than through getFullPath; serviceId is inserted as
     * given, with ".png" appended.
     */
    public static String getCustomServiceLogoPath(String serviceId) {
        return FileServicePaths.getRepoCanonicalPath() + File.separator + "custom_services" + File.separator + "logo" + File.separator + serviceId + ".png";
    }
}

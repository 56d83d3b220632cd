/*
 * Builds file-system paths for an application's files inside the repository from SettingsConfig.
 * The repository path is made canonical once and cached; the per-app paths lower-case the app id,
 * and the no-argument variants take the app id from Context.
 */
package com.backendless.util;

import com.backendless.config.SettingsConfig;
import com.backendless.context.Context;
import com.backendless.util.logger.Logger;

import java.io.File;
import java.io.IOException;

public class FileServicePaths {
    private static final String FILE_SERVICE_FOLDER = "files";
    public static final String MARKETPLACE_FOLDER = "marketplace";
    public static final String MIGRATION_SERVICE_FOLDER_NAME = "migration";

    /**
     * Null until the first successful resolution; if getCanonicalPath throws, the error is logged,
     * null is returned, and the next call retries.
     */
    private static String repoCanonicalPath;

    public static String getRepoCanonicalPath() {
        if (repoCanonicalPath == null)
            try {
                repoCanonicalPath = new File(SettingsConfig.getInstance().getRepository()).getCanonicalPath();
            } catch (IOException e) {
                Logger.error("Failed to init repo path", e);
            }
        return repoCanonicalPath;
    }


    public static String getAbsolutePathPrefix() {
        return getAbsolutePathPrefix(Context.getAppId());
    }

    public static String getAbsolutePathPrefix(String appId) {
        return getAppRepoPath(appId) + FILE_SERVICE_FOLDER + File.separator;
    }

    public static String getAppRepoPath() {
        return getAppRepoPath(Context.getAppId());
    }

    public static String getAppRepoPath(String appId) {
        // For example, repository "/data/repo" and app id "ABC" give "/data/repo/abc/", and
        // getAbsolutePathPrefix adds "files/".
        return getRepoCanonicalPath() + File.separator + appId.toLowerCase() + File.separator;
    }

    public static File getMigrationDirectory(String applicationId) {
        // Built from the separate migration repository setting, which is used as given and not
        // made canonical.
        return new File(SettingsConfig.getInstance().getMigrationRepository() + File.separator +
                            applicationId.toLowerCase() + File.separator + MIGRATION_SERVICE_FOLDER_NAME);
    }

    public static String getRelativePath(String fileOrDirLocation) {
        // Removes every occurrence of the current app's prefix, not only one at the start.
        return fileOrDirLocation.replace(getAbsolutePathPrefix(), "");
    }

    public static String getFullPath(String fileOrDirLocation) {
        return getAbsolutePathPrefix() + fileOrDirLocation;
    }

    public static String getFileServiceFolder() {
        return FILE_SERVICE_FOLDER;
    }
}

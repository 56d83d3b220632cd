/*
 * Reads the repository settings once at construction and turns the relative locations into
 * absolute paths under the working directory (user.dir), so each path getter returns a ready path.
 * The resources location is the base for the scripts, codegen, db, mail and service-script
 * folders. The URL address and minimum unit are kept as read. Only the migration folder may be
 * given as an absolute path. Calling parseConfig again rereads everything and replaces values set
 * through the setters.
 */
package com.backendless.config;

import com.backendless.inject.InjectorService;

import java.io.File;

import javax.inject.Singleton;

/**
 * Made by the injector: the constructor is package-private, and getInstance looks the instance up
 * there rather than building one.
 */
@Singleton
public final class SettingsConfig extends BackendlessConfig {

  /**
   * Dot paths of the settings that parseConfig reads.
   */
  private static final String REPOSITORY = "config.repository.relativeLocation";
  private static final String MIGRATION_REPOSITORY = "config.repository.migration.dir";
  private static final String REPOSITORY_URL_RELATIVE = "config.repository.urlRelativeAddress";
  private static final String REPOSITORY_RESOURCES_RELATIVE = "config.repository.resourcesRelativeLocation";
  private static final String REPOSITORY_TMP_RELATIVE = "config.repository.tmpRelativeLocation";
  private static final String REPOSITORY_MIN_UNIT = "config.repository.minUnit";
  private static final String CREATE_DEFAULT_DOMAIN = "config.repository.createDefaultDomain";

  private String repository;
  private String migrationRepository;
  private String repositoryUrlRelative;
  private String repositoryTmpPath;
  private String repositoryBashScriptsDir;
  private String repositoryCodeGenDir;
  private String repositoryTemplatesPath;
  private String resourceDbPath;
  private String resourceMailPath;
  private String resourceScriptServicePath;

  private long minUnit;
  private boolean createDefaultDomain;

  /**
   * Fields are filled here, so they hold the settings present when the instance is created.
   */
  SettingsConfig() {
    parseConfig();
  }


  @Deprecated
  public static SettingsConfig getInstance() {
    return InjectorService.injector().getInstance(SettingsConfig.class);
  }

  /**
   * The folder that holds codegen/projecttemplates: the resources location.
   */
  public String getRepositoryTemplatesPath() {
    return repositoryTemplatesPath;
  }

  public String getRepositoryCodeGenDir() {
    return repositoryCodeGenDir;
  }

  public String getRepositoryBashScriptsDir() {
    return repositoryBashScriptsDir;
  }

  public String getRepositoryTmpPath() {
    return repositoryTmpPath;
  }

  public String getRepository() {
    return repository;
  }

  /**
   * Overrides the parsed path until parseConfig runs again. The value is used as given, with no
   * working directory prepended.
   */
  public void setRepository(String repository) {
    this.repository = repository;
  }

  /**
   * Always should contain full path
   *
   * @return full path to migration repository
   */
  public String getMigrationRepository() {
    return migrationRepository;
  }

  /**
   * Returns this so calls can be chained.
   */
  public SettingsConfig setMigrationRepository(String migrationRepository) {
    this.migrationRepository = migrationRepository;
    return this;
  }

  public String getRepositoryUrlRelative() {
    return repositoryUrlRelative;
  }

  public boolean isCreateDefaultDomain() {
    return createDefaultDomain;
  }

  public String getResourceDbPath() {
    return resourceDbPath;
  }

  public String getResourceMailPath() {
    return resourceMailPath;
  }

  public String getResourceScriptServicePath() {
    return resourceScriptServicePath;
  }

  public long getMinUnit() {
    return minUnit;
  }

  @Override
  public void parseConfig() {
    // Each relative location below is joined to this directory with the platform separator.
    final String currentDirAbsolutePath = System.getProperty("user.dir");
    createDefaultDomain = getConfigValueAsBoolean(CREATE_DEFAULT_DOMAIN);
    repository = currentDirAbsolutePath + File.separator + getConfigValue(REPOSITORY);
    specifyMigrationRepository(currentDirAbsolutePath);
    // Kept as read: no working directory is prepended to the URL address.
    repositoryUrlRelative = getConfigValue(REPOSITORY_URL_RELATIVE);
    repositoryTmpPath = currentDirAbsolutePath + File.separator + getConfigValue(REPOSITORY_TMP_RELATIVE);
    final String repositoryResourcesRelativeLocation = getConfigValue(REPOSITORY_RESOURCES_RELATIVE);
    // For example, working directory /opt/bl and resources location res give /opt/bl/res/scripts
    // here. The others become /opt/bl/res/codegen, /opt/bl/res for templates, /opt/bl/res/db,
    // /opt/bl/res/mail and /opt/bl/res/services/scripts.
    repositoryBashScriptsDir = currentDirAbsolutePath + File.separator + repositoryResourcesRelativeLocation + File.separator + "scripts";
    repositoryCodeGenDir = currentDirAbsolutePath + File.separator + repositoryResourcesRelativeLocation + File.separator + "codegen";
    repositoryTemplatesPath = currentDirAbsolutePath + File.separator + repositoryResourcesRelativeLocation;
    resourceDbPath = currentDirAbsolutePath + File.separator + repositoryResourcesRelativeLocation + File.separator + "db";
    resourceMailPath = currentDirAbsolutePath + File.separator + repositoryResourcesRelativeLocation + File.separator + "mail";
    resourceScriptServicePath = currentDirAbsolutePath + File.separator + repositoryResourcesRelativeLocation + File.separator + "services" + File.separator + "scripts";
    minUnit = getConfigValueAsLong(REPOSITORY_MIN_UNIT);
  }

  private void specifyMigrationRepository(String currentDirAbsolutePath) {
    final String migrationRepositoryPath = getConfigValue(MIGRATION_REPOSITORY);
    File potentiallyMigrationRepo = new File(migrationRepositoryPath);
    // An absolute path is used as-is, whether or not it exists yet; a relative one is appended to
    // the working directory.
    if (potentiallyMigrationRepo.isAbsolute()) {
      migrationRepository = migrationRepositoryPath;
    } else {
      // For example, working directory /opt/bl and value migrations give /opt/bl/migrations, while
      // /data/migrations would be kept unchanged.
      migrationRepository = currentDirAbsolutePath + File.separator + getConfigValue(MIGRATION_REPOSITORY);
    }
  }
}

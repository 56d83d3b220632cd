/*
 * Holds the fields every request to the runner shares, set through setters that return this so
 * they chain. Subclasses add what one kind of call needs. The answer is routed by the id alone.
 * threadCount starts at 1; every other field stays null or 0 until set.
 */
package com.backendless.coderunner.commons.protocol;

/**
 * What every request from the server carries: its id, the application, where the code lies and
 * where the answer goes.
 */
public abstract class AbstractRequest {
  protected String id;
  protected String applicationId;
  protected String appVersionId;
  protected String relativePath;
  protected InitAppData initAppData;
  protected int timeout;
  protected short threadCount = 1;

  public String getId() {
    return id;
  }

  public AbstractRequest setId(String id) {
    this.id = id;
    return this;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public AbstractRequest setApplicationId(String applicationId) {
    this.applicationId = applicationId;
    return this;
  }

  public String getAppVersionId() {
    return appVersionId;
  }

  public AbstractRequest setAppVersionId(String appVersionId) {
    this.appVersionId = appVersionId;
    return this;
  }

  public String getRelativePath() {
    return relativePath;
  }

  public AbstractRequest setRelativePath(String relativePath) {
    this.relativePath = relativePath;
    return this;
  }

  public InitAppData getInitAppData() {
    return initAppData;
  }

  public AbstractRequest setInitAppData(InitAppData initAppData) {
    this.initAppData = initAppData;
    return this;
  }

  public int getTimeout() {
    return timeout;
  }

  public AbstractRequest setTimeout(int timeout) {
    this.timeout = timeout;
    return this;
  }

  public short getThreadCount() {
    return threadCount;
  }

  public AbstractRequest setThreadCount(short threadCount) {
    this.threadCount = threadCount;
    return this;
  }

  /**
   * The answer is published on the channel named after the request id.
   */
  public String getResponseChannelId() {
    // Changing id later also moves the channel the answer goes to, so set it before the channel is
    // read.
    return id;
  }

  @Override
  public String toString() {
    // initAppData and threadCount are left out, so the secret key in InitAppData does not appear
    // in this text.
    return "AbstractRequest{" + "id='" + id + '\'' + ", applicationId='" + applicationId + '\'' + ", appVersionId='" + appVersionId + '\'' + ", relativePath='" + relativePath + '\'' + ", timeout=" + timeout + '}';
  }
}

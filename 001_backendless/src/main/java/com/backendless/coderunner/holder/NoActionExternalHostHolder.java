/*
 * Allows every socket connection and ignores host-list changes, for use when no host limits apply.
 * Its lookups return null rather than empty results, so callers get null maps and arrays from it.
 */
package com.backendless.coderunner.holder;

import java.net.SocketPermission;
import java.util.List;
import java.util.Map;

// this external host holder will not perform any check for acceptance of host

public class NoActionExternalHostHolder implements ExternalHostHolder {

  @Override
  public void removeAppHosts(String appId) {
  }

  @Override
  public Map<String, LimitedExternalHostHolder.ResolvedHost> getOrCreateAllowedHostsForApp(String applicationId) {
    return null;
  }

  @Override
  public void addUrl(String applicationId, String url) {
  }

  @Override
  public void deleteUrls(String applicationId, List<String> urls) {
  }

  @Override
  public boolean implies(String applicationId, SocketPermission socketPermission) {
    // Returns true for any application ID, including null, and for any permission.
    return true;
  }

  @Override
  public String[] getIPsForHost(String host) {
    return null;
  }

  @Override
  public Map<String, String[]> getHostsForApp(String applicationId) {
    return null;
  }

  @Override
  public void shutdownRefreshTimer() {
  }
}

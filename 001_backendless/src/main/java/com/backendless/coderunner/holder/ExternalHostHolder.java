/*
 * Declares the operations for tracking which outside hosts each application's code may reach:
 * editing an application's host list, checking a socket permission against it, reading resolved
 * addresses, and stopping background refresh.
 */
package com.backendless.coderunner.holder;

import java.net.SocketPermission;
import java.util.List;
import java.util.Map;

public interface ExternalHostHolder {
  void removeAppHosts(String applicationId);

  Map<String, LimitedExternalHostHolder.ResolvedHost> getOrCreateAllowedHostsForApp(String applicationId);

  void addUrl(String applicationId, String url);

  void deleteUrls(String applicationId, List<String> urls);

  boolean implies(String applicationId, SocketPermission socketPermission);

  String[] getIPsForHost(String host);

  Map<String, String[]> getHostsForApp(String applicationId);

  void shutdownRefreshTimer();
}

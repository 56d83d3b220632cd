/*
 * Keeps a map of allowed host names to ResolvedHost entries for each application, plus one global
 * cache of those entries that applications share. An application's map is built on first use from
 * the configured default hosts and the hosts fetched from the server; this runs on the
 * single-thread refresh timer while the caller waits. A socket check matches the permission's host
 * name against the map, or matches a literal IP against the cached addresses of every allowed
 * host. Two timer tasks re-resolve stale entries and drop long-unused ones that no application
 * still lists.
 */
package com.backendless.coderunner.holder;

import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.util.CodeRunnerUtil;
import com.backendless.util.HeaderConstants;
import com.backendless.util.logger.Logger;

import java.net.InetAddress;
import java.net.SocketPermission;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import sun.net.util.IPAddressUtil;

public class LimitedExternalHostHolder implements ExternalHostHolder {
  /**
   * Maps each application ID to its host-name-to-entry map; the entries are the same objects held
   * in allResolvedAddresses.
   */
  private final Map<String, Map<String, ResolvedHost>> allowedHostsForApp = new ConcurrentHashMap<>();
  /**
   * Maps each host name to its entry, so a host shared by several applications is resolved and
   * refreshed in one place.
   */
  private final Map<String, ResolvedHost> allResolvedAddresses = new ConcurrentHashMap<>();

  /**
   * One daemon thread runs both refresh tasks and every first-time host load, so these never
   * overlap and never keep the JVM alive.
   */
  private final ScheduledExecutorService refreshTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread t = new Thread(runnable, "RefreshHostIP_Timer");
    t.setDaemon(true);
    return t;
  });

  public LimitedExternalHostHolder() {
    // drop hosts that haven't been accessed for a long time and that no application allows any more
    refreshTimer.scheduleWithFixedDelay(() -> {
      Iterator<Map.Entry<String, ResolvedHost>> iter = allResolvedAddresses.entrySet().iterator();
      long currentTime = System.currentTimeMillis();
      while (iter.hasNext()) {
        ResolvedHost resolvedHost = iter.next().getValue();
        // With a refresh time of 240 seconds, an entry goes after 240*15*1000 = 3,600,000 ms (one
        // hour) without access, checked every 1200 seconds after a 120-second start; containsValue
        // compares entries by identity, since ResolvedHost has no equals.
        if (resolvedHost.lastAccessTime + Config.getExternalHostsRefreshTime() * 15 * 1000 < currentTime
                && allowedHostsForApp.values().stream().noneMatch(hosts -> hosts.containsValue(resolvedHost))) {
          iter.remove();
        }
      }
    }, 120, Config.getExternalHostsRefreshTime() * 5, TimeUnit.SECONDS);
    // re-resolve hosts whose addresses are outdated
    refreshTimer.scheduleWithFixedDelay(() -> {
      Iterator<Map.Entry<String, ResolvedHost>> iter = allResolvedAddresses.entrySet().iterator();
      long currentTime = System.currentTimeMillis();
      while (iter.hasNext()) {
        ResolvedHost resolvedHost = iter.next().getValue();
        // With 240 seconds, an entry is re-resolved once its last successful lookup is over
        // 240,000 ms old; the task runs every 240 seconds after a 60-second start.
        if (resolvedHost.lastResolveTime + Config.getExternalHostsRefreshTime() * 1000 < currentTime) {
          resolvedHost.refreshResolve();
        }
      }
    }, 60, Config.getExternalHostsRefreshTime(), TimeUnit.SECONDS);
  }

  @Override
  public void removeAppHosts(String appId) {
    // Only the per-application map is removed; its entries stay in the global cache until the
    // eviction task finds them unused.
    allowedHostsForApp.remove(appId);
  }

  @Override
  public Map<String, ResolvedHost> getOrCreateAllowedHostsForApp(String applicationId) {
    // A null ID gets a fresh map that is never stored, so anything added to it is lost and implies
    // finds no host in it.
    if (applicationId == null) {
      // this is for configuration time,
      // don't load default hosts for app or other hosts
      return new HashMap<>();
    }
    Map<String, ResolvedHost> hostsForApp = allowedHostsForApp.get(applicationId);
    if (hostsForApp == null) {
      hostsForApp = new ConcurrentHashMap<>();
      // putIfAbsent settles a race: the caller that loses it returns the winner's map, which may
      // still be empty while the winner loads it.
      Map<String, ResolvedHost> existing = allowedHostsForApp.putIfAbsent(applicationId, hostsForApp);
      if (existing != null) {
        return existing;
      }

      // A check made on a task's thread is judged by the thread alone, so the hosts are loaded and
      // resolved on the holder's own thread.
      final Map<String, ResolvedHost> hosts = hostsForApp;
      try {
        // get() blocks the caller until both loads finish; a load queued behind a running refresh
        // task waits for that task.
        refreshTimer.submit(() -> {
          // set default hosts, predefined in config
          setUrls(hosts, Config.getAllowedHosts());

          // load hosts using server API
          setUrls(hosts, requestHostsFromServer(applicationId));
        }).get();
      } catch (InterruptedException | ExecutionException e) {
        Logger.error("Can not load external hosts for application " + applicationId, e);
        // loaded again on the next call
        allowedHostsForApp.remove(applicationId, hosts);
      }
    }
    return hostsForApp;
  }

  private List<String> requestHostsFromServer(String applicationId) {
    WebTarget target = CodeRunnerUtil.restClient.target(Config.getServerUrl()).path("/servercode/externalhosts");
    Response response = target.request(MediaType.APPLICATION_JSON_TYPE)
      .header("Content-Type", HeaderConstants.ContentType.applicationJson)
      .header("application-id", applicationId)
      .get();

    List<String> hosts;
    // Any status other than 200 yields no server hosts, and the response is closed because its
    // body is not read; a 200 body is read as a raw JSON list whose entries are used as strings.
    if (response.getStatus() != 200) {
      response.close();
      hosts = Collections.emptyList();
    } else {
      hosts = response.readEntity(List.class);
    }

    return hosts;
  }

  private void setUrls(Map<String, ResolvedHost> hostsForApp, Collection<String> urls) {
    urls.stream().forEach(host -> addUrl(hostsForApp, host));
  }

  @Override
  public void addUrl(String applicationId, String url) {
    addUrl(getOrCreateAllowedHostsForApp(applicationId), url);
  }

  private void addUrl(Map<String, ResolvedHost> hostsForApp, String url) {
    // The port is dropped, so "host:8080" and "host:9000" both become the key "host".
    String host = getHost(url);
    ResolvedHost resolvedHost = resolveHost(host);
    // IPv4 literals and wildcard names get no entry and never enter the map; putIfAbsent keeps an
    // existing entry for the name.
    if (resolvedHost != null) {
      hostsForApp.putIfAbsent(host, resolvedHost);
    }
  }

  @Override
  public void deleteUrls(String applicationId, List<String> urlsToDelete) {
    deleteUrls(getOrCreateAllowedHostsForApp(applicationId), urlsToDelete);
  }

  private void deleteUrls(Map<String, ResolvedHost> hostsForApp, List<String> urlsToDelete) {
    urlsToDelete.stream().forEach(url -> {
      String host = getHost(url);
      // Removal is by host name with the port stripped, matching the key addUrl used.
      hostsForApp.remove(host);
    });
  }

  @Override
  public boolean implies(String applicationId, SocketPermission socketPermission) {
    Map<String, ResolvedHost> hostsForApp = getOrCreateAllowedHostsForApp(applicationId);
    String host = getPermissionHost(socketPermission.getName());

    ResolvedHost allowedHost = hostsForApp.get(host);
    if (allowedHost != null) {
      // An exact name match counts as an access, which keeps the entry from eviction.
      allowedHost.lastAccessTime = System.currentTimeMillis();
      return true;
    }

    // Only a literal IP is compared with resolved addresses; InetAddress.getByName parses a
    // literal without a lookup, and each entry's implies marks that entry accessed, whether it
    // matches or not.
    if (IPAddressUtil.isIPv4LiteralAddress(host) || IPAddressUtil.isIPv6LiteralAddress(host)) {
      InetAddress address;
      try {
        address = InetAddress.getByName(host);
      } catch (UnknownHostException e) {
        return false;
      }
      for (ResolvedHost resolvedHost : hostsForApp.values()) {
        if (resolvedHost.implies(address)) {
          return true;
        }
      }
    }
    return false;
  }

  private String getPermissionHost(String permissionName) {
    // A bracketed IPv6 name such as "[::1]:80" yields "::1"; with no closing bracket the whole
    // name is kept.
    if (permissionName.startsWith("[")) {
      int end = permissionName.indexOf(']');
      return end > 0 ? permissionName.substring(1, end) : permissionName;
    }
    return getHost(permissionName);
  }

  private String getHost(String rawHostPort) {
    int portIndex = rawHostPort.indexOf(':');
    if (portIndex >= 0) {
      return rawHostPort.substring(0, portIndex);
    }
    return rawHostPort;
  }

  private ResolvedHost resolveHost(String host) {
    if (IPAddressUtil.isIPv4LiteralAddress(host) || host.contains("*")) {
      return null;
    }

    // computeIfAbsent gives every application the same entry for a host, and that entry is
    // resolved again on each add.
    ResolvedHost resolvedHost = allResolvedAddresses.computeIfAbsent(host, ResolvedHost::new);
    resolvedHost.refreshResolve();
    return resolvedHost;
  }

  @Override
  public String[] getIPsForHost(String host) {
    // Reads the global cache, so it answers for any host ever added by any application, and
    // returns null for one never cached.
    ResolvedHost resolvedHost = allResolvedAddresses.get(host);
    if (resolvedHost != null) {
      return resolvedHost.inetAddresses
              .stream()
              .map(InetAddress::getHostAddress)
              .toArray(String[]::new);
    }
    return null;
  }

  @Override
  public Map<String, String[]> getHostsForApp(String applicationId) {
    // Does not load the application: returns null if its map was never created, else a copy of
    // each host's current addresses as strings.
    Map<String, ResolvedHost> appCache = allowedHostsForApp.get(applicationId);
    if (appCache == null) {
      return null;
    }

    Map<String, String[]> hostsForApp = new HashMap<>();
    appCache.forEach((s, resolvedHost) -> hostsForApp.put(s, resolvedHost.inetAddresses
            .stream()
            .map(InetAddress::getHostAddress)
            .toArray(String[]::new)));
    return hostsForApp;
  }

  @Override
  public void shutdownRefreshTimer() {
    // shutdown lets a running task finish but runs nothing new, so later submissions, including
    // first-time host loads, are rejected.
    refreshTimer.shutdown();
  }

  /**
   * One host name with its last resolved address set and the two timestamps the timer tasks test.
   */
  public static class ResolvedHost {
    private final String host;
    // Replaced whole on each resolve, so readers never see it change and old addresses go.
    private volatile Set<InetAddress> inetAddresses = new HashSet<>();
    private long lastResolveTime = 0;
    private long lastAccessTime = 0;

    public ResolvedHost(String host) {
      this.host = host;
      // Creation counts as an access, so a new entry gets a full idle period before it can be
      // evicted.
      lastAccessTime = System.currentTimeMillis();
    }

    public void refreshResolve() {
      InetAddress[] hostAddresses = null;
      try {
        hostAddresses = InetAddress.getAllByName(host);
      } catch (UnknownHostException e) {
        Logger.error("Can't resolve host:\"" + host + "\"", e);
        // After a failed lookup the old addresses and lastResolveTime stay, so the re-resolve task
        // tries again on its next run.
        return;
      }
      inetAddresses = new HashSet<>(Arrays.asList(hostAddresses));
      lastResolveTime = System.currentTimeMillis();
    }

    public boolean implies(InetAddress inetAddress) {
      // Every check marks the entry accessed, whether it matches or not.
      lastAccessTime = System.currentTimeMillis();
      return inetAddresses.contains(inetAddress);
    }
  }
}

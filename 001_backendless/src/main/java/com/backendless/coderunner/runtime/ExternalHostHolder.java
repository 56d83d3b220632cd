/*
 * Keeps, per application, the external hosts its code may connect to, and answers socket
 * permission checks against them. Host names come from Config and from the server's externalhosts
 * endpoint, loaded lazily on the first use of an application id. Each name is resolved through a
 * shared cache, so several applications reuse one ResolvedHost. A daemon thread re-resolves stale
 * entries and evicts entries that have long gone unaccessed and that no application lists. The
 * monitoring commands read the cache through getHostsForApp and getIPsForHost.
 */
package com.backendless.coderunner.runtime;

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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import sun.net.util.IPAddressUtil;

public class ExternalHostHolder {

    private static final ExternalHostHolder ourInstance = new ExternalHostHolder();
    /**
     * Maps application id to host name to resolved host; the values are the same objects held in
     * allResolvedAddresses.
     */
    private final Map<String, Map<String, ResolvedHost>> allowedHostsForApp = new ConcurrentHashMap<>();
    /**
     * Maps host name to resolved host and is shared across applications. Entries are created only
     * by resolveHost and removed only by the eviction task.
     */
    private final Map<String, ResolvedHost> allResolvedAddresses = new ConcurrentHashMap<>();
    /**
     * Field initializers run before the constructor body, so this executor already exists when the
     * constructor schedules on it.
     */
    public final ScheduledExecutorService refreshTimer = Executors.newSingleThreadScheduledExecutor((run) -> {
        Thread t = new Thread(run, "RefreshHostIP_Timer");
        t.setDaemon(true);
        return t;
    });

    public static ExternalHostHolder getInstance() {
        return ourInstance;
    }

    private ExternalHostHolder() {
        // drops resolved hosts that have not been accessed for a long time and that no application allows any more
        refreshTimer.scheduleWithFixedDelay(()->{
            final Iterator<Map.Entry<String, ResolvedHost>> iter = allResolvedAddresses.entrySet().iterator();
            long currentTime = System.currentTimeMillis();
            while (iter.hasNext()) {
                ResolvedHost resolvedHost = iter.next().getValue();
                // With a refresh time of 60 s, an entry is dropped once unaccessed for 60*15*1000
                // = 900,000 ms. This check runs every 300 s after a 120 s start delay.
                if (resolvedHost.lastAccessTime + Config.getExternalHostsRefreshTime() * 15 * 1000 < currentTime
                        && allowedHostsForApp.values().stream().noneMatch(hosts -> hosts.containsValue(resolvedHost))) {
                    iter.remove();
                }
            }
        }, 120, Config.getExternalHostsRefreshTime() * 5, TimeUnit.SECONDS);

        // re-resolves hosts whose last resolution is outdated
        refreshTimer.scheduleWithFixedDelay(()-> {
            final Iterator<Map.Entry<String, ResolvedHost>> iter = allResolvedAddresses.entrySet().iterator();
            long currentTime = System.currentTimeMillis();
            while (iter.hasNext()) {
                ResolvedHost resolvedHost = iter.next().getValue();
                // With a refresh time of 60 s, a host last resolved more than 60,000 ms ago is
                // resolved again; this pass runs every 60 s after a 60 s delay.
                if (resolvedHost.lastResolveTime + Config.getExternalHostsRefreshTime() * 1000 < currentTime) {
                    resolvedHost.refreshResolve();
                }
            }
        }, 60, Config.getExternalHostsRefreshTime(), TimeUnit.SECONDS);
    }

    public void removeAppHosts(String appId) {
        // Only the application's mapping is dropped. Its ResolvedHost entries stay in the shared
        // cache until the eviction task removes them.
        allowedHostsForApp.remove(appId);
    }

    public Map<String, ResolvedHost> getOrCreateAllowedHostsForApp(String applicationId) {
        // A null id gets an empty map that is never stored, so anything added to it is lost.
        if (applicationId == null) {
            return new HashMap<String, ResolvedHost>();
        }
        Map<String, ResolvedHost> hostsForApp = allowedHostsForApp.get(applicationId);
        if (hostsForApp == null) {
            // Published only once filled; of two first callers, the first to publish wins.
            hostsForApp = new ConcurrentHashMap<>();
            // These calls do DNS lookups and a server request, so the first call for an
            // application id can be slow. A host listed by both sources maps to the same shared
            // ResolvedHost.
            setUrls(hostsForApp, Config.getAllowedHosts());
            setUrls(hostsForApp, requestHostsFromServer(applicationId));
            Map<String, ResolvedHost> existing = allowedHostsForApp.putIfAbsent(applicationId, hostsForApp);
            if (existing != null) {
                return existing;
            }
        }
        return hostsForApp;
    }

    public List<String> requestHostsFromServer(String appId) {
        List<String> hosts;
        // For id X this is a GET on the server URL plus /X/servercode/externalhosts, read as a
        // JSON list of host strings.
        String path = String.format("/%s/servercode/externalhosts", appId);
        WebTarget target = CodeRunnerUtil.restClient.target(Config.getServerUrl()).path(path);
        Response response = target.request(MediaType.APPLICATION_JSON_TYPE).header("Content-Type", HeaderConstants.ContentType.applicationJson).get();
        // Any status other than 200 yields an empty list, so the application then has only the
        // configured hosts.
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

    public void addUrl(String applicationId, String url){
        addUrl(getOrCreateAllowedHostsForApp(applicationId), url);
    }

    public void addUrl(Map<String, ResolvedHost> hostsForApp, String url){
        // The port is stripped, so "db.local:5432" and "db.local" share one key.
        String host = getHost(url);
        ResolvedHost resolvedHost = resolveHost(host);
        // IPv4 literals and wildcard patterns resolve to null and are not added. An existing entry
        // for the same host is kept.
        if (resolvedHost != null) {
            hostsForApp.putIfAbsent(host, resolvedHost);
        }
    }

    public void deleteUrls(String applicationId, List<String> urlsToDelete) {
        deleteUrls(getOrCreateAllowedHostsForApp(applicationId), urlsToDelete);
    }

    /**
     * Removal is by host name only, so deleting "db.local:5432" also removes an entry added as
     * "db.local".
     */
    public void deleteUrls(Map<String, ResolvedHost> hostsForApp, List<String> urlsToDelete) {
        urlsToDelete.stream().forEach(url-> {
            String host = getHost(url);
            hostsForApp.remove(host);
        });
    }

    public boolean implies(String applicationId, SocketPermission permission) {
        String checkedHost = getHost(permission.getName());
        Map<String, ResolvedHost> allowedHosts = getOrCreateAllowedHostsForApp(applicationId);
        // The lookup above runs first, so even these always-granted actions trigger the lazy load
        // for a new application id. Name resolution is granted outright, as is any action list
        // containing listen.
        if (permission.getActions().equals("resolve")) return true;
        if (permission.getActions().contains("listen")) return true;
        // Names, and literals not in IPv4 form, must match a host key exactly. No wildcard
        // matching is done, and lastAccessTime is not touched.
        if (!IPAddressUtil.isIPv4LiteralAddress(checkedHost)) {
            return allowedHosts.containsKey(checkedHost);
        }
        for (Map.Entry<String, ResolvedHost> resolvedIp : allowedHosts.entrySet()) {
            try {
                // getByName parses an IPv4 literal without a DNS query. Access is granted if any
                // allowed host resolved to that address, and each host checked has its access time
                // updated.
                if (!resolvedIp.getValue().implies(InetAddress.getByName(checkedHost))) {
                    continue;
                }
                return true;
            } catch (UnknownHostException e) {
                Logger.error("Can't check permission for:\"" + checkedHost + "\"", e);
            }
        }
        return false;
    }

    public String getHost(String rawHostPort) {
        int portIndex = rawHostPort.indexOf(':');
        if(portIndex >= 0) {
            return rawHostPort.substring(0, portIndex);
        }
        return rawHostPort;
    }

    private ResolvedHost resolveHost(String host) {
        if (IPAddressUtil.isIPv4LiteralAddress(host) || host.contains("*")) {
            return null;
        }
        // computeIfAbsent gives all applications one object per host name. That object is resolved
        // again on every add, even when it already existed.
        ResolvedHost resolvedHost = allResolvedAddresses.computeIfAbsent(host, ResolvedHost::new);
        resolvedHost.refreshResolve();
        return resolvedHost;
    }

    public String[] getIPsForHost(String host) {
        ResolvedHost resolvedHost = allResolvedAddresses.get(host);
        if (resolvedHost != null) {
            // The volatile set is read once, so the result comes from a single resolution.
            return resolvedHost.inetAddresses.stream().map(InetAddress::getHostAddress).toArray(String[]::new);
        }
        return null;
    }

    public Map<String, String[]> getHostsForApp(String applicationId) {
        final Map<String, ResolvedHost> appCache = allowedHostsForApp.get(applicationId);
        if (appCache == null) {
            return null;
        }
        Map<String, String[]> hostsForApp = new HashMap<>();
        appCache.forEach((s, resolvedHost) -> hostsForApp.put(s, resolvedHost.inetAddresses.stream().map(InetAddress::getHostAddress).toArray(String[]::new)));
        return hostsForApp;
    }

    /**
     * Holds the addresses of one host name plus the timestamps the timer tasks use for refresh and
     * eviction. The same instance may sit in several applications' maps.
     */
    private static class ResolvedHost {
        private final String host;
        // Replaced whole on each resolve, so readers never see it change and old addresses go.
        private volatile Set<InetAddress> inetAddresses = new HashSet<>();
        /**
         * This stays 0 until the first successful resolve, so an unresolved host is retried on the
         * next refresh pass.
         */
        private long lastResolveTime = 0L;
        /**
         * Set at creation so a new entry is not evicted straight away.
         */
        private long lastAccessTime = 0L;

        public ResolvedHost(String host) {
            this.host = host;
            lastAccessTime = System.currentTimeMillis();
        }

        public void refreshResolve() {
            InetAddress[] hostAddresses;
            try {
                hostAddresses = InetAddress.getAllByName(host);
            } catch (UnknownHostException e) {
                Logger.error("Can't resolve host:\"" + host + "\"", e);
                // On failure the previous addresses and timestamp are kept, so checks go on using
                // the last good result.
                return;
            }
            inetAddresses = new HashSet<>(Arrays.asList(hostAddresses));
            lastResolveTime = System.currentTimeMillis();
        }

        public boolean implies(InetAddress inetAddress) {
            // Only permission checks on IPv4 literals reach this method, so only those checks keep
            // an entry from eviction.
            lastAccessTime = System.currentTimeMillis();
            return inetAddresses.contains(inetAddress);
        }
    }
}

/*
 * Keeps, per application, a map of allowed external host names to their resolved IP addresses, and
 * decides whether a SocketPermission falls inside it. Each name is resolved into one ResolvedHost
 * held in a shared cache, so apps that allow the same host share one object. Per-app maps are
 * built lazily from the config hosts plus a server request. One daemon thread runs two scheduled
 * tasks over the shared cache: one re-resolves stale addresses, and the other drops entries that
 * have been idle too long and that no app map still holds.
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import sun.net.util.IPAddressUtil;

public class ExternalHostHolder
{
  /**
   * Created eagerly, so both timers start when the class is first loaded.
   */
  private final static ExternalHostHolder ourInstance = new ExternalHostHolder();

  public static ExternalHostHolder getInstance()
  {
    return ourInstance;
  }

  /**
   * Maps an application id to that app's allowed hosts, keyed by host name with any port cut off.
   */
  private final Map<String, Map<String, ResolvedHost>> allowedHostsForApp = new ConcurrentHashMap<>();
  /**
   * Maps a host name to its ResolvedHost, shared by every app map, so one resolve and one timer
   * refresh serve all apps allowing that host.
   */
  private final Map<String, ResolvedHost> allResolvedAddresses = new ConcurrentHashMap<>();
  /**
   * A single thread, so the two tasks never overlap; a daemon, so it does not keep the JVM alive.
   */
  public final ScheduledExecutorService refreshTimer = Executors.newSingleThreadScheduledExecutor( runnable -> {
    Thread t = new Thread( runnable, "RefreshHostIP_Timer" );
    t.setDaemon( true );
    return t;
  } );

  private ExternalHostHolder()
  {
    // drops resolved hosts that have not been accessed for a long time
    refreshTimer.scheduleWithFixedDelay( () -> {
      // ConcurrentHashMap iterators are weakly consistent, so iter.remove is allowed here while
      // other threads keep adding hosts.
      Iterator<Map.Entry<String, ResolvedHost>> iter = allResolvedAddresses.entrySet().iterator();
      long currentTime = System.currentTimeMillis();
      while( iter.hasNext() )
      {
        // Evicts hosts unused for 15 refresh periods that no application allows any more, checking
        // every 5 periods after a 2-minute start. With a 60 s refresh time that is 15 minutes idle,
        // checked every 5 minutes. A host still in a per-app map stays and is re-resolved.
        ResolvedHost rsvHost = iter.next().getValue();
        if( rsvHost.lastAccessTime + ( Config.getExternalHostsRefreshTime() * 15 * 1000 ) < currentTime
                && allowedHostsForApp.values().stream().noneMatch( hosts -> hosts.containsValue( rsvHost ) ) )
        {
          iter.remove();
        }
      }
    }, 2 * 60L, Config.getExternalHostsRefreshTime() * 5, TimeUnit.SECONDS );

    // re-resolves hosts whose addresses are older than the refresh time
    refreshTimer.scheduleWithFixedDelay( () -> {
      Iterator<Map.Entry<String, ResolvedHost>> iter = allResolvedAddresses.entrySet().iterator();
      long currentTime = System.currentTimeMillis();
      while( iter.hasNext() )
      {
        ResolvedHost rsvHost = iter.next().getValue();
        // Re-resolving replaces the address set, so addresses the host no longer has go.
        if( rsvHost.lastResolveTime + ( Config.getExternalHostsRefreshTime() * 1000 ) < currentTime )
        {
          // A failed lookup leaves the old addresses and the old lastResolveTime in place, so the
          // host is tried again on the next run.
          rsvHost.refreshResolve();
        }
      }
    }, 60L, Config.getExternalHostsRefreshTime(), TimeUnit.SECONDS );
  }

  public void removeAppHosts( String appId )
  {
    // Only the app's map goes; its ResolvedHost objects stay in the shared cache until the
    // eviction task finds them idle.
    allowedHostsForApp.remove( appId );
  }

  /**
   * A null id gets a fresh empty map that is never stored. A new map is stored once it is filled;
   * of two first callers, the first to store wins, and a failed server request stores nothing.
   * Config hosts go in first; on a duplicate, putIfAbsent keeps the first entry.
   */
  public Map<String, ResolvedHost> getOrCreateAllowedHostsForApp( String applicationId )
  {
    if( applicationId == null )
      return new HashMap<>();

    Map<String, ResolvedHost> hostsForApp = allowedHostsForApp.get( applicationId );
    if( hostsForApp == null )
    {
      hostsForApp = new ConcurrentHashMap<>();

      setUrls( hostsForApp, Config.getAllowedHosts() );
      // Each host is resolved by DNS and the server is called before putIfAbsent, so concurrent
      // first callers may each do this work.
      setUrls( hostsForApp, requestHostsFromServer( applicationId ) );

      Map<String, ResolvedHost> existing = allowedHostsForApp.putIfAbsent( applicationId, hostsForApp );
      if( existing != null )
        return existing;
    }

    return hostsForApp;
  }

  /**
   * Any status other than 200 closes the response and yields an empty list; a 200 body is read as
   * a JSON list of host strings.
   */
  public List<String> requestHostsFromServer( String applicationId )
  {
    WebTarget target = CodeRunnerUtil.restClient.target( Config.getServerUrl() ).path( "/servercode/externalhosts" );

    Response response = target.
            request( MediaType.APPLICATION_JSON_TYPE ).
            header( javax.ws.rs.core.HttpHeaders.CONTENT_TYPE, HeaderConstants.ContentType.applicationJson ).
            header( "application-id", applicationId ).
            get();

    List<String> hosts;
    if( response.getStatus() != 200 )
    {
      response.close();
      hosts = Collections.emptyList();
    }
    else
      hosts = response.readEntity( List.class );

    return hosts;
  }

  private void setUrls( Map<String, ResolvedHost> hostsForApp, Collection<String> urls )
  {
    urls.stream().forEach( host -> addUrl( hostsForApp, host ) );
  }

  /**
   * Builds the app's map first if needed, so the first addUrl for an app also loads its config and
   * server hosts.
   */
  public void addUrl( String applicationId, String url )
  {
    addUrl( getOrCreateAllowedHostsForApp( applicationId ), url );
  }

  /**
   * The port is cut off, and IPv4 literals and wildcard patterns are skipped because resolveHost
   * returns null for them; a host already listed keeps its entry.
   */
  public void addUrl( Map<String, ResolvedHost> hostsForApp, String url )
  {
    String host = getHost( url );
    ResolvedHost resolvedHost = resolveHost( host );
    if( resolvedHost != null )
      hostsForApp.putIfAbsent( host, resolvedHost );
  }

  public void deleteUrls( String applicationId, List<String> urlsToDelete )
  {
    deleteUrls( getOrCreateAllowedHostsForApp( applicationId ), urlsToDelete );
  }

  /**
   * Removes by host name only, so deleting h:80 drops h for every port; the shared ResolvedHost
   * stays cached.
   */
  public void deleteUrls( Map<String, ResolvedHost> hostsForApp, List<String> urlsToDelete )
  {
    urlsToDelete.stream().forEach( url -> {
      String host = getHost( url );
      hostsForApp.remove( host );
    } );
  }

  /**
   * The app's map is built before any check, so even a resolve check can trigger the server
   * request. A name passes only if it is a key in the map, while an IPv4 literal passes if any
   * allowed host currently resolves to it.
   */
  public boolean implies( String applicationId, SocketPermission permission )
  {
    String checkedHost = getHost( permission.getName() );
    final Map<String, ResolvedHost> allowedHosts = getOrCreateAllowedHostsForApp( applicationId );

    // getActions returns the canonical list, and connect also implies resolve, so a connect check
    // reads connect,resolve and falls through; only a pure resolve check returns here.
    if( permission.getActions().equals( "resolve" ) )
      return true;

    if( !IPAddressUtil.isIPv4LiteralAddress( checkedHost ) )
      return allowedHosts.containsKey( checkedHost );

    for( Map.Entry<String, ResolvedHost> resolvedIp : allowedHosts.entrySet() )
    {
      try
      {
        // An IPv4 literal is parsed without a lookup. Each call to ResolvedHost.implies stamps
        // that host's access time, the only place the time moves after creation.
        if( resolvedIp.getValue().implies( InetAddress.getByName( checkedHost ) ) )
        {
          return true;
        }
      }
      catch( UnknownHostException e )
      {
        Logger.error( "Can't check permission for:\"" + checkedHost + "\"", e );
      }
    }

    return false;
  }

  public String getHost( String rawHostPort )
  {
    // Cuts at the first colon: h:8080 gives h, and a string with no colon comes back unchanged.
    int portIndex = rawHostPort.indexOf( ':' );
    return portIndex >= 0 ? rawHostPort.substring( 0, portIndex ) : rawHostPort;
  }

  private ResolvedHost resolveHost( String host )
  {
    if( IPAddressUtil.isIPv4LiteralAddress( host ) || host.contains( "*" ) )
      return null;

    // computeIfAbsent gives one object per name, and the resolve then runs even if the name was
    // already cached, refreshing it for every app that shares it.
    ResolvedHost resolvedIps = allResolvedAddresses.computeIfAbsent( host, ResolvedHost::new );

    resolvedIps.refreshResolve();
    return resolvedIps;
  }

  /**
   * Looks in the shared cache, not in an app map, so it returns null for a host never added or
   * already evicted.
   */
  public String[] getIPsForHost( String host )
  {
    ResolvedHost resolvedHost = allResolvedAddresses.get( host );
    if( resolvedHost != null )
    {
      return resolvedHost.inetAddresses.stream().map( InetAddress::getHostAddress ).toArray( String[]::new );
    }
    return null;
  }

  /**
   * Returns null if the app's map was never built; it does not call getOrCreate, so no server
   * request is made here.
   */
  public Map<String, String[]> getHostsForApp( String applicationId )
  {
    Map<String, ResolvedHost> appCache = allowedHostsForApp.get( applicationId );
    if( appCache == null )
      return null;
    Map<String, String[]> hostsForApp = new HashMap<>();
    appCache.forEach( ( s, resolvedHost ) -> {
      String[] ss = hostsForApp.put( s, resolvedHost.inetAddresses.stream().map( InetAddress::getHostAddress ).toArray( String[]::new ) );
    } );
    return hostsForApp;
  }

  private static class ResolvedHost
  {
    private final String host;
    // Replaced whole on each resolve, so readers never see it change.
    private volatile Set<InetAddress> inetAddresses = new HashSet<>();
    /**
     * Stays zero until the first successful resolve, so the refresh task treats a host that was
     * never resolved as stale.
     */
    private long lastResolveTime = 0;
    /**
     * Set at construction and on every implies call, match or not; the eviction task compares it
     * with 15 refresh periods.
     */
    private long lastAccessTime = 0;

    public ResolvedHost( String host )
    {
      this.host = host;
      this.lastAccessTime = System.currentTimeMillis();
    }

    public void refreshResolve()
    {
      InetAddress[] hostAddresses;
      try
      {
        // An unknown name throws instead of returning an empty array, so a failure keeps the
        // previous addresses.
        hostAddresses = InetAddress.getAllByName( host );
      }
      catch( UnknownHostException e )
      {
        Logger.error( "Can't resolve host:\"" + host + "\"", e );
        return;
      }
      inetAddresses = new HashSet<>( Arrays.asList( hostAddresses ) );
      lastResolveTime = System.currentTimeMillis();
    }

    public boolean implies( InetAddress inetAddress )
    {
      lastAccessTime = System.currentTimeMillis();
      return inetAddresses.contains( inetAddress );
    }
  }
}

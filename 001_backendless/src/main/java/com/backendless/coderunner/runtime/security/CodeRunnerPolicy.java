package com.backendless.coderunner.runtime.security;

import com.backendless.coderunner.holder.ExternalHostHolderProvider;
import com.backendless.coderunner.runtime.worker.TaskThreadGroup;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.net.SocketPermission;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.stream.Stream;

/**
 * Hands one fixed permission set to every domain and code source. implies() judges threads inside
 * a task thread group by that set, and their outgoing connections also by their application's hosts.
 */
class CodeRunnerPolicy extends Policy
{
  private Permissions permissions;

  public CodeRunnerPolicy( Permissions basePermissions )
  {
    this.permissions = basePermissions;
    initiate();
    // Read-only from here on, so any later add() to this set throws.
    permissions.setReadOnly();
    // Made here, on the starting thread, so that the holder's own thread belongs to no task.
    ExternalHostHolderProvider.get();
  }

  private void initiate()
  {
    String javaExtDirs = System.getProperty( "java.ext.dirs", System.getProperty( "java.home" ) );
    // Each directory gets read access to itself and, through the trailing "-", to everything
    // beneath it recursively.
    for( String path: javaExtDirs.split( File.pathSeparator ) )
    {
      permissions.add( new FilePermission( path, "read" ) );
      permissions.add( new FilePermission( path + File.separator + "-", "read" ) );
    }

    String javaEndorsedDirs = System.getProperty( "java.endorsed.dirs", System.getProperty( "java.home" ) );
    for( String path: javaEndorsedDirs.split( File.pathSeparator ) )
    {
      permissions.add( new FilePermission( path, "read" ) );
      permissions.add( new FilePermission( path + File.separator + "-", "read" ) );
    }

    String jreHome = System.getenv( "JRE_HOME" );
    if( jreHome != null )
    {
      permissions.add( new FilePermission( jreHome, "read" ) );
      permissions.add( new FilePermission( jreHome + File.separator + "-", "read" ) );
    }


    String javaNativeLibraries = System.getProperty( "sun.boot.library.path" );
    // Every file under the boot library path gets a loadLibrary grant under its full path. If the
    // walk fails, the JVM exits with code 1.
    try( Stream<Path> libs = Files.walk( Paths.get( javaNativeLibraries ) ) )
    {
      libs.forEach( libPath -> permissions.add( new RuntimePermission( "loadLibrary." + libPath ) ) );
    }
    catch( IOException e )
    {
      e.printStackTrace();
      System.exit( 1 );
    }
  }

  @Override
  public PermissionCollection getPermissions( ProtectionDomain domain )
  {
    return permissions;
  }

  @Override
  public PermissionCollection getPermissions( CodeSource codesource )
  {
    return permissions;
  }

  @Override
  public boolean implies( ProtectionDomain domain, Permission permission )
  {
    ThreadGroup taskThreadGroup = CodeRunnerSecurityManager.findTaskThreadGroup( Thread.currentThread().getThreadGroup() );
    // Task threads are judged against this set, and an outgoing connection of a task also against
    // the hosts its application may reach. All other threads fall back to the default Policy behaviour.
    if( taskThreadGroup != null )
      return permissions.implies( permission ) || permission instanceof SocketPermission && taskThreadGroup instanceof TaskThreadGroup
                                                  && ExternalHostHolderProvider.get().implies( ( (TaskThreadGroup) taskThreadGroup ).getApplicationId(), (SocketPermission) permission );
    else
      return super.implies( domain, permission );
  }

}

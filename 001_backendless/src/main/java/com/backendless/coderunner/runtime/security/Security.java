/*
 * In online deployment mode only, loads security.policy from the working directory and takes the
 * permissions it grants to this class's own code location. It installs them as a CodeRunnerPolicy
 * together with a CodeRunnerSecurityManager. A missing file or an unusable URL exits the process.
 */
package com.backendless.coderunner.runtime.security;

import com.backendless.mode.DeploymentMode;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.Policy;

import org.slf4j.LoggerFactory;

import sun.security.provider.PolicyFile;

public final class Security
{
  private final static String resourceString = "security.policy";

  public static void setupSecurity( DeploymentMode mode )
  {
    // this policy is used only in the online deployment mode
    if( mode != DeploymentMode.ONLINE )
      return;

    Path securityPolicy = Paths.get( resourceString );
    if( !Files.exists( securityPolicy ) )
    {
      LoggerFactory.getLogger( Security.class ).error( "Cant't find \"" + securityPolicy.toAbsolutePath() + "\" file." );
      System.exit( 1 );
    }

    URL urlFile = null;
    try
    {
      urlFile = securityPolicy.toUri().toURL();
    }
    catch( MalformedURLException e )
    {
      LoggerFactory.getLogger( Security.class ).error( "Cant't create URL path to \"" + securityPolicy.toAbsolutePath() + "\" file." );
      System.exit( 1 );
    }

    PolicyFile policyFile = new PolicyFile( urlFile );
    // The cast relies on PolicyFile returning a Permissions instance; this set becomes the fixed
    // base that the policy hands to every domain.
    Permissions policyFilePermissions = (Permissions) policyFile.getPermissions( new CodeSource( Security.class.getProtectionDomain().getCodeSource().getLocation(), (CodeSigner[]) null ) );

    // The policy is installed before the security manager, so every check made once the manager is
    // active already sees the CodeRunner policy.
    Policy.setPolicy( new CodeRunnerPolicy( policyFilePermissions ) );
    System.setSecurityManager( new CodeRunnerSecurityManager() );
  }
}

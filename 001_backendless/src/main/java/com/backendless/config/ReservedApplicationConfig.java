/*
 * Singleton holding the reserved-applications count, which defaults to 5 and is overwritten by the
 * config value when class loading succeeds.
 */
package com.backendless.config;

import com.backendless.exceptions.config.InitializationConfigException;
import com.backendless.util.logger.Logger;

public class ReservedApplicationConfig extends BackendlessConfig {
  private static final String reservedApplicationsPath = "./reservedApplications/applications";

  // fields
  private int applications = 5;

  // singleton
  public static final ReservedApplicationConfig instance = new ReservedApplicationConfig();

  public static ReservedApplicationConfig getInstance() {
    return instance;
  }

  //constructor
  public ReservedApplicationConfig() {
    // Any failure leaves the default 5. A missing or non-numeric value makes parseInt throw
    // NumberFormatException, which the Throwable branch prints.
    try {
      parseConfig();
    } catch( InitializationConfigException e ) {
      Logger.error( "Can not initialize ReservedApplication config, will be used default values!", e );
    } catch( Throwable t ) {
      t.printStackTrace();
    }
  }

  // getters & setters
  public int getApplications() {
    return applications;
  }

  public void setApplications( int applications ) {
    this.applications = applications;
  }

  @Override
  protected void parseConfig() throws InitializationConfigException {
    // The value must be a plain decimal integer such as "8". Surrounding spaces make parseInt
    // fail.
    applications = Integer.parseInt( getConfigValue( reservedApplicationsPath ) );
  }
}

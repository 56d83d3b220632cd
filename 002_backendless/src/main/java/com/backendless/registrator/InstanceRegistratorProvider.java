/*
 * Selects a registrator: ENTERPRISE mode gets the limited singleton, and every other mode gets the
 * unlimited one.
 */
package com.backendless.registrator;

import com.backendless.mode.DeploymentMode;

public class InstanceRegistratorProvider
{
    public static InstanceRegistrator forMode( DeploymentMode mode )
    {
        if( mode == DeploymentMode.ENTERPRISE )
            return LimitedInstanceRegistrator.getInstance();

        return UnlimitedInstanceRegistrator.getInstance();
    }
}

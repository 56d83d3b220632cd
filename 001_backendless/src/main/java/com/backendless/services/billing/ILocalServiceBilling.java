/*
 * Declares two int lookups keyed by service name, one for a timeout and one for a code size.
 */
package com.backendless.services.billing;

public interface ILocalServiceBilling {

  int getTimeout(String serviceName);

  int getCodeSize(String serviceName);
}

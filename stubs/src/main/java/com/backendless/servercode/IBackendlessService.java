/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless.servercode;

/**
 * Marks a class as a hosted service.
 */
public interface IBackendlessService {
}

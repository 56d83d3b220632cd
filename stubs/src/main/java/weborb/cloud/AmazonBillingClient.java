/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.cloud;

/**
 * Named only as a class allowed to manage threads under the sandbox.
 */
public class AmazonBillingClient {
}

/*
 * Action arguments carrying a single service version id. It can be built empty and filled through
 * the setter, or built with the id directly. toString prints the id for logging.
 */
package com.backendless.coderunner.commons.actionargs;

public class RemoveExecutorsFromCacheArgs implements IActionArgs {

    private String serviceVersionId;

    public RemoveExecutorsFromCacheArgs() {
    }

    public RemoveExecutorsFromCacheArgs(String serviceVersionId) {
        this.serviceVersionId = serviceVersionId;
    }

    public String getServiceVersionId() {
        return serviceVersionId;
    }

    public void setServiceVersionId(String serviceVersionId) {
        this.serviceVersionId = serviceVersionId;
    }

    @Override
    public String toString() {
        return "RemoveExecutorsFromCacheArgs{" +
                "serviceVersionId='" + serviceVersionId + '\'' +
                '}';
    }
}

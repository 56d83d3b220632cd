package com.backendless.coderunner.runtime.worker;

/**
 * The group of one task's threads under the secure group: whose code runs there.
 */
public class TaskThreadGroup extends ThreadGroup {

    private final String applicationId;

    TaskThreadGroup(ThreadGroup parent, String name, String applicationId) {
        super(parent, name);
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}

/*
 * Reports DEPLOYED when built with connected set to true and INIT when false; the no-argument
 * constructor leaves the status null.
 */
package com.backendless.coderunner.commons.protocol;

public class CodeRunnerStatus {

    private CodeRunnerStatus.Status status;

    public CodeRunnerStatus() {
    }

    public CodeRunnerStatus(boolean connected) {
        status = connected ? Status.DEPLOYED : Status.INIT;
    }

    public CodeRunnerStatus.Status getStatus() {
        return status;
    }

    private enum Status {
        INIT,
        DEPLOYED
    }
}

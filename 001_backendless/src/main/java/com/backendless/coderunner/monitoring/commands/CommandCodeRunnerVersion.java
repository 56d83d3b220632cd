/*
 * Monitoring command "version" that returns four lines: build date, product version, build id and
 * VCS revision. The date is a fixed literal; the other three are read from ServerVersion on each
 * call.
 */
package com.backendless.coderunner.monitoring.commands;

import com.backendless.ServerVersion;
import com.backendless.monitoring.commands.AbstractCommand;

public class CommandCodeRunnerVersion extends AbstractCommand {
    private static final String COMMAND = "version";

    @Override
    public String handleCommand(String[] args) {
        return String.format("Build date: %s\nVersion: %s\nBuild id: %s\nVCS revision: %s",
                "2019-09-26T07:09:53Z", ServerVersion.product.getStringVersion(),
                ServerVersion.buildId.getStringVersion(), ServerVersion.vcsRevision.getStringVersion());
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getDescription() {
        return "Return the code runner version";
    }
}

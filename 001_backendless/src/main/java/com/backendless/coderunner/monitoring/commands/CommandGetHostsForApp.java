/*
 * Monitoring command that prints, for one application id, each host in its cached allow list with
 * the IP addresses last resolved for it. The output has one "host : [addresses]" line per host,
 * followed by a blank line.
 */
package com.backendless.coderunner.monitoring.commands;

import com.backendless.coderunner.holder.ExternalHostHolderProvider;
import com.backendless.monitoring.commands.AbstractCommand;

import java.util.Arrays;
import java.util.Map;

public class CommandGetHostsForApp extends AbstractCommand {
    private static final String COMMAND = "get_hosts_for_app";

    @Override
    public String handleCommand(String[] args) {
        // Exactly one argument after the command word is expected, and args[1] is taken as the
        // application id.
        if (args.length != 2) {
            return "Please, specify application id.\n\n";
        }
        Map<String, String[]> hosts = ExternalHostHolderProvider.get().getHostsForApp(args[1]);
        // A null result means the application's list was never loaded. An empty list instead
        // prints just the blank line.
        if (hosts == null) {
            return "none\n\n";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> entry : hosts.entrySet()) {
            sb.append(entry.getKey()).append(" : ").append(Arrays.toString(entry.getValue())).append('\n');
        }
        sb.append('\n');
        return sb.toString();
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getDescription() {
        return "Return the list of allowed host with their ip addresses (which are now in coderunner cache) for the specified applicationId.";
    }
}

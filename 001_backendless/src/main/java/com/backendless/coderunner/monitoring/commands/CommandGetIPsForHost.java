/*
 * Monitoring command that prints the cached IP addresses of one host as an array string ending in
 * a blank line. It prints "none" when the host is not in the resolution cache.
 */
package com.backendless.coderunner.monitoring.commands;

import com.backendless.coderunner.holder.ExternalHostHolderProvider;
import com.backendless.monitoring.commands.AbstractCommand;

import java.util.Arrays;

public class CommandGetIPsForHost extends AbstractCommand {
    private static final String COMMAND = "get_ips_for_host";

    @Override
    public String handleCommand(String[] args) {
        if (args.length != 2) {
            return "Please, specify host name.\n\n";
        }
        // Only the cache is consulted, so no DNS lookup happens here.
        String[] ips = ExternalHostHolderProvider.get().getIPsForHost(args[1]);
        if (ips == null) {
            return "none\n\n";
        }
        return Arrays.toString(ips) + "\n\n";
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getDescription() {
        return "Return the list of ip addresses (which are now in coderunner cache) for the specified host.";
    }
}

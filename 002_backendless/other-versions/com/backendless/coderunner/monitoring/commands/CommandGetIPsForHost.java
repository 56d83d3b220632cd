/*
 * Monitoring command that prints the IP addresses cached for one host name as a bracketed list, or
 * "none" when the holder has no entry for it.
 */
package com.backendless.coderunner.monitoring.commands;

import com.backendless.coderunner.holder.ExternalHostHolder;
import com.backendless.monitoring.commands.AbstractCommand;

import java.util.Arrays;

public class CommandGetIPsForHost extends AbstractCommand {

    public static final String COMMAND = "get_ips_for_host";

    @Override
    public String handleCommand(String[] command) {

        // Only command[1] is read as the host name; an array of any other length gets the usage
        // hint.
        if (command.length != 2) {
            return "Please, specify host name.\n\n";
        }

        String[] ips = ExternalHostHolder.getInstance().getIPsForHost(command[1]);
        if (ips == null) {
            return "none\n\n";
        }

        return Arrays.toString(ExternalHostHolder.getInstance().getIPsForHost(command[1])) + "\n\n";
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

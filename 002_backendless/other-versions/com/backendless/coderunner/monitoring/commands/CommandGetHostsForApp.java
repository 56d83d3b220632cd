/*
 * Monitoring command that prints each host cached for one application id with its IP addresses, as
 * one "host : [ip, ...]" line per entry followed by a blank line.
 */
package com.backendless.coderunner.monitoring.commands;

import com.backendless.coderunner.holder.ExternalHostHolder;
import com.backendless.monitoring.commands.AbstractCommand;

import java.util.Arrays;
import java.util.Map;

public class CommandGetHostsForApp extends AbstractCommand {

    public static final String COMMAND = "get_hosts_for_app";

    @Override
    public String handleCommand(String[] command) {

        // The array must hold exactly two elements, and only command[1] is read as the application
        // id; any other length returns the usage hint.
        if (command.length != 2) {
            return "Please, specify application id.\n\n";
        }

        Map<String, String[]> map = ExternalHostHolder.getInstance().getHostsForApp(command[1]);
        // A null map from the holder means nothing is cached for the application, which is
        // reported as "none".
        if (map == null) {
            return "none\n\n";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String[]> item : map.entrySet()) {
            stringBuilder.append(item.getKey()).append(" : ").append(Arrays.toString(item.getValue())).append('\n');
        }
        stringBuilder.append('\n');
        return stringBuilder.toString();
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getDescription() {
        return "Return the list of allowed host with their ip addresses " +
                        "(which are now in coderunner cache) for the specified applicationId.";
    }
}

/*
 * Binds each console Command to a handler that takes the raw command line. build, deploy and
 * publish go to the shared debugger, and help, status and exit are handled here. The console loop
 * parses the first token into a Command and calls executeCommandSafe, which looks up the handler
 * and runs it.
 */
package com.backendless.coderunner.debugger;

import com.backendless.coderunner.commons.exception.CodeRunnerException;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstructionsFetcher {
    private static final Logger log = LoggerFactory.getLogger(InstructionsFetcher.class);

    private final BusinessLogicDebugger debugger;

    private final Map<Command, Executor> execMap;

    public InstructionsFetcher(BusinessLogicDebugger debugger) {
        this.debugger = debugger;

        // An EnumMap keyed by Command, filled once here and never changed afterwards.
        execMap = new EnumMap<>(Command.class);
        execMap.put(Command.BUILD, debugger::build);
        execMap.put(Command.DEPLOY, debugger::deploy);
        execMap.put(Command.PUBLISH, debugger::publish);
        execMap.put(Command.HELP, this::expandedHelp);
        execMap.put(Command.STATUS, this::status);
        execMap.put(Command.EXIT, this::exit);
    }

    public void executeCommandSafe(Command command, String argument) throws CodeRunnerException {
        // Passes the full line, command word included, so handlers such as publish parse their own
        // flags.
        execMap.get(command).run(argument);
    }

    private void status(String argument) {
        log.info("State: {}", debugger.state());
        log.info("EventModel: {}", debugger.status());
    }

    private void expandedHelp(String argument) {
        StringBuilder sb = new StringBuilder();

        sb.append("\n");
        sb.append("Usage:").append("\n")
                .append("  ").append("1. Rebuild your code in IDE").append("\n")
                .append("  ").append("2. Execute build command").append("\n")
                .append("  ").append("3. Execute deploy command").append("\n")
                .append("  ").append("4. Start debug: in the IDE connect to remote application on localhost:5005").append("\n")
                .append("  ").append("After debug finished execute command publish to deploy code in production.").append("\n");

        sb.append("\n");

        sb.append("Backendless debugger supports following commands:").append("\n");

        for (Command command : Command.values()) {
            // %-12s left-aligns the lowercase name in 12 columns, so "build" is followed by 7
            // spaces before its description.
            sb.append(String.format("  %-12s%s", command.name().toLowerCase(), command.getDescription())).append("\n");
        }

        log.info(sb.toString());
    }

    private void exit(String argument) {
        // Ends the JVM at once, whatever state the debugger is in.
        System.exit(0);
    }

    /**
     * A single-method interface, so method references that take one String fit the map.
     */
    public interface Executor {
        void run(String argument);
    }
}

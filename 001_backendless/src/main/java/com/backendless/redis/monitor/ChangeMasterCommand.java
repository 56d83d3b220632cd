/*
 * Text command "rcmaster" that points a Redis group's master at the given host and port.
 */
package com.backendless.redis.monitor;

import com.backendless.redis.IRedisChanged;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeMasterCommand extends AbstractChangeCommand {
    private static final Logger logger = LoggerFactory.getLogger(ChangeMasterCommand.class);

    @Override
    public String getCommand() {
        return "rcmaster";
    }

    @Override
    public String getDescription() {
        return "Redis Change Master. Parameter: 1) <host>:<port> 2) <host>:<port> <group>";
    }

    @Override
    void change(String host, int port, IRedisChanged jm) {
        jm.changeMaster(host, port);
    }

    @Override
    Logger getLogger() {
        return logger;
    }
}

/*
 * Text command "rcslave" that points a Redis group's slave at the given host and port.
 */
package com.backendless.redis.monitor;

import com.backendless.redis.IRedisChanged;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSlaveCommand extends AbstractChangeCommand {
    private static final Logger logger = LoggerFactory.getLogger(ChangeSlaveCommand.class);

    @Override
    public String getCommand() {
        return "rcslave";
    }

    @Override
    public String getDescription() {
        return "Redis Change Slave. Parameter: 1) <host>:<port> 2) <host>:<port> <group>";
    }

    @Override
    void change(String host, int port, IRedisChanged jm) {
        jm.changeSlave(host, port);
    }

    @Override
    Logger getLogger() {
        return logger;
    }
}

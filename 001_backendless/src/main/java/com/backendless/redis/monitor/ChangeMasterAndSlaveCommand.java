/*
 * Repoints both the master and the slave of one group from a single text command of the form
 * "rcmaster_slave master_host:port group slave_host:port". The inherited handleCommand applies the
 * master address through the overridden change, and this class then applies the slave address to
 * the same group. sendCommand builds that line and reports its one reply against both connections.
 */
package com.backendless.redis.monitor;

import com.backendless.redis.IRedisChanged;
import com.backendless.redis.JedisManager;
import com.backendless.redis.config.Config;
import com.backendless.redis.config.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeMasterAndSlaveCommand extends AbstractChangeCommand {
    private static final Logger logger = LoggerFactory.getLogger(ChangeMasterAndSlaveCommand.class);

    private ChangeMasterCommand changeMasterCommand = new ChangeMasterCommand();
    private ChangeSlaveCommand changeSlaveCommand = new ChangeSlaveCommand();

    @Override
    void change(String host, int port, IRedisChanged jm) {
        changeMasterCommand.change(host, port, jm);
    }

    @Override
    Logger getLogger() {
        return logger;
    }

    @Override
    public String handleCommand(String[] args) {
        super.handleCommand(args);

        // Unlike in the base class, args[2] must be present here, because the slave address
        // follows it at args[3].
        String[] in = args[3].split(":");
        String host = in[0];
        String port = in[1];
        String group = args[2];

        JedisManager manager = (JedisManager) JedisManager.getInstance(group);
        changeSlaveCommand.change(host, Integer.parseInt(port), manager);

        return SUCCESS;
    }

    public void sendCommand(Config config, Connection masterConnection, Connection slaveConnection, String group) {
        String result = send(config, getCommand() + " " + masterConnection.getHost() + ":" + masterConnection.getPort() + " " + group + " "
                + slaveConnection.getHost() + ":" + slaveConnection.getPort());
        handleResult(masterConnection, result);
        handleResult(slaveConnection, result);
    }

    @Override
    public String getCommand() {
        return "rcmaster_slave";
    }

    @Override
    public String getDescription() {
        return "Redis Change Master an Slave. Parameter: <master_host>:<master_port> <group> <slave_host>:<slave_port> ";
    }
}

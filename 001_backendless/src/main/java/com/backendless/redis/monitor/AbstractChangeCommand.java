/*
 * Base for text commands that repoint a Redis group's master or slave. On the receiving side,
 * handleCommand parses "<name> host:port [group]" and passes the address and that group's
 * JedisManager to the subclass's change. On the sending side, sendCommand formats the same line,
 * writes it to the instance's telnet port and logs the one-line reply.
 */
package com.backendless.redis.monitor;

import com.backendless.monitoring.commands.AbstractCommand;
import com.backendless.redis.IRedisChanged;
import com.backendless.redis.JedisManager;
import com.backendless.redis.config.Config;
import com.backendless.redis.config.Connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.slf4j.Logger;

public abstract class AbstractChangeCommand extends AbstractCommand {
    /**
     * Set during construction by calling the subclass's getLogger before the subclass's own
     * instance fields are initialized. This works because each subclass returns a static logger.
     */
    private Logger logger = getLogger();
    static final String SUCCESS = "ok";

    abstract void change(String host, int port, IRedisChanged jm);

    abstract Logger getLogger();

    @Override
    public String handleCommand(String[] args) {
        String[] in = args[1].split(":");
        String host = in[0];
        String port = in[1];
        String group = "def";

        if (args.length > 2) {
            group = args[2];
        }

        Connection connection = new Connection();
        connection.setHost(host);
        connection.setPort(Integer.parseInt(port));

        // The cast requires getInstance to return a JedisManager.
        JedisManager jm = (JedisManager) JedisManager.getInstance(group);
        change(host, Integer.parseInt(port), jm);

        return SUCCESS;
    }

    public void sendCommand(Config config, Connection connection, String group) {
        logger.debug("Send command: " + getCommand());
        String result = send(config, getCommand() + " " + connection.getHost() + ":" + connection.getPort() + " " + group);
        handleResult(connection, result);
    }

    void handleResult(Connection connection, String result) {
        if (SUCCESS.equals(result)) {
            logger.debug("changed redis to " + connection.getHost() + ":" + connection.getPort());
        } else {
            logger.error("Can not change redis to " + connection.getHost() + ":" + connection.getPort() + ". Error: " + result);
        }
    }

    /**
     * An IOException message becomes the result, so handleResult logs it as an error rather than
     * the caller seeing an exception.
     */
    String send(Config config, String command) {
        command = command + "\n";
        Socket pingSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;

        try {
            pingSocket = new Socket(config.getInstanceHost(), config.getTelnetPort());
            out = new PrintWriter(pingSocket.getOutputStream(), true);
            in = new BufferedReader(
                    new InputStreamReader(pingSocket.getInputStream()));

            out.println(command);

            return in.readLine();
        } catch (IOException e) {
            return e.getMessage();
        } finally {
            if (pingSocket != null) {
                try {
                    pingSocket.close();
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            if (out != null) {
                out.close();
            }
        }
    }
}

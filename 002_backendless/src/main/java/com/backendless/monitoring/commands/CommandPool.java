/*
 * Answers the "pool" monitoring command. For each database pool registered with the status
 * listener it shows the tag, maximum size and active count. Then, for every Redis config type, it
 * shows the configured pool size and the active connections of that type's write client manager.
 * Arguments are ignored, so both sections are always printed.
 */
package com.backendless.monitoring.commands;

import com.backendless.config.RedisConfig;
import com.backendless.db.connection.pool.IConnectionPool;
import com.backendless.redis.JedisClientManager2Write;
import com.backendless.status.DbcpStatusListener;

import java.util.Map;

public class CommandPool extends AbstractCommand {

  private static final String COMMAND_NAME = "pool";

  @Override
  public String handleCommand(String[] args) {
    StringBuilder sb = new StringBuilder();
      Map<String, IConnectionPool> pools = DbcpStatusListener.getInstance().getPools();
      // Database blocks follow the key order of the map returned by the status listener.
      for (String tag : pools.keySet()) {
        IConnectionPool pool = pools.get(tag);
        sb.append("-------------------------------------------------------------\n");
        sb.append("- Db pool ").append(tag).append(" is ")
          .append(pool.getMaxTotal())
          .append(" current: .....").append(pool.getNumActive())
          .append("\n");
        sb.append("-------------------------------------------------------------\n");
      }
    // One Redis block per RedisConfig.Type value, in declaration order.
    for (RedisConfig.Type type : RedisConfig.Type.values()) {
      sb.append("-------------------------------------------------------------\n");
      sb.append("- Redis pool for ").append(type.name()).append(" is ")
        .append(RedisConfig.getInstance().getConfig(type).getPoolSize())
        .append(" current: ......").append(JedisClientManager2Write.getInstance(type).getJedisManager().getNumberOfActiveConnections())
        .append("\n");
      sb.append("-------------------------------------------------------------\n");
    }
    return sb.toString();
  }

  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "Show active connections of Data base and redis pool.\n\tUsage: \n\t\t'pool' without args show both";
  }
}

/*
 * For each garbage collector the JVM exposes, reports its name, total collection count and
 * accumulated collection time in milliseconds, each framed by separator lines. Arguments are
 * ignored.
 */
package com.backendless.monitoring.commands;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public class CommandGC extends AbstractCommand {

  @Override
  public String handleCommand(String[] args) {
    StringBuilder sb = new StringBuilder();
    // One block per collector bean; how many blocks appear depends on the collectors the running
    // JVM uses.
    for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
      sb.append("GarbageCollector (").append(gcBean.getName()).append(")\n");
      sb.append("=================================================\n");
      sb.append("getCollectionCount: ..... ").append(gcBean.getCollectionCount()).append("\n");
      sb.append("getCollectionTime: ...... ").append(gcBean.getCollectionTime()).append(" ms").append("\n");
      sb.append("=================================================\n");
    }
    return sb.toString();
  }

  @Override
  public String getCommand() {
    return "gc";
  }

  @Override
  public String getDescription() {
    return "Show GC information";
  }
}

/*
 * Handles the "cache" monitoring command, whose second word picks a subcommand to read, write,
 * delete, clear, list or switch caches. Every subcommand acts on one static cache shared by all
 * instances, which starts as the test cache of String keys and wrapper values; "use" replaces it
 * for all later calls. Each branch sets a reply string, and a newline is appended before it is
 * returned.
 */
package com.backendless.monitoring.commands;

import com.backendless.cache.CacheManager;

import java.util.Iterator;

import javax.cache.Cache;

public class CommandCache extends AbstractCommand {

  private static final String COMMAND_NAME = "cache";
  /**
   * Static and reassigned by "use", so a switch made in one telnet session applies to every other
   * session too.
   */
  private static Cache cache = CacheManager.getInstance().getCache("TestCommandCache", String.class, CacheValueWrapper.class);

  @Override
  public String handleCommand(String[] args) {
    // args[0] is the command word itself, so fewer than two words means there is no subcommand,
    // and the usage text is returned.
    if (args.length < 2) {
      return getDescription();
    }
    String arg = args[1];
    String toSend;
    switch (arg) {
      case "get":
        if (args.length < 3) {
          toSend = "Wrong usage, should be 'cache get <key>";
        } else {
          // A missing key gives null, which the final concatenation prints as "null".
          toSend = cache.get(args[2]) == null ? null : cache.get(args[2]).toString();
        }
        break;
      case "del":
        if (args.length < 3) {
          toSend = "Wrong usage, should be 'cache del <key>";
        } else {
          // Prints "true" or "false", depending on whether remove found the key.
          toSend = String.valueOf(cache.remove(args[2]));
        }
        break;
      case "put":
        if (args.length < 4) {
          toSend = "Wrong usage,should be 'cache put <key> <value>";
        } else {
          cache.put(args[2], new CacheValueWrapper().setValue(args[3]));
          toSend = "ok";
        }
        break;
      case "drop":
        // "drop current" clears the active cache; otherwise a cache name with key and value class
        // names selects another cache to clear.
        if (args.length > 2 && "current".equals(args[2])) {
          cache.clear();
          toSend = "ok";
        } else if (args.length > 4) {
          try {
            CacheManager.getInstance().getCache(args[2], Class.forName(args[3]), Class.forName(args[4])).clear();
            toSend = "ok";
          } catch (ClassNotFoundException e) {
            toSend = "Error: " + e.getMessage();
          }
        } else {
          toSend = "Wrong usage,should be 'cache drop <cache> <key class> <value class>";
        }
        break;
      case "list":
        // The size must be all digits, so negative values are rejected; because the limit is
        // checked after appending, "cache list 0" still prints one entry.
        if (args.length < 3 || !args[2].matches("\\d+")) {
          toSend = "Wrong usage, should be 'cache list <size>";
        } else {
          Iterator iterator = cache.iterator();
          int count = 0;
          int size = Integer.parseInt(args[2]);
          toSend = "\tcache '" + cache.getName() + "': [";
          while (iterator.hasNext()) {
            Object next = iterator.next();
            toSend += "\n\t\t" + (next.toString());
            count++;
            if (count >= size) {
              break;
            }
          }
          toSend += "\n\t]";
        }
        break;
      case "use":
        if (args.length < 5) {
          toSend = "Wrong usage,should be 'cache use <cache> <key class> <value class>";
        } else {
          try {
            cache = CacheManager.getInstance().getCache(args[2], Class.forName(args[3]), Class.forName(args[4]));
            toSend = "ok";
          } catch (ClassNotFoundException e) {
            toSend = "Error: " + e.getMessage();
          }
        }
        break;
      default:
        toSend = "There is no command " + arg;
    }
    return toSend + "\n";
  }

  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "Test cache.\n\tUsage: \n\t\t'get <key>' show value\n\t\t'del <key>' removes element by key\n\t\t'put <key> <value>' puts value\n\t\t'drop <cache> <key class> <value class>\n\t\t'drop current\n\t\t'list <size> // show N elements from cache\n\t\t'use <cache> <key class> <value class> //change current cache";
  }
}

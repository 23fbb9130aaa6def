/*
 * A group of console commands, published as a service whose "group" property names the group. The
 * console sends "GROUP COMMAND ARGS..." lines to executeCommand and builds its help from the other
 * three methods.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

  public String getGroupName();

  public String getGroupHelpMessage();

  public CommandInfo[] getCommandsInfo();

  public void executeCommand(String command, String[] args, PrintStream out);
}

/*
 * Describes one command for the console's help: its names (the first is the primary name, the
 * others aliases; an empty one is no alias), a help line, and params as pairs of a parameter
 * followed by its description.
 */
package com.zalnoren.util.pcommands;

public class CommandInfo {

  public final String[] names;
  public final String help;
  public final String[] params;

  public CommandInfo(String[] names, String help, String[] params) {
    this.names = names;
    this.help = help;
    this.params = params;
  }
}

/*
 * The start: embeds an Apache Felix framework, registers the ConfigTreeAdmin service, installs and
 * starts this project's classes as the commands bundle, then registers one MemoryConfigurable per
 * type named on the command line. The console sends each "GROUP COMMAND ARGS..." line of standard
 * input to the PluggableCommands service of that group; "exit" or the end of input stops the
 * framework.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class Main {

  public static void main(String[] args) throws Exception {
    Framework fw = start(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null && execute(fw.getBundleContext(), line, System.out));
    fw.stop();
    fw.waitForStop(0);
  }

  /**
   * Starts the framework and the commands bundle, with one MemoryConfigurable per type.
   */
  public static Framework start(String[] types) throws Exception {
    Map config = new HashMap();
    config.put(Constants.FRAMEWORK_STORAGE,
        new File(System.getProperty("java.io.tmpdir"), "configtree-felix-cache").getPath());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
        "com.zalnoren.mbs.services.configtree,com.zalnoren.util.pcommands,com.zalnoren.util.ref");
    Framework fw = new FrameworkFactory().newFramework(config);
    fw.start();
    BundleContext bc = fw.getBundleContext();
    // The ConfigCommands constructor reads the admin service, so it is registered first.
    bc.registerService(ConfigTreeAdmin.class.getName(), new ConfigTreeAdminImpl(bc), null);
    bc.installBundle("reference:" + Main.class.getProtectionDomain().getCodeSource().getLocation())
        .start();
    for (int i = 0; i < types.length; i++) {
      bc.registerService(Configurable.class.getName(), new MemoryConfigurable(types[i]), null);
    }
    return fw;
  }

  /**
   * Handles one console line: "help", "exit", or "GROUP COMMAND ARGS...". Returns false on "exit".
   */
  public static boolean execute(BundleContext bc, String line, PrintStream out) throws Exception {
    String[] words = line.trim().split("\\s+");
    if (words[0].length() == 0) return true;
    if (words[0].equals("exit")) return false;
    boolean help = words[0].equals("help");
    boolean found = false;
    ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      if (!help && !words[0].equals(refs[i].getProperty("group"))) continue;
      PluggableCommands pc = (PluggableCommands) bc.getService(refs[i]);
      if (pc == null) continue;
      found = true;
      try {
        if (help) {
          printHelp(pc, out);
        } else {
          pc.executeCommand(words.length > 1 ? words[1] : "",
              Arrays.copyOfRange(words, Math.min(2, words.length), words.length), out);
        }
      } finally {
        bc.ungetService(refs[i]);
      }
    }
    if (!found) out.println(help ? "No command groups." : "Unknown command group: " + words[0]);
    return true;
  }

  private static void printHelp(PluggableCommands pc, PrintStream out) {
    out.println(pc.getGroupName() + " - " + pc.getGroupHelpMessage());
    CommandInfo[] infos = pc.getCommandsInfo();
    for (int i = 0; i < infos.length; i++) {
      String names = "";
      for (int j = 0; j < infos[i].names.length; j++) {
        if (infos[i].names[j].length() == 0) continue;
        names += (names.length() == 0 ? "" : ", ") + infos[i].names[j];
      }
      out.print("  " + names);
      PCommandsUtils.printSpaces(out, 22, names.length() + 2);
      out.println(" " + infos[i].help);
      for (int j = 0; j + 1 < infos[i].params.length; j += 2) {
        out.print("      " + infos[i].params[j]);
        PCommandsUtils.printSpaces(out, 22, infos[i].params[j].length() + 6);
        out.println(" " + infos[i].params[j + 1]);
      }
    }
  }
}

/*
 * Implements the "cft" console command group, which browses and edits the configuration trees of
 * Configurable services through the ConfigTreeAdmin service and imports or exports them as single
 * files or zip archives. executeCommand sends each command name or alias to a private handler. The
 * handlers share one current location: path holds a configurable type followed by node names, cfg
 * holds the Configurable for that type, and cachedList holds the names shown with numbers at that
 * location. Navigation and changes rebuild cachedList, so a numeric argument refers to what is
 * listed where the user stands. Two service trackers supply the admin service and refresh the
 * cache when Configurable services appear or disappear.
 */
package com.zalnoren.mbs.impl.services.configtree.commands;

import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.configtree.Status;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.ref.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 *
 * This class is responsible for execution of
 * all pluggable commands of ConfigTree management service
 *
 * <br><b>ConfigTree management Commands:</b>
 * 
 * <br>Available only when "com.zalnoren.mbs.services.configtree.ConfigTreeAdmin" 
 * service is registered.
 * 
 * <br>Peculiarities of the Configuration Tree Management Commands:
 * 
 * <br>The configuration types are Configurable service implementations 
 * and the command operates on the ConfigNode or Object properties of the current configurable.
 *  There is a cache list with names of the available types and the current config nodes children names.
 *  The numbers of the list are used in some commands instead of node name.
 * 
 * @see com.zalnoren.mbs.services.configtree.ConfigTreeAdmin
 *
 */
public class ConfigCommands implements PluggableCommands, ServiceTrackerCustomizer {
  
  /**
   * Name under which the group is invoked; the constants that follow are the primary command
   * names, which executeCommand matches next to short aliases for most of them.
   */
  public static final String GROUP_NAME          = "cft";
  public static final String HELP                = "ConfigTree commands";

  public static final String PWN_COMMAND         = "pwn";
  public static final String CN_COMMAND          = "cn";
  public static final String CREATE_COMMAND      = "create";
  public static final String REMOVE_COMMAND      = "remove";
  public static final String SET_COMMAND         = "set";
  public static final String LIST_COMMAND        = "list";
  public static final String LIST_TYPES_COMMAND  = "listTypes";
  public static final String TREE_COMMAND        = "tree";
  
  public static final String EXPORT_CONFIG_COMMAND  = "exportConfig";
  public static final String IMPORT_CONFIG_COMMAND  = "importConfig";
  public static final String IMPORT_ZIP_COMMAND    = "importZip";
  public static final String EXPORT_ZIP_COMMAND    = "exportZip";
  
  /**
   * Cleared by release; getConfigLoader reads it, so the zip commands need it to be non-null.
   */
  private BundleContext bc 		= null;
  /**
   * Names that numeric arguments resolve to: the configurable types at the root, otherwise the
   * child node names of the current node. It stays null until updateCacheList first fills it.
   */
  private List 			cachedList 	= null;
  
  /**
   * Tracks the admin service without a customizer; getCftMan reads whichever service it currently
   * holds.
   */
  private ServiceTracker cftManTracker;
  private ServiceTracker configurableTracker;
  
  /**
   * Element 0 is the configurable type and the remaining elements are node names below that type's
   * root; an empty list means the root, where the types are listed.
   */
  private List     		path 		= new ArrayList();
  /**
   * Configurable for path element 0, stored by getConfigurable; null at the root, which several
   * commands use to detect that no type is selected.
   */
  Configurable 			cfg 		= null;
  
  private Log log;

  private static final String LINE_SEPARATOR = "-----------------------------------------------";
  private static final String NONE = " none";
  
  /**
   * Creates a ConfigCommands instance.
   */
  public ConfigCommands(BundleContext bc) {
    // Each tracker filters on the name of an interface class.
    this.bc = bc;

    // create and open tracker
    cftManTracker = new ServiceTracker(bc, ConfigTreeAdmin.class.getName(), null);
    cftManTracker.open();

    // Passing this object as customizer makes addingService and removedService run for each
    // Configurable, so cachedList follows services as they come and go; open also reports services
    // that are already registered.
    configurableTracker = new ServiceTracker(bc, Configurable.class.getName(), this);
    configurableTracker.open();
    
    log = new Log(bc);
  }

  /**
   * Closes the service trackers and releases the bundle context.
   */
  public void release() {
    
    // Closing this tracker first means its removedService callbacks, which refresh the cache and
    // may query the admin service, run while the admin tracker is still open.
    configurableTracker.close();
    cftManTracker.close();
    
    // After release the zip commands can no longer look up the admin service.
    this.bc = null;
  }

  /**
   * Executes a given command.
   * 
   *  Creates and shows the error output if unknown command is specified
   * @param command
   *            command to be executed
   * @param args
   *            command arguments
   * @param out
   *            print stream for output
   */
  public synchronized void executeCommand(String command, String[] args, PrintStream out) {
    try {
      // Only list is matched case-sensitively; the other primary names ignore case, while all
      // aliases must match exactly.
      if (command.equals(LIST_COMMAND) || command.equals("ls")) {
        String childNode = null;
        if (args.length > 1) throw new IllegalArgumentException("Invalid arguments");
        
        if (args.length == 1) childNode = getNodeName(args[0]);  
        
        // At the root cfg is reset so that getConfigNode treats the argument as a type name; "ls
        // 2" lists the root node of the second listed type.
        if (path.size() == 0) {
          cfg = null;
          if (childNode == null) {
            listConfigurables(out);
          } else {
            listNode(out, childNode);
          }
        } else {
          listNode(out, childNode);
        }
      } else if (command.equalsIgnoreCase(TREE_COMMAND) || command.equals("t")) {
        // Errors from tree are printed here without being logged.
        try {
          showConfigTree(args, out);
        } catch (Exception e) {
          out.println(e.getMessage());
        }
      } else if (command.equalsIgnoreCase(EXPORT_CONFIG_COMMAND) || command.equals("ex")) {
        exportConfig(args, out);
      } else if (command.equalsIgnoreCase(IMPORT_CONFIG_COMMAND) || command.equals("im")) {
        importConfig(args, out);
      } else if (command.equalsIgnoreCase(IMPORT_ZIP_COMMAND) || command.equals("iz")) {
        importZIP(args, out);
      } else if (command.equalsIgnoreCase(EXPORT_ZIP_COMMAND) || command.equals("ez")) {
        exportZIP(args, out);
      } else if (command.equalsIgnoreCase(PWN_COMMAND) || command.equals("pwd")) {
        pwd(out);
      } else if (command.equalsIgnoreCase(CN_COMMAND)) {
        cd(args, out);
      } else if (command.equalsIgnoreCase(CREATE_COMMAND) || command.equals("cr")) {
        create(args, out);
      } else if (command.equalsIgnoreCase(REMOVE_COMMAND) || command.equals("rm")) {
        rm(args, out);
      } else if (command.equalsIgnoreCase(SET_COMMAND)) {
        set(args, out);
      } else {
        out.println("Unknown command!");
      }
    } catch (Throwable e) {
      // Handlers report usage errors as IllegalArgumentException; every Throwable ends here, with
      // its message printed and the exception logged.
      out.println(e.getMessage());
      log.error("Command faild! ", e);
    }
  }

  /**
   * Prints the properties of the current node, or of the named child. A separator follows only if
   * there were properties, then the children are numbered. If neither exists, or the node is not
   * found, " none" is printed.
   */
  private void listNode(PrintStream out, String childNode) {
    pathHeader(out);
    
    boolean isEmpty = true;
    ConfigNode  cn = getConfigNode(childNode);
    // The iterator is created only for an existing node, and each later use stays inside the cn
    // null check.
    Iterator it = cn != null ? cn.entries().iterator() : null;
    if (cn != null) {
      if (it.hasNext()) {
        isEmpty = false;
        while (it.hasNext()) {
          Map.Entry pe = (Map.Entry) it.next();
          ConfigUtils.printKeyValue((String) pe.getKey(), pe.getValue(), true, out);
        }
        out.println(LINE_SEPARATOR);
      }
      // Numbering starts at 1 to match the 1-based conversion in getNodeName.
      int i = 1;
      for (it = cn.childrenEntries().iterator(); it.hasNext();) {
        isEmpty = false;
        Map.Entry pe = (Map.Entry) it.next();

        out.print(String.valueOf(i++));
        PCommandsUtils.printSpaces(out, 5, 2);
        
        String childName = (String) pe.getKey();
        ConfigUtils.printKeyValue(childName, "", false, out);
      }
    }
    if (isEmpty) out.println(NONE);
  }

  private void pathHeader(PrintStream out) {
    out.println(pwd0());
    out.println(LINE_SEPARATOR);
  }
  
  /**
   * Gets the information about the commands
   * @return CommandInfo array with information about all supported commands
   */
  public CommandInfo[] getCommandsInfo() {
    // The array size must equal the number of entries filled below, which is eleven.
    CommandInfo[] commands = new CommandInfo[11];
    int i = 0;
    commands[i++] = new CommandInfo(new String[] { LIST_COMMAND, "ls" },
        "Lists configurable types or current config node.", new String[] {});

    commands[i++] = new CommandInfo(new String[] { TREE_COMMAND, "t" },
        "Prints the current node in a tree view.", new String[] {});

    commands[i++] = new CommandInfo(new String[] { EXPORT_CONFIG_COMMAND,
        "ex" }, "Exports the current node. ", new String[] { "[-b]",
        "Exports the file in binary format.", "FILE",
        "The name of exported file." });

    commands[i++] = new CommandInfo(new String[] { IMPORT_CONFIG_COMMAND,
        "im" }, "Imports a file as child of current node.", new String[] { "[-b]",
        "The imported file is in binary format.",
        "[-t TYPE]",
        "Optional parameter in case when the Configurable type is not defied. It is used when the configuration of entire configurable is imported."
            + "When the type is selected by the path of the current config node, the option hasn't be set.",
        "FILE", "The name of imported file." });

    commands[i++] = new CommandInfo(new String[] { IMPORT_ZIP_COMMAND,
        "iz" },
        "Import set of configurations to specified configurables types.",
        new String[] { "[-b]",
            "The zip file contains configurations in binary format.",
            "FILE", "The name of ZIP file.",
            "[TYPE_1 [TYPE_N]]", "Configurable types which has to be imported." });

    commands[i++] = new CommandInfo(new String[] { EXPORT_ZIP_COMMAND,
        "ez" }, "Export a set of configurations to a zip file.", new String[] {
        "[-b]", "The exported file in binary format.", "FILE",
        "The name of exported ZIP file.", "[TYPE_1 [TYPE_N]]",
        "Configurable types which has to be exported." });

    commands[i++] = new CommandInfo(new String[] { CN_COMMAND },
        "Change current node.", new String[] {
            "PATH",
            "Path to a new node. The path can be absolute (starts with'/') "
          + "or relative. The path '..' returns to the parent node." });

    commands[i++] = new CommandInfo(new String[] { PWN_COMMAND, "pwd" },
        "Prints current path.", new String[] {});

    commands[i++] = new CommandInfo(new String[] { CREATE_COMMAND, "cr" },
        "Creates a new child node", new String[] { "NAME", "Node name" });

    commands[i++] = new CommandInfo(new String[] { REMOVE_COMMAND, "rm" },
        "Removes selected child node", new String[] { "NAME", "Node name" });

    // Set has no alias, so an empty string takes the alias slot.
    commands[i++] = new CommandInfo(new String[] { SET_COMMAND, "" },
        "Shows/changes property of current node." , new String[] {
          "-r NAME", 
          "Removes the property with the specified NAME.",
          "NAME=VALUE", "Sets the value to the specified property.",
          "-t TYPE", 
          "Defines property type. The parameter is optional when an existing type is not defined. "
        + "For example when set a new property or change the type of an existing one." });

    return commands;
  }

  /**
   * Gets the help message of the commands
   * @return help message of the commands
   */
  public String getGroupHelpMessage() {
    return HELP;
  }

  /**
   * Gets the name of the group of commands (used for command invoke)
   * @return name of the group of commands
   */
  public String getGroupName() {
    return GROUP_NAME;
  }
  
  /**
   * Numbers each type from 1 in the order getConfigurableTypes returns them, matching the order
   * updateCacheList stores at the root.
   */
  private void listConfigurables(PrintStream out) {
    out.println("#   Configurable Type             ");
    out.println(LINE_SEPARATOR);
    
    // Needs the admin service to be tracked; getCftMan returns null otherwise.
    String[] types =  getCftMan().getConfigurableTypes();
    if (types.length != 0) {
      for (int i = 0; i < types.length; i++) {
        String type = types[i];
        String temp = String.valueOf(i + 1);
        out.print(temp);
        PCommandsUtils.printSpaces(out, 4, temp.length());
        out.print(type);
        out.println();
      }
      
    } else {
      out.println(NONE);
    }
  }

  /**
   * Accepts the same single optional argument as list, including a number that resolves through
   * cachedList.
   */
  private void showConfigTree(String[] args, PrintStream out)
      throws Exception {
    String childNode = null;
    if (args.length > 1) throw new IllegalArgumentException("Invalid arguments");
    
    if (args.length == 1) childNode = getNodeName(args[0]);       
    
    ConfigNode cn = getConfigNode(childNode);
    pathHeader(out);
    
    ConfigUtils.printConfigNodeTree(true, cn, out);
    out.println();
  }
  
  /**
   * Maps a 1-based number onto cachedList. With cachedList [a, b, c], "2" gives "b", while "5" and
   * "x" come back unchanged because parse failures are ignored.
   */
  private String getType(String argValue) {
    String type = argValue;
    if (cachedList != null) {
      try {
        int index = Integer.parseInt(argValue);
        if (index >= 1 && index <= cachedList.size()) type = (String) cachedList.get(index - 1);
      } catch (Exception e) {
      }
    }
    return type;
  }

  /**
   * Needs a selected type. The -b flag may appear anywhere, and the file name is whichever of the
   * first two arguments is not -b, so ["-b", "out.bin"] and ["out.bin", "-b"] both export to
   * out.bin.
   */
  private void exportConfig(String[] args, PrintStream out) {
    OutputStream oStream = null;
    String exportedType = null;
    try {
      if (path.size() < 1) throw new IllegalArgumentException("Invalid path to node: " + pwd0());  
      
      String fileName = null;
      int idx = ConfigUtils.getIndex("-b", args);
      if (idx != -1) {
        if (args.length > 1) fileName = idx == 0 ? args[1] : args[0];
        exportedType = "bin";        
      } else if ( args.length > 0) {
        fileName = args[0];
      }
      if (fileName == null) {
        throw new IllegalArgumentException("File name is not spefified!: "); 
      }
      // The type comes off a copy of the location, and the remaining names form the node path. It
      // is null rather than empty when standing at the type's root.
      List tmp = new ArrayList(path);
      String type  = (String) tmp.remove(0);
      String[] aPath = tmp.size() > 0 ? (String[]) tmp.toArray(new String[tmp.size()]) : null;

      // Without -b, the format comes from the file extension.
      if (exportedType == null) exportedType = getFileType(fileName);
      // The stream is opened inside the try so that finally closes it; failures print "NOT
      // Exported!" instead of propagating.
      oStream = new FileOutputStream(fileName);
      Status status = getCftMan().exportConfig(type, oStream, exportedType, aPath);
      if (status.isOK()) {
        out.println("The file: " + fileName + " is exported from " + pwd0());
      } else {
        out.println("NOT Exported! " + status); 
      }
    } catch (Throwable e) {
      out.println("NOT Exported! " + e.getMessage()); 
    } finally {
      if (oStream != null) {
        try {
          oStream.close();
        } catch (IOException e) {
          out.println(e.getMessage());
        }
      }
    }        
  } 

  /**
   * The type comes from one of two places. At the root, "-t TYPE" is mandatory, may be a number,
   * and both tokens are removed. Inside a type, path element 0 is used, and any -t value must
   * equal it exactly.
   */
  private void importConfig(String[] args, PrintStream out) {
    String importType = null;
    String fileName = null;
    InputStream in = null;
    String type = null;
    List lPath =  new ArrayList(path);
    List la = new ArrayList(Arrays.asList(args));
    String[] aPath = null;
    
    int idx = -1;
    if (path.size() < 1) {
      // set by -t
      if ( (idx = la.indexOf("-t")) != -1 && la.size() > idx + 1) {
        type = getNodeName((String) la.get(idx + 1));
        la.remove(idx + 1);
        la.remove(idx);
      } else {
        throw new IllegalArgumentException("Config type is not selected! "); 
      }
    } else {
      type  = (String) lPath.remove(0);
      if ( (idx = la.indexOf("-t")) != -1 && la.size() > idx + 1) {
        if (!type.equals(la.get(idx + 1))) {
          throw new IllegalArgumentException("Ambiguous config type! Selected type is: " + type + 
              " the parameter's type is: " + la.get(idx + 1)); 
        }
        la.remove(idx + 1);
        la.remove(idx);
      } 
      // Node path below the type; it is an empty array at the type's root.
      aPath = (String[]) lPath.toArray(new String[lPath.size()]);
    }
    // -b is removed so that the first remaining argument is the file name.
    idx = la.indexOf("-b");
    if (idx != -1) {
      importType = "bin";
      la.remove(idx);        
    }
    
    fileName = (String) la.get(0);
    
    if (fileName == null) {
      throw new IllegalArgumentException("File name is not spefified!: "); 
    }
    
    if (importType == null) importType = getFileType(fileName);
    try {
      in = new FileInputStream(fileName);
      Status status = getCftMan().importConfig(type, in, importType, aPath);
      if (status.isOK()) {
        out.println("The file: " + fileName + " is imported into " + pwd0());
        // The cache is refreshed because the import may add children that the numbered listing
        // must show.
        updateCacheList();
      } else {
        out.println("NOT imported! " + status); 
      }
    } catch (Throwable e) {
      out.println("NOT imported! " + e.getMessage()); 
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e1) {
        out.println(e1.getMessage());
      }
    }
  }
  
  /**
   * Arguments are an optional -b, the file name, then the types. cftIndex marks where the types
   * start: ["-b", "all.zip", "net", "http"] gives all.zip with types [net, http] from index 2, and
   * ["all.zip", "net"] gives [net] from index 1. With no types, null is passed.
   */
  private void importZIP(String[] args, PrintStream out) throws Exception {
    int cftIndex = 1;
    String fileName = null;
    String importType = "xml";
    int idx = ConfigUtils.getIndex("-b", args);
	  if (idx != -1) {
	    if (args.length > 1) fileName = idx == 0 ? args[1] : args[0];
	    importType = "bin";
	    cftIndex++;
	  } else if ( args.length > 0) {
	    fileName = args[0];
	  } 
	  if (fileName == null) {
	    throw new IllegalArgumentException("File name is not spefified!: "); 
	  }
    
    String[] cftTypes = null;
    if (args.length > cftIndex) {
      cftTypes = new String[args.length - cftIndex];
      System.arraycopy(args, cftIndex, cftTypes, 0, args.length - cftIndex);
    }
    
    // Looks up the service directly instead of through the tracker, and fails when none is
    // registered.
    ConfigTreeAdmin configTreeAdmin = getConfigLoader();
    if (configTreeAdmin == null) throw new Exception("No ConfigTreeAdmin service!");
    
    ZipInputStream zin = null;
    try {
      zin = new ZipInputStream(new FileInputStream(fileName));
      // Each returned Status is printed on its own line.
      Status s[] = configTreeAdmin.importZip(zin, cftTypes, importType);
      for (int i = 0; i < s.length; i++) {
        out.println(s[i]);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (zin != null) {
        try {
          zin.close();
        } catch (Exception fine) {}
      }
      // Printed in finally, so it also appears when the import throws, before the exception
      // reaches executeCommand.
      out.println("Imported zip: " + fileName);
    }
  }

  /**
   * Parses arguments exactly as importZIP does: an optional -b, the file name, then the optional
   * types.
   */
  private void exportZIP(String[] args, PrintStream out) throws Exception {
    int cftIndex = 1;
    String fileName = null;
    String exportType = "xml";
    int idx = ConfigUtils.getIndex("-b", args);
    if (idx != -1) {
      if (args.length > 1) fileName = idx == 0 ? args[1] : args[0];
      exportType = "bin";
      cftIndex++;
    } else if ( args.length > 0) {
      fileName = args[0];
    } 
    if (fileName == null) {
      throw new IllegalArgumentException("File name is not spefified!: "); 
    }

    String[] cftTypes = null;
    if (args.length > cftIndex) {
      cftTypes = new String[args.length - cftIndex];
      System.arraycopy(args, cftIndex, cftTypes, 0, args.length - cftIndex);
    }
    
    ConfigTreeAdmin configTreeAdmin = getConfigLoader();
    if (configTreeAdmin == null) throw new Exception("No ConfigTreeAdmin service!");
    
    ZipOutputStream zout = null;
    try {
      zout = new ZipOutputStream(new FileOutputStream(fileName));
      configTreeAdmin.exportZip(zout, cftTypes, exportType);
      // finish completes the archive, and a failure to do so reaches executeCommand.
      zout.finish();
    } catch (Exception e) {
      throw e;
    } finally {
      if (zout != null) {
        try {
          // close always runs, and its errors are ignored.
          zout.close();
        } catch (Exception fine) {}
      }
      out.println("Exported zip: " + fileName);
    }
  }

  /**
   * Looks up a fresh reference on every call and returns null when no admin service is registered.
   */
  private ConfigTreeAdmin getConfigLoader() {
    ServiceReference ref = bc.getServiceReference(ConfigTreeAdmin.class.getName());
    if (ref == null) return null;
    return (ConfigTreeAdmin) bc.getService(ref);
  }
  
  /**
   * Returns the currently tracked admin service, or null when none is tracked.
   */
  private ConfigTreeAdmin getCftMan() {
    return (ConfigTreeAdmin) cftManTracker.getService();
  }

  /**
   * "net.BIN" gives bin; "net.xml", "net.cfg" and "net" all give xml.
   */
  private String getFileType(String fileName) {
    String ext = getFileExtension(fileName);
    if ("bin".equalsIgnoreCase(ext)) return "bin";
    return "xml";
  }
  
  /**
   * Returns the text after the last dot, so "a.tar.bin" gives "bin"; returns null when there is no
   * dot.
   */
  private String getFileExtension(String fileName) {
    int i = fileName.lastIndexOf('.');
    if (i != -1) return fileName.substring(i + 1);
    return null;
  }
  
  private void pwd(PrintStream out) {
    out.println(pwd0());
  }
  
  private String pwd0() {
    return pwd1('/', true);
  }
  
  /**
   * Renders the location. With path [net, a, b] and the colon enabled it gives "net:/a/b"; [net]
   * gives "net:/"; [net, a] without the colon gives "net/a"; an empty path gives "/".
   */
  private String pwd1(char separator, boolean isPrintRootSeparator) {
    if (path.size() == 0) return separator + "";
    
    StringBuffer sb = new StringBuffer();
    Iterator it = path.iterator();
    sb.append((String) it.next());
    if (isPrintRootSeparator) sb.append(":");
    if (path.size() == 1) sb.append(separator);
    while(it.hasNext()) {
      sb.append(separator).append((String) it.next());      
    }
    return sb.toString();
  }

  /**
   * Only the first argument is used, and no argument does nothing. On failure the saved copies
   * replace path, cfg and cachedList, so a bad cn leaves the location where it was.
   */
  private void cd(String[] args, PrintStream out) {
    if (args.length > 0) {
      List oldPath = new ArrayList(path);
      Configurable oldCfg = cfg;
      List oldCachedList = cachedList;
      try {
        cd0(args[0], out);
        out.println(pwd0());
      } catch (Throwable e) {
        path = oldPath;
        cfg = oldCfg;
        cachedList = oldCachedList;
        out.println(e.getMessage());
        log.error("Invalid path ", e);
      }
    }
  }

  private void cd0(String sPath, PrintStream out) {
    if (sPath == null) return;
    
    // An absolute path is prefixed with the current type, so at net "/a/b" becomes "net:/a/b";
    // with no type selected it is rejected.
    if (sPath.startsWith("/")) {
      if (path.size() > 0) {
        sPath = path.get(0) + ":" + sPath;
      } else {
        throw new IllegalArgumentException("Config type is not selected!");
      }
    }
    String aPath[] = ConfigUtils.parsePath(sPath);

    // For a type-qualified path the location is cleared first. The first segment loses its last
    // character before it is applied as the type.
    if (sPath.indexOf(":/") != -1) {
      changeNode(null, true);
      String type = aPath[0];
      aPath[0] = type.substring(0, type.length()-1);
    }
    
    // Segments are applied one at a time, and changeNode refreshes cachedList after each one. A
    // numeric segment therefore refers to the children of the node reached so far: "2/1" picks the
    // second entry, then the first child listed there.
    for (int i = 0; aPath != null && i < aPath.length; i++) {
      changeNode(getNodeName(aPath[i]), false);
    }
  }

  /**
   * With cachedList [a, b, c], "2" gives "b"; "0", "7" and "x" come back unchanged because their
   * index falls outside the list.
   */
  private String getNodeName(String name) {
    if (cachedList == null) updateCacheList();
    
    int idx = getNumber(name) - 1;
    return (cachedList != null && idx >= 0 && idx < cachedList.size()) ? (String) cachedList.get(idx) : name;
  }

  /**
   * "." returns without refreshing. At the root, ".." makes remove throw
   * IndexOutOfBoundsException, which cd catches to restore the old path.
   */
  private void changeNode(String node, boolean isAbsolute) {
    if (node == null) {
      path.clear();
    } else {
      if (".".equals(node)) {
        return;
      } else if ("..".equals(node)) {
        path.remove(path.size() - 1);
      } else {
        path.add(node);
      }
    }
    
    // The refresh also validates the new location: an unknown type or a missing node throws, and
    // cd relies on that to undo the change.
    updateCacheList();
  }
  
  /**
   * Builds the new names in a local list and assigns it only at the end, so an exception keeps the
   * previous cache.
   */
  private void updateCacheList() {
    ArrayList tmpCachedList = new ArrayList();
    if (path.size() == 0) {
      // No type is selected at the root.
      cfg = null;
    String[] types =  getCftMan().getConfigurableTypes();
    for (int i = 0; i < types.length; i++) {
       tmpCachedList.add(types[i]);
    }
      if (path.size() > 0 && !tmpCachedList.contains(path.get(0))) {
        throw new RuntimeException("Invalid configurable: " + path.get(0));
      }
    } else {
      ArrayList tmp = new ArrayList(path);
      String type = (String) tmp.remove(0);
      // getConfigurable also stores its result in cfg, keeping cfg in step with path element 0; an
      // unknown type leaves cfg null and throws below.
      Configurable cft = getConfigurable(type);
      
      if (cfg == null) {
        throw new RuntimeException("Invalid configurable: " + path.get(0));
      }
      String[] aPath = (String[]) tmp.toArray(new String[tmp.size()] );
      // The current node's child names become the numbered list. A missing node below the type
      // root throws, while a missing node at the type root just leaves the list empty.
      ConfigNode cn = cft.getConfig(aPath);
      if (cn != null) {
        for (Iterator it = cn.children().iterator(); it.hasNext();) {
          tmpCachedList.add(((ConfigNode) it.next()).getName());
        } 
      } else {
        if (aPath.length > 0) throw new RuntimeException("Invalid path: /" + cfg.getType() + ConfigUtils.pathToString(aPath));
      }
    }
    cachedList = tmpCachedList;
  }
  
  /**
   * At the root the argument names a type, and that type's root node is returned. Otherwise the
   * named child of the current node is returned, or the current node itself when the argument is
   * null.
   */
  private ConfigNode getConfigNode(String childNode) {
    if (cfg == null) {
      if (childNode == null) throw new IllegalArgumentException("Config type is not selected! " + path);
      Configurable c = getCftMan().getConfigurable(childNode);
      if (c == null) throw new IllegalArgumentException("Invalid Config type: " + childNode);
      return c.getConfig(getConfigurablePath(null));
    }
    return cfg.getConfig(getConfigurablePath(childNode));
  }
  
  /**
   * Reuses cfg when it already has the requested type; otherwise it fetches the Configurable and
   * stores it in cfg, which may become null.
   */
  private Configurable getConfigurable(String type) {
    if (type == null) {
      cfg = null;
      return null;
    }
    if (cfg != null && cfg.getType().equals(type)) return cfg;
    
    return (cfg = getCftMan().getConfigurable(type) );
  }
  
  /**
   * Returns -1 for any non-integer, which getNodeName treats as out of range.
   */
  private static int getNumber(String str) {
    int d = -1; 
    try {
      d = Integer.parseInt(str);
    } catch (NumberFormatException nfe) {}
    return d;
  }

  /**
   * Removes the option and its value from the list and returns the value, so [-t, int, x=5] gives
   * "int" and leaves [x=5]. An option with no value after it throws.
   */
  private String getOption(String opt, List l) {
    int i = l.indexOf(opt);
    
    if (i == -1) return null;
    if (l.size() <= i + 1) throw new IllegalArgumentException("Incorect option: " + opt); 
    l.remove(i);
    return (String) l.remove(i);
  }
  
  /**
   * cfg is cast to MemoryConfigurable, so a Configurable of another kind fails with a
   * ClassCastException that executeCommand reports.
   */
  private void set(String[] args, PrintStream out) throws Exception {
    if (cfg == null) throw new IllegalArgumentException("Config type is not selected! ");
    
    MemoryConfigurable mcfg =  (MemoryConfigurable) cfg;
    List la = new ArrayList(Arrays.asList(args));
    
    String name = null;
    // With -r, the first remaining argument names the property (a number resolves through
    // cachedList), and the property is removed by setting it to null.
    int idx = la.indexOf("-r");
    if (idx != -1) {
      la.remove(idx);
      if (la.size() <= 0) throw new IllegalArgumentException("Property name is not specified! ");
      
      name = (String) la.get(0);
      mcfg.setProperty(getConfigurablePath(null), getNodeName(name), null);
    } else {
      ObjectFactory oFactory = null;
      String type = getOption("-t", la);
      if (type != null) {
        oFactory = ConfigUtils.getObjectFactoryByType(type); 
      }
      
      if (la.size() < 1) throw new IllegalArgumentException("Property name is not specified! ");
      String s = (String) la.get(0);
      // The split happens at the first '=', so "a=b=c" gives name "a" and value "b=c"; without
      // '=', the current value is only printed.
      int i = s.indexOf('=');
      
      String sValue;
      if (i != -1) { 
        name = s.substring(0, i);
        sValue = s.substring(i + 1);
      } else {
        name = s;
        sValue = null;
      }

      String[] path = getConfigurablePath(null);
      Object value = mcfg.getProperty(path, name);
      if (sValue == null) {
        ConfigUtils.printKeyValue(name, value, true, out);
      } else {
        // Without -t, the factory and type name come from the existing value, so the new text is
        // parsed into the same type; a property with no value needs -t.
        if (oFactory == null) {
          if (value == null) throw new IllegalArgumentException("Property type is not specified! ");
          oFactory = ConfigUtils.getObjectFactory(value);
          type = oFactory.getConfigTypeName(value);
        }
        if (oFactory == null) throw new IllegalArgumentException("The type of value is not supported! ");
        Object newValue = oFactory.parse(sValue, type); 
        mcfg.setProperty(getConfigurablePath(null), name, newValue);
        ConfigUtils.printKeyValue(name, newValue, true, out);
      }
    }
  }
  
  /**
   * At the root the argument names a type, possibly by number, and its whole configuration is
   * replaced with null. Inside a type, the node path is the location without the type plus the
   * named child.
   */
  private void rm(String[] args, PrintStream out) throws CftException {
    if (args.length < 1) throw new IllegalArgumentException("Node name is not specified! ");

    if (cfg == null) {
      Configurable c = getCftMan().getConfigurable(getNodeName(args[0]));
      if (c == null) {
        throw new IllegalArgumentException("Config type: " + args[0] + " is not available! ");
      } else {
        c.setConfig(null);
        out.println("Removed: " + c.getType());
        return;
      }
    }
    if (cfg instanceof MemoryConfigurable) {
      MemoryConfigurable mcfg =  (MemoryConfigurable) cfg;
      
      List tmp = new ArrayList(path);
      tmp.remove(0);
      tmp.add(getNodeName(args[0]));
      String[] path = (String[]) tmp.toArray(new String[tmp.size()]);
      
      mcfg.removeConfig(path);
      
      // Prints the current location without the colon after the type.
      out.println("Removed: " + pwd1('/', false));
      // The refresh removes the deleted child from the numbered list.
      updateCacheList();
      return;
    }
    throw new IllegalArgumentException("The create operation is not supported by " + cfg.getType());
  }

  /**
   * The name is used literally, without number resolution. A new ConfigNode with that name is set
   * at the current node path and the returned Status is printed.
   */
  private void create(String[] args, PrintStream out) {
    if (args.length < 1) throw new IllegalArgumentException("Node name is not specified! ");
    
    if (cfg == null) throw new IllegalArgumentException("Config type is not selected! ");
    if (cfg instanceof MemoryConfigurable) {
      MemoryConfigurable mcfg =  (MemoryConfigurable) cfg;
      Status s = mcfg.setConfig(getConfigurablePath(null), new ConfigNode(args[0]));
      out.println(s);
      updateCacheList();
      return;
    }
    
    throw new IllegalArgumentException("The create operation is not supported by " + cfg.getType());
    
  }
  
  /**
   * Drops the type and optionally appends a child: path [net, a] with "b" gives [a, b], and at the
   * root "x" gives [x].
   */
  private String[] getConfigurablePath(String childNode) {
    List tmp = new ArrayList(path);
    if (tmp.size() > 0) {
      tmp.remove(0);
    }
    String[] path;
    if (childNode == null) {
      path = (String[]) tmp.toArray(new String[tmp.size()]);
    } else {
      path = (String[]) tmp.toArray(new String[tmp.size() + 1]);
      path[path.length - 1] = childNode;
    }
    return path;
  }
  
  // Customizer
  public synchronized Object addingService(ServiceReference reference) {
    // Refreshes the cache for the current location; returning the reference keeps the service
    // tracked, so the reference itself is the tracked object.
    updateCacheList();
    return reference;
  }

  /**
   * Property changes leave the cached names unaffected, so nothing is done.
   */
  public void modifiedService(ServiceReference reference, Object service) {}

  /**
   * Rebuilds the cache so that numbers stop pointing at a departed type.
   */
  public synchronized void removedService(ServiceReference reference, Object service) {
    updateCacheList();
  }
}

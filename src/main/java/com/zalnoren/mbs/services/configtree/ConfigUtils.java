/*
 * Static helpers for configuration trees: printing properties and trees, paths, and the object
 * factory that converts the supported property values (string, int, long, double, boolean) to and
 * from text.
 */
package com.zalnoren.mbs.services.configtree;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConfigUtils {

  private static final String[] TYPES = { "string", "int", "long", "double", "boolean" };
  private static final Class[] CLASSES = { String.class, Integer.class, Long.class, Double.class, Boolean.class };

  private static final ObjectFactory VALUE_FACTORY = new ObjectFactory() {
    public String getConfigTypeName(Object value) {
      for (int i = 0; i < CLASSES.length; i++) {
        if (CLASSES[i].isInstance(value)) return TYPES[i];
      }
      return null;
    }

    public Object parse(String text, String type) {
      try {
        if ("int".equals(type)) return Integer.valueOf(text);
        if ("long".equals(type)) return Long.valueOf(text);
        if ("double".equals(type)) return Double.valueOf(text);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Invalid " + type + " value: " + text);
      }
      if ("boolean".equals(type)) return Boolean.valueOf(text);
      if ("string".equals(type)) return text;
      throw new IllegalArgumentException("Unsupported value type: " + type);
    }
  };

  /**
   * Prints "port (int) = 8080" with the type, "port = null" for no value, and only the key for an
   * empty value without the type.
   */
  public static void printKeyValue(String key, Object value, boolean withType, PrintStream out) {
    if (value == null) {
      out.println(key + " = null");
    } else if (withType) {
      out.println(key + " (" + VALUE_FACTORY.getConfigTypeName(value) + ") = " + value);
    } else {
      out.println("".equals(value) ? key : key + " = " + value);
    }
  }

  /**
   * Splits on '/' and drops empty parts, so "net:/a/b" gives [net:, a, b].
   */
  public static String[] parsePath(String path) {
    List parts = new ArrayList(Arrays.asList(path.split("/")));
    parts.removeAll(Arrays.asList(new String[] { "" }));
    return (String[]) parts.toArray(new String[parts.size()]);
  }

  /**
   * [a, b] gives "/a/b"; an empty path gives "/".
   */
  public static String pathToString(String[] path) {
    return "/" + String.join("/", path);
  }

  /**
   * Prints the node and, indented below it, its properties and its children; nothing for null.
   */
  public static void printConfigNodeTree(boolean withProperties, ConfigNode node, PrintStream out) {
    printConfigNodeTree(withProperties, node, "", out);
  }

  private static void printConfigNodeTree(boolean withProperties, ConfigNode node, String indent, PrintStream out) {
    if (node == null) return;
    out.println(indent + "+ " + node.getName());
    for (Iterator it = node.entries().iterator(); withProperties && it.hasNext();) {
      Map.Entry pe = (Map.Entry) it.next();
      out.print(indent + "  - ");
      printKeyValue((String) pe.getKey(), pe.getValue(), true, out);
    }
    for (Iterator it = node.children().iterator(); it.hasNext();) {
      printConfigNodeTree(withProperties, (ConfigNode) it.next(), indent + "  ", out);
    }
  }

  /**
   * The index of s in array, or -1.
   */
  public static int getIndex(String s, String[] array) {
    return Arrays.asList(array).indexOf(s);
  }

  /**
   * The factory for a type name, or null for an unsupported one.
   */
  public static ObjectFactory getObjectFactoryByType(String type) {
    return getIndex(type, TYPES) != -1 ? VALUE_FACTORY : null;
  }

  /**
   * The factory for a value of a supported class, or null.
   */
  public static ObjectFactory getObjectFactory(Object value) {
    return VALUE_FACTORY.getConfigTypeName(value) != null ? VALUE_FACTORY : null;
  }
}

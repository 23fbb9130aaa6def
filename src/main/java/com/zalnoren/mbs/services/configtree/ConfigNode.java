/*
 * A named node of a configuration tree: named properties (String, Integer, Long, Double or Boolean
 * values) and named child nodes, both kept in insertion order. Serializable, so a tree can be
 * written in the binary format.
 */
package com.zalnoren.mbs.services.configtree;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConfigNode implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private Map properties = new LinkedHashMap();
  private Map childNodes = new LinkedHashMap();

  public ConfigNode(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The properties as Map.Entry objects, property name to value.
   */
  public Set entries() {
    return properties.entrySet();
  }

  /**
   * The children as Map.Entry objects, child name to ConfigNode.
   */
  public Set childrenEntries() {
    return childNodes.entrySet();
  }

  public Collection children() {
    return childNodes.values();
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  /**
   * A null value removes the property.
   */
  public void setProperty(String name, Object value) {
    if (value == null) {
      properties.remove(name);
    } else {
      properties.put(name, value);
    }
  }

  public ConfigNode getChild(String name) {
    return (ConfigNode) childNodes.get(name);
  }

  /**
   * Replaces a child of the same name, keeping its place.
   */
  public void addChild(ConfigNode child) {
    childNodes.put(child.getName(), child);
  }

  public ConfigNode removeChild(String name) {
    return (ConfigNode) childNodes.remove(name);
  }
}

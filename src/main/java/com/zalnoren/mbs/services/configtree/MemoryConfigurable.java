/*
 * A Configurable that keeps its tree in memory, starting with an empty root node named after the
 * type. Besides replacing the whole tree it edits single nodes and properties by path.
 */
package com.zalnoren.mbs.services.configtree;

import java.util.Arrays;

public class MemoryConfigurable implements Configurable {

  private String type;
  /**
   * Null once the configuration has been cleared.
   */
  private ConfigNode root;

  public MemoryConfigurable(String type) {
    this.type = type;
    root = new ConfigNode(type);
  }

  public String getType() {
    return type;
  }

  public ConfigNode getConfig(String[] path) {
    ConfigNode node = root;
    for (int i = 0; path != null && node != null && i < path.length; i++) {
      node = node.getChild(path[i]);
    }
    return node;
  }

  public void setConfig(ConfigNode root) {
    this.root = root;
  }

  /**
   * Adds child under the node at path, replacing a child of the same name.
   */
  public Status setConfig(String[] path, ConfigNode child) {
    ConfigNode parent = getOrCreateConfig(path);
    if (parent == null) return new Status(false, "Node not found: " + location(path));
    parent.addChild(child);
    return new Status(true, "Node " + child.getName() + " is set in " + location(path));
  }

  public void removeConfig(String[] path) throws CftException {
    ConfigNode parent = path.length > 0 ? getConfig(Arrays.copyOf(path, path.length - 1)) : null;
    if (parent == null || parent.removeChild(path[path.length - 1]) == null) {
      throw new CftException("Node not found: " + location(path));
    }
  }

  public Object getProperty(String[] path, String name) {
    ConfigNode node = getConfig(path);
    return node == null ? null : node.getProperty(name);
  }

  /**
   * A null value removes the property.
   */
  public void setProperty(String[] path, String name, Object value) throws CftException {
    ConfigNode node = getOrCreateConfig(path);
    if (node == null) throw new CftException("Node not found: " + location(path));
    node.setProperty(name, value);
  }

  /**
   * At the root of a cleared configuration a new empty root is made first.
   */
  private ConfigNode getOrCreateConfig(String[] path) {
    if (root == null && path.length == 0) root = new ConfigNode(type);
    return getConfig(path);
  }

  private String location(String[] path) {
    return type + ":" + ConfigUtils.pathToString(path);
  }
}

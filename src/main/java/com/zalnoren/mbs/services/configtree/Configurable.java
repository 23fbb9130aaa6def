/*
 * A service that holds the configuration tree of one type. Paths name nodes below the root.
 */
package com.zalnoren.mbs.services.configtree;

public interface Configurable {

  public String getType();

  /**
   * Returns the node at path below the root (null or empty path: the root), or null when it does
   * not exist or the whole configuration has been cleared.
   */
  public ConfigNode getConfig(String[] path);

  /**
   * Replaces the whole configuration; null clears it.
   */
  public void setConfig(ConfigNode root);
}

/*
 * Administers the Configurable services: lists their types, and exports or imports their
 * configurations as single files or zip archives in the "xml" or "bin" format.
 */
package com.zalnoren.mbs.services.configtree;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public interface ConfigTreeAdmin {

  /**
   * The types of the registered Configurable services, sorted by name.
   */
  public String[] getConfigurableTypes();

  /**
   * Returns the Configurable of that type, or null when none is registered.
   */
  public Configurable getConfigurable(String type);

  /**
   * Writes the node at path (null: the root) of that type.
   */
  public Status exportConfig(String type, OutputStream out, String format, String[] path);

  /**
   * Reads one node; a null path replaces the whole configuration of that type, otherwise the node
   * is added as a child of the node at path.
   */
  public Status importConfig(String type, InputStream in, String format, String[] path);

  /**
   * Writes one entry TYPE.FORMAT per type (null: all types) holding its whole configuration.
   */
  public void exportZip(ZipOutputStream out, String[] types, String format) throws CftException;

  /**
   * Replaces the configuration of each type that has an entry and is wanted (null: all), giving
   * one Status per entry.
   */
  public Status[] importZip(ZipInputStream in, String[] types, String format);
}

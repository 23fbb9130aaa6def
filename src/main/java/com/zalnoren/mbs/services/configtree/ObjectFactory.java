/*
 * Converts property values to and from text, by type name.
 */
package com.zalnoren.mbs.services.configtree;

public interface ObjectFactory {

  public String getConfigTypeName(Object value);

  /**
   * Parses text into a value of the named type; text that is not of that type throws.
   */
  public Object parse(String text, String type);
}

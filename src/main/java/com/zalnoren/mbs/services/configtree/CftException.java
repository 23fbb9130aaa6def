/*
 * Thrown when a configuration tree operation cannot be done, such as removing a node that does not
 * exist or exporting an unknown type.
 */
package com.zalnoren.mbs.services.configtree;

public class CftException extends Exception {

  public CftException(String message) {
    super(message);
  }
}

/*
 * The outcome of a configuration tree operation, with a message for the user.
 */
package com.zalnoren.mbs.services.configtree;

public class Status {

  private boolean ok;
  private String message;

  public Status(boolean ok, String message) {
    this.ok = ok;
    this.message = message;
  }

  public boolean isOK() {
    return ok;
  }

  public String toString() {
    return (ok ? "OK: " : "ERROR: ") + message;
  }
}

/*
 * Error log of a bundle: writes each message with its exception to standard error.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {

  /**
   * The context names the bundle that logs; messages go to standard error whatever it is.
   */
  public Log(BundleContext bc) {
  }

  public void error(String message, Throwable t) {
    System.err.println(message + t);
  }
}

/*
 * Output helpers shared by command groups.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public class PCommandsUtils {

  /**
   * Pads a column: prints width - used spaces, and none when that is not positive.
   */
  public static void printSpaces(PrintStream out, int width, int used) {
    for (int i = used; i < width; i++) {
      out.print(' ');
    }
  }
}

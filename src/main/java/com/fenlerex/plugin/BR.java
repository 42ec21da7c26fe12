/*
 * Holds a single final int constant, _all, set to zero.
 */
package com.fenlerex.plugin;

public class BR {
  public static final int _all = 0;
}

/*
 * Holds data-binding BR IDs; the only entry is _all, with ID 0.
 */
package eu.veltero.maxitools;

public class BR {
  public static final int _all = 0;

}

/*
 * Holds one shared constant, debugEnabled, fixed at false.
 */
package net.tortevan;

public final class DebugFlags {

  public static final Boolean debugEnabled = false;

}

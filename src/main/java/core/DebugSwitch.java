/*
 * Source of the debug flag that DebugConfig.isDebug consults.
 */
package core;

public interface DebugSwitch {
  boolean isDebug();
}

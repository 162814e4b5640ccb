/*
 * Receives the parsed output of an activity result for a registered Launcher.
 */
package result;

public interface ActivityCallback<O> {
  void onActivityResult(O result);
}

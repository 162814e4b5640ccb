/*
 * Single-method callback that receives a computed value; BackgroundTask uses it to hand back a
 * job's result.
 */
package core;

public interface ResultCallback<T> {
  void onResult(T result);
}

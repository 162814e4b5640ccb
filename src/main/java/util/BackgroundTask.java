/*
 * Runs a job on a new thread and hands whatever it reports back to onResult on the main looper.
 */
package util;

import core.ResultCallback;

import java.util.function.Consumer;

/** 在后台线程执行任务，结果回到主线程的 onResult */
public abstract class BackgroundTask<T> {
  public abstract void onResult(T result);

  public void execute(Consumer<ResultCallback<T>> job) {
    DelayedRunner main = new DelayedRunner();
    // Each execute starts a fresh thread. onResult runs once per callback call, and never if the
    // job does not call back.
    new Thread(() -> job.accept(value -> main.post(() -> onResult(value)))).start();
  }
}

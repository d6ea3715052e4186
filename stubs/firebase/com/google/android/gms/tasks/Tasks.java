// Stand-in for Play services' Tasks, which no registry here serves: the stand-in tasks are already
// complete, so the timeout never runs out.
package com.google.android.gms.tasks;

import java.util.concurrent.TimeUnit;

public final class Tasks {
  private Tasks() {}

  /**
   * Ignores the timeout; Play services can fail the task.
   */
  public static <T> Task<T> withTimeout(Task<T> task, long timeout, TimeUnit unit) { return task; }
}

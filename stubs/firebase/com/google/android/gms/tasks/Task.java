// Stand-in for Play services' Task, which no registry here serves: a task already complete with
// its value, so success listeners run when they are added and failure listeners never do.
package com.google.android.gms.tasks;

public final class Task<T> {
  private final T value;

  private Task(T value) { this.value = value; }

  public static <T> Task<T> done(T value) { return new Task<>(value); }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    // The listener runs at once on the calling thread, before this method returns; Play services
    // instead posts it to the main thread, even when the task is already complete.
    listener.onSuccess(value);
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) { return this; }
}

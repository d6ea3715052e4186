// Stand-in for Play services' success listener, which no registry here serves.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
  void onSuccess(T value);
}

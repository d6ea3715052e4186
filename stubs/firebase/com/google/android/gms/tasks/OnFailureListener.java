// Stand-in for Play services' failure listener, which no registry here serves.
package com.google.android.gms.tasks;

public interface OnFailureListener {
  void onFailure(Exception error);
}

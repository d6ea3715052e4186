// Stand-in for Firebase Cloud Messaging, which no registry here serves: getToken completes at
// once with a random token; no message is ever delivered from outside.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging instance = new FirebaseMessaging();
  private boolean autoInit;

  public static FirebaseMessaging getInstance() { return instance; }

  public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

  /**
   * Gives a new token on each call; Firebase returns the same cached one.
   */
  public Task<String> getToken() { return Task.done(UUID.randomUUID().toString().replace("-", "")); }
}

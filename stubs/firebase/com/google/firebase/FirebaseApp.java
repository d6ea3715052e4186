// Stand-in for Firebase's FirebaseApp, which no registry here serves: keeps the initialized apps
// in memory, with only the members that the app calls.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
  private static final List<FirebaseApp> apps = new ArrayList<>();
  private final FirebaseOptions options;

  private FirebaseApp(FirebaseOptions options) { this.options = options; }

  public static synchronized List<FirebaseApp> getApps(Context context) { return new ArrayList<>(apps); }

  /**
   * Never rejects a repeat call; Firebase throws once a default app exists.
   */
  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    FirebaseApp app = new FirebaseApp(options);
    apps.add(app);
    return app;
  }
}

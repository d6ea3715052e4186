package com.calmevo.localmanager;

import android.app.Application;

public final class NotificationsApp extends Application {
  @Override public void onCreate() {
    super.onCreate();
    // An initialization failure is ignored so app startup goes on.
    try { PushMessages.initialize(this); } catch (Exception ignored) {}
  }
}

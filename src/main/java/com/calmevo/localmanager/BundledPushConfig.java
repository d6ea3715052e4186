/*
 * Returns the fixed push settings for this build: service base URL, app id, sender, API key and
 * project name.
 */
package com.calmevo.localmanager;

/**
 * This build's push settings. The Firebase values are placeholders for the bundled stand-in.
 */
final class BundledPushConfig {
  static String base() { return "https://push.example"; }

  static String appId() { return "1:000000000000:android:localmanager"; }

  static String sender() { return "000000000000"; }

  static String apiKey() { return "placeholder-api-key"; }

  static String project() { return "localmanager"; }
}

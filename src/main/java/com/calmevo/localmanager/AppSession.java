/*
 * Holds a process-wide unlock flag that, once set, stays set until the process ends.
 */
package com.calmevo.localmanager;

/**
 * Whether the app password has been entered in this process.
 */
final class AppSession {
  private static volatile boolean unlocked;

  static void unlock() { unlocked = true; }

  static boolean isUnlocked() { return unlocked; }
}

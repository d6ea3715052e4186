/*
 * Gives the website key built into this build through a single accessor.
 */
package com.calmevo.localmanager;

/**
 * This build bundles no website key; the user sets one in the website screen.
 */
final class BundledWebsiteKey {
  static String value() { return ""; }
}

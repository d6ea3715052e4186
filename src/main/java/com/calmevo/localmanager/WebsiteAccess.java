/*
 * Issues random one-time tickets and checks them against a map shared under the class lock.
 * issue() records the time since boot; consume() removes the ticket and accepts it when it is
 * under 60 s old.
 */
package com.calmevo.localmanager;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One-time tickets that let MainActivity open the website screen already unlocked.
 */
final class WebsiteAccess {
  private static final Map<String, Long> tickets = new HashMap<>();

  static synchronized String issue() {
    String ticket = UUID.randomUUID().toString().replace("-", "");
    // elapsedRealtime does not move when the wall clock is changed.
    tickets.put(ticket, SystemClock.elapsedRealtime());
    return ticket;
  }

  /**
   * A ticket is removed when it is read, so it is accepted once, and only within 60 s of issue.
   */
  static synchronized boolean consume(String ticket) {
    Long issued = ticket == null ? null : tickets.remove(ticket);
    return issued != null && SystemClock.elapsedRealtime() - issued < 60000;
  }
}

/*
 * Checks URLs and normalises card expiry text. https needs an https scheme and a host, trusted
 * also needs one fixed host, and allowPopup needs that plus the unlocked, foreground and main-view
 * flags.
 */
package com.calmevo.localmanager;

import java.net.URI;
import java.util.Locale;

final class WebsitePolicy {
  static boolean https(String url) {
    try {
      URI uri = new URI(url);
      // A string that fails to parse gives false through the catch; the scheme check ignores case.
      return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    } catch (Exception e) {
      return false;
    }
  }

  static boolean trusted(String url) {
    // URI.create runs only after https() has parsed the same string, because && stops first.
    return https(url) && "subscription.example".equalsIgnoreCase(URI.create(url).getHost());
  }

  static boolean allowPopup(boolean unlocked, boolean foreground, boolean mainView, String currentUrl) {
    return unlocked && foreground && mainView && trusted(currentUrl);
  }

  /**
   * "2027-05", "05/27" and "05/2027" all give "05/27"; anything else gives "".
   */
  static String expiry(String text) {
    String[] parts = text.trim().split("[-/]");
    if (parts.length != 2 || !parts[0].matches("[0-9]+") || !parts[1].matches("[0-9]+")) return "";
    // A four-digit first part means year first: "2027-05" gives month 05, year 2027 and "05/27".
    // Otherwise the first part is the month, so "5/27" gives "05/27" through %02d.
    boolean yearFirst = parts[0].length() == 4;
    String month = yearFirst ? parts[1] : parts[0];
    String year = yearFirst ? parts[0] : parts[1];
    if (month.length() > 2 || year.length() != 2 && year.length() != 4) return "";
    int value = Integer.parseInt(month);
    if (value < 1 || value > 12) return "";
    return String.format(Locale.ROOT, "%02d/%s", value, year.substring(year.length() - 2));
  }
}

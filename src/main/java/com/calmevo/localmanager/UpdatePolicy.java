/*
 * Trims a service URL, failing unless it is HTTPS with a host.
 */
package com.calmevo.localmanager;

final class UpdatePolicy {
  static String https(String url) throws Exception {
    String value = url.trim();
    if (!WebsitePolicy.https(value)) throw new Exception("服务地址须为 HTTPS");
    return value;
  }
}

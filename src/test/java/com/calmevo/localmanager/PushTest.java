/*
 * Covers notice delivery in its two modes. When GoogleApiAvailabilityLight.result is 0, the 通知
 * button registers the device for realtime push. When it is 1, the app falls back to polling,
 * through the persisted InboxJob and while MainActivity is in front. Platform events come from a
 * currency convert change, and notices are counted through Robolectric's NotificationManager
 * shadow, so each event id must post exactly once. The tests that change shared static state, the
 * availability result and StubServer.devices, put it back.
 */
package com.calmevo.localmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * Bumped on every event so no two convert requests are alike: 100.00, then 101.00, and so on
   * across the JVM.
   */
  private static int amount = 100;

  /**
   * The result field is static, so the 1 set by polling() would otherwise carry into the next
   * test.
   */
  @After public void available() { GoogleApiAvailabilityLight.result = 0; }

  private static List<Notification> notices() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /** One new platform event. */
  private static void event(Harness app) throws Exception {
    app.change("convert", new JSONObject().put("fromCurrency", "USD").put("toCurrency", "EUR").put("amount", (amount++) + ".00"));
  }

  /**
   * Waits for the given status text; until() fails the test if it never appears.
   */
  private static Harness connect(Harness app, String status) throws Exception {
    app.click("通知");
    Harness.until(() -> app.shows(status));
    return app;
  }

  private static Harness polling() throws Exception {
    GoogleApiAvailabilityLight.result = 1;
    return connect(Harness.launch().unlocked().configured(), "已连接 · 定时同步");
  }

  @Test public void connectRegistersTheDeviceForRealtimePush() throws Exception {
    Harness app = connect(Harness.launch().unlocked().configured(), "通知：已连接 · 实时推送");
    Vault vault = new Vault(app.activity);
    // Registration stored the FCM token under the device id, and the app keeps both in its Vault.
    assertEquals(vault.get("push_fcm_token"), StubServer.devices.get(vault.get("push_device_id")));
  }

  @Test public void connectFallsBackToTheInboxJob() throws Exception {
    Harness app = polling();
    // Polling mode is remembered in calmevo_notifications and the job is persisted, so it survives
    // a reboot; connecting alone posts nothing.
    assertTrue(app.activity.getSharedPreferences("calmevo_notifications", Context.MODE_PRIVATE).getBoolean("polling", false));
    assertTrue(app.activity.getSystemService(JobScheduler.class).getPendingJob(InboxJob.ID).isPersisted());
    assertEquals(0, notices().size());
  }

  @Test public void inboxJobPostsEachNewEventOnce() throws Exception {
    Harness app = polling();
    event(app);
    // The job runs twice on the same event with null parameters, and the count stays at 1, so the
    // second run must skip what the first posted.
    for (int run = 0; run < 2; run++) {
      InboxJob job = Robolectric.buildService(InboxJob.class).create().get();
      job.onStartJob(null);
      Harness.until(() -> shadowOf(job).getIsJobFinished());
      assertEquals(1, notices().size());
    }
    // Platform events post on the calmevo_events channel.
    assertEquals("calmevo_events", notices().get(0).getChannelId());
  }

  @Test public void mainActivityPollsWhileInFront() throws Exception {
    Harness app = polling();
    event(app);
    // Pausing and resuming the activity is enough to make it poll and post the new event.
    app.controller.pause().resume();
    Harness.until(() -> notices().size() == 1);
  }

  @Test public void tappedNoticeShowsTheEventOnceUnlocked() throws Exception {
    Harness app = polling();
    event(app);
    // The event list is read first so the test knows which event id the tapped notice should lead
    // to.
    JSONArray events = new JSONArray(app.send("/api/events", "{}"));
    app.controller.pause().resume();
    Harness.until(() -> notices().size() == 1);
    // The notice's saved intent is opened as a fresh launch after clearing the unlock flag: the
    // lock screen comes first, and the event's JSON appears only after unlocking.
    Intent tapped = shadowOf(notices().get(0).contentIntent).getSavedIntent();
    Harness.reset(AppSession.class, "unlocked", false);
    Harness opened = Harness.open(tapped);
    assertTrue(opened.shows("解锁 CALMEVO"));
    opened.unlocked();
    Harness.until(() -> opened.shows("\"eventType\": \"ACCOUNT.CONVERTED\""));
    assertTrue(opened.shows(events.getJSONObject(0).getString("eventId")));
  }

  @Test public void messagingServiceRegistersTokensAndPostsMessagesOnce() throws Exception {
    Harness.launch().unlocked().configured();
    PushMessages service = Robolectric.buildService(PushMessages.class).create().get();
    // A refreshed token is sent to the server for this device.
    service.onNewToken("token-from-refresh");
    Harness.until(() -> StubServer.devices.containsValue("token-from-refresh"));
    // The second message repeats the event id without a kind and posts nothing; the first, with
    // kind verification, goes to the calmevo_verification channel.
    service.onMessageReceived(new RemoteMessage(Map.of("event_id", "evt_message_1", "kind", "verification")));
    service.onMessageReceived(new RemoteMessage(Map.of("event_id", "evt_message_1")));
    assertEquals(1, notices().size());
    assertEquals("calmevo_verification", notices().get(0).getChannelId());
  }

  @Test public void failuresShowOnlyTheServersOwnMessages() throws Exception {
    Harness app = Harness.launch().unlocked();
    // A wrong webhook secret gives the verification failure; once configured() restores the real
    // secret, a dropped connection gives the network message.
    new Vault(app.activity).put("webhookSecret", "whsec_wrong");
    connect(app, "通知验证失败，请核对 Webhook Secret 和手机时间");
    app.configured();
    System.setProperty("stubs.drop", "next");
    connect(app, "通知服务器连接失败，请检查网络后重试");
    // The loop fills devices up to five entries, and the device id is changed to one not yet
    // registered, so connecting now hits the device limit; devices is static, so it is cleared at
    // the end.
    for (int i = 0; StubServer.devices.size() < 5; i++) StubServer.devices.put("other-device-" + i, "token");
    new Vault(app.activity).put("push_device_id", "another-device");
    connect(app, "通知设备名额已满，请先移除旧设备");
    StubServer.devices.clear();
  }

  @Test public void seenEventsAreCappedAt300AndDeniedNoticesStayQuiet() throws Exception {
    Harness.launch();
    PushMessages service = Robolectric.buildService(PushMessages.class).create().get();
    // 301 distinct events, ids 0 to 300, each post once, but the seen set keeps only 300 of them.
    for (int i = 0; i <= 300; i++) service.onMessageReceived(new RemoteMessage(Map.of("event_id", "evt_cap_" + i)));
    Set<String> seen = service.getSharedPreferences("calmevo_notification_cursor", Context.MODE_PRIVATE).getStringSet("seen", null);
    assertEquals(300, seen.size());
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    // With permission denied nothing posts and the count stays at 301; the id is not remembered as
    // seen, because after granting again the same id posts and the count reaches 302.
    service.onMessageReceived(new RemoteMessage(Map.of("event_id", "evt_denied")));
    assertEquals(301, notices().size());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    service.onMessageReceived(new RemoteMessage(Map.of("event_id", "evt_denied")));
    assertEquals(302, notices().size());
  }
}

/*
 * Checks the main screen's lock and connection flows through Harness, and tests Vault and
 * RefreshPolicy directly. Tests that need a second launch reset AppSession.unlocked and call
 * Harness.again(), so stored state carries over while the in-memory unlock does not.
 */
package com.calmevo.localmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launcherShowsTheLockScreen() throws Exception {
    Harness app = Harness.launch();
    assertTrue(app.shows("设置 APP 访问密码"));
    assertNotNull(app.find("设置密码"));
    assertEquals(null, app.find("发送"));
  }

  @Test public void firstRunSetsThePasswordAndUnlocks() throws Exception {
    Harness app = Harness.launch();
    // A five-character password is refused with a minimum-length message and the screen stays
    // locked, so unlocked() can still set the real one.
    app.enter("12345");
    assertTrue(app.shows("密码至少 6 位。"));
    app.unlocked();
    // Stored preferences survive, so the relaunch shows the unlock button instead of first-run
    // setup and accepts the same password.
    Harness.reset(AppSession.class, "unlocked", false);
    Harness next = Harness.again();
    assertNotNull(next.find("解锁"));
    next.unlocked();
  }

  @Test public void wrongPasswordsAreCountedThenWait() throws Exception {
    Harness.launch().unlocked();
    Harness.reset(AppSession.class, "unlocked", false);
    Harness app = Harness.again();
    // After five wrong tries even the right password is refused with a 30-second wait.
    for (int i = 0; i < 5; i++) {
      app.enter("wrong-password");
      assertTrue(app.shows("密码不正确，请重试。"));
    }
    app.enter(Harness.PASSWORD);
    assertTrue(app.shows("请 30 秒后再试。"));
  }

  @Test public void connectionSettingsConfigureTheCardPlatform() throws Exception {
    Harness app = Harness.launch().unlocked();
    // Before the settings dialog the platform reports itself unconfigured; configured() turns on
    // both the API and webhook flags.
    assertFalse(app.json("/api/services", "{}").getBoolean("apiConfigured"));
    JSONObject services = app.configured().json("/api/services", "{}");
    assertTrue(services.getBoolean("apiConfigured"));
    assertTrue(services.getBoolean("webhookConfigured"));
  }

  @Test public void vaultEncryptsWhatItKeeps() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Vault vault = new Vault(context);
    String sealed = vault.encrypt("卡片 secret");
    // Two encryptions of the same text differ, yet both decrypt; a second Vault on the same
    // context reads what the first wrote.
    assertNotEquals(sealed, vault.encrypt("卡片 secret"));
    assertEquals("卡片 secret", vault.decrypt(sealed));
    vault.put("apiSecret", StubServer.API_SECRET);
    assertEquals(StubServer.API_SECRET, new Vault(context).get("apiSecret"));
    // The secret must not appear in plain text anywhere in the calmevo_vault preferences, and an
    // unset key reads as an empty string.
    assertFalse(context.getSharedPreferences("calmevo_vault", Context.MODE_PRIVATE).getAll().toString().contains(StubServer.API_SECRET));
    assertEquals("", vault.get("unset"));
  }

  @Test public void refreshPolicyPicksTheFastestModeUpTo120() {
    // choose(current, modes) returns an index into modes, or -1. With 60 current, {60,120,144}
    // gives 1 because 144 is over the cap. NaN, 0 and negative rates are skipped, so 90 at index 1
    // wins. Ties keep the first, index 0, and 120.4 counts as within the cap while 120.6 does not.
    // With 144 current, {60,90,144} gives -1 but {60,120} gives 1, and an empty list gives -1.
    assertEquals(1, RefreshPolicy.choose(60f, new float[]{60f, 120f, 144f}));
    assertEquals(1, RefreshPolicy.choose(60f, new float[]{Float.NaN, 90f, 0f, -1f}));
    assertEquals(0, RefreshPolicy.choose(60f, new float[]{90f, 90f, 60f}));
    assertEquals(2, RefreshPolicy.choose(60f, new float[]{60f, 120.6f, 120.4f}));
    assertEquals(-1, RefreshPolicy.choose(144f, new float[]{60f, 90f, 144f}));
    assertEquals(1, RefreshPolicy.choose(144f, new float[]{60f, 120f}));
    assertEquals(-1, RefreshPolicy.choose(60f, new float[]{}));
  }
}

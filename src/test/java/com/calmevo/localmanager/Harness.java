/*
 * Harness drives MainActivity the way a user would, so tests reach the app only through its
 * screens. launch() clears the static state that survives between tests and starts the activity
 * from the launcher intent. unlocked() then types PASSWORD and configured() fills the connection
 * settings dialog. send() and json() type a path and body into the request console and read its
 * output. Calls must follow that order, since the console and the settings button exist only once
 * the lock screen is gone. Everything runs on Robolectric's main looper, which idle() advances and
 * until() keeps advancing while background work finishes.
 */
package com.calmevo.localmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** Starts the app from its launcher intent against the stub server and works its screen. */
final class Harness {
  /**
   * The first unlock of a fresh launch stores this as the app password, and later launches must
   * give it again; MainActivityTest shows that a five-character password is refused.
   */
  static final String PASSWORD = "secret123";
  /**
   * Never reset, so postal codes keep growing across every test in the JVM: 73301 for the first
   * card, 73302 for the next, and so on.
   */
  private static int holders;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  private Harness(Intent intent) {
    // setup() takes the activity through create, start and resume; the idle() below lets work
    // posted during those steps run before the test looks at the screen.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    idle();
  }

  /** A fresh process: the app's in-memory state is cleared, the stored state is Robolectric's new one. */
  static Harness launch() throws Exception {
    StubServer.start();
    // Static fields outlive a test within the JVM, so the unlock flag and the push status are put
    // back by reflection.
    reset(AppSession.class, "unlocked", false);
    reset(PushMessages.class, "currentStatus", null);
    // Granted up front so notifications post unless a test denies them.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    return again();
  }

  /** Launches again within the same process. */
  static Harness again() {
    // Static state is left as it is, so a test that wants the lock screen again must first reset
    // AppSession.unlocked.
    return new Harness(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.calmevo.localmanager"));
  }

  static Harness open(Intent intent) { return new Harness(intent); }

  /**
   * Works only on static fields, because the receiver given to set() is null, and only on fields
   * the class declares itself, because getDeclaredField ignores inherited ones.
   */
  static void reset(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /**
   * Advances the main looper's clock by 25 ms and runs whatever becomes due in that window,
   * delayed posts included.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25)); }

  /**
   * Checks after each idle, so a condition already met costs one idle; otherwise it tries up to
   * 800 rounds of 25 ms looper time plus 25 ms real sleep, about 20 seconds of wall time, before
   * failing.
   */
  static void until(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 800; i++) {
      idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(25);
    }
    fail("timed out");
  }

  /** The views of a type in a tree, in drawing order. */
  static <T extends View> List<T> views(View view, Class<T> type) {
    // Pre-order, depth first: a group is listed before its children, and children in index order.
    List<T> out = new ArrayList<>();
    if (type.isInstance(view)) out.add(type.cast(view));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
    return out;
  }

  /**
   * Covers buttons and input fields too, since both extend TextView.
   */
  List<TextView> texts() { return views(activity.findViewById(android.R.id.content), TextView.class); }

  TextView find(String text) {
    // Returns the first match in tree order, by exact text or by hint, which is how the console's
    // empty input fields are found; null when nothing matches.
    for (TextView view : texts()) if (view.getText().toString().equals(text) || text.equals(String.valueOf(view.getHint()))) return view;
    return null;
  }

  boolean shows(String text) {
    // Substring match on the text only; hints are not searched.
    for (TextView view : texts()) if (view.getText().toString().contains(text)) return true;
    return false;
  }

  void click(String label) {
    TextView view = find(label);
    // Fails with all texts in the tree listed when the label is missing or names something other
    // than a Button.
    if (!(view instanceof Button)) fail("no button " + label + " in " + texts());
    view.performClick();
    idle();
  }

  /** Types into the lock screen and presses its button; waits for the click's result. */
  void enter(String password) throws Exception {
    // Assumes the lock screen's layout: the first input is the password, the first button submits
    // it, and the status line is the TextView right after the input in tree order.
    List<TextView> views = texts();
    EditText input = views(activity.findViewById(android.R.id.content), EditText.class).get(0);
    Button button = views(activity.findViewById(android.R.id.content), Button.class).get(0);
    TextView status = views.get(views.indexOf(input) + 1);
    // Cleared first so that an earlier message cannot end the wait below.
    status.setText("");
    input.setText(password);
    button.performClick();
    // Done when either the console's send button appears, meaning unlocked, or the status line
    // shows a message such as a refusal.
    until(() -> find("发送") != null || status.getText().length() > 0);
  }

  Harness unlocked() throws Exception {
    enter(PASSWORD);
    // enter() also returns on a refusal, so this checks that the lock really went away.
    if (find("发送") == null) fail("still locked: " + texts());
    return this;
  }

  Harness configured() throws Exception {
    click("连接设置");
    // The dialog's first three inputs take the API key, API secret and webhook secret in that
    // order, and its positive button saves them.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
    String[] values = {StubServer.API_KEY, StubServer.API_SECRET, StubServer.WEBHOOK_SECRET};
    for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    return this;
  }

  /** Sends through the request console and returns what it shows. */
  String send(String path, Object body) throws Exception {
    ((EditText) find("接口路径，例如 /api/services")).setText(path);
    ((EditText) find("JSON 请求内容")).setText(body.toString());
    // The output is the last TextView in the tree and is picked before the click; the wait relies
    // on the click showing "正在请求…" before the reply arrives, or the previous output would be read
    // at once.
    TextView output = texts().get(texts().size() - 1);
    click("发送");
    until(() -> !output.getText().toString().equals("正在请求…"));
    return output.getText().toString();
  }

  /** Prepares and executes a card change; returns the executed intent. */
  JSONObject change(String operation, JSONObject payload) throws Exception {
    // Two console round trips: prepare answers with a token, and execute consumes it.
    String token = json("/api/prepare", new JSONObject().put("operation", operation).put("payload", payload)).getString("token");
    return json("/api/execute", new JSONObject().put("token", token));
  }

  /** A new holder and a prepaid card with 100.00; returns the card's id. */
  String newCard() throws Exception {
    // Each holder differs, so the app does not reuse an earlier identical request.
    JSONObject holder = change("cardholder-create", new JSONObject("{firstName:'Li',lastName:'Wei',address:'1 Main St',city:'Austin',state:'TX',country:'US'}").put("postalCode", String.valueOf(73301 + holders++)));
    // The card is issued to the holder just created, read from result.data.holderId of that
    // change, with a 100.00 recharge.
    JSONObject apply = change("apply", new JSONObject().put("cardBinId", StubServer.CARD_BIN).put("cardType", "PREPAID").put("cardCount", 1)
        .put("rechargeAmount", "100.00").put("remark", "测试卡").put("holderId", holder.getJSONObject("result").getJSONObject("data").getLong("holderId")));
    // apply-status is asked with the apply's reference as requestNo, and the first card id it
    // lists is taken as the new card.
    return json("/api/query", new JSONObject().put("operation", "apply-status").put("payload", new JSONObject().put("requestNo", apply.getString("reference"))))
        .getJSONArray("cardIds").getString(0);
  }

  /**
   * send() shows refusals as plain text; turning a parse failure into an AssertionError with the
   * path and text makes the test fail with the app's own message.
   */
  JSONObject json(String path, Object body) throws Exception {
    String text = send(path, body);
    try {
      return new JSONObject(text);
    } catch (Exception e) {
      throw new AssertionError(path + ": " + text);
    }
  }
}

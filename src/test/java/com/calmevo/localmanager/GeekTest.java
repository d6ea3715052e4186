/*
 * Exercises the GPT subscription routes by typing them into the request console of an unlocked
 * app, so every call takes the same path a user's request would. The helpers build on each other.
 * subscribed() adds the platform credentials, then the service address and token. prepare()
 * imports SESSION and asks for an order token on a card, and pay() validates that token before
 * executing it with confirmed set. Cards come from Harness.newCard(), each prepaid with 100.00,
 * which the balance check counts down from. Tests set the stubs.expiry and stubs.drop system
 * properties to vary card expiry forms and to drop a connection.
 */
package com.calmevo.localmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GeekTest {
  /**
   * Lenient JSON with single quotes and bare keys, which org.json's JSONObject accepts; it is
   * nested as the "session" field of /gpt/import, and its tokens differ from the 'x'/'y' pair that
   * cardsDefaultAndImport expects to be refused.
   */
  private static final String SESSION = "{accessToken:'access-token-1',sessionToken:'session-token-1',user:{email:'buyer@example.com'}}";

  /**
   * System properties live for the whole JVM, so a stubs.expiry set in one test would otherwise
   * carry into the next.
   */
  @After public void plainExpiry() { System.clearProperty("stubs.expiry"); }

  /**
   * Order matters: configured() only works after unlocked(), because the settings dialog is
   * reached from the unlocked screen, and the GPT service is configured last; json() throws an
   * AssertionError on any non-JSON reply, so a refused configure stops the test here.
   */
  private static Harness subscribed() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    app.json("/gpt/configure", new JSONObject().put("server", "https://gpt.example").put("token", StubServer.GPT_TOKEN));
    return app;
  }

  /**
   * The session is imported on every call because a successful execute leaves has_session false,
   * as executeChargesThePlatformCard asserts; the returned token names the prepared order for the
   * later routes.
   */
  private static String prepare(Harness app, String card) throws Exception {
    app.json("/gpt/import", new JSONObject().put("session", new JSONObject(SESSION)));
    return app.json("/gpt/prepare", new JSONObject().put("card_id", card)).getString("token");
  }

  /**
   * Validation must come before execution, and its reply is only required to be JSON; the result
   * is the execute reply, which carries status, order, token and task_id.
   */
  private static JSONObject pay(Harness app, String card) throws Exception {
    String token = prepare(app, card);
    app.json("/gpt/validate", new JSONObject().put("token", token));
    return app.json("/gpt/execute", new JSONObject().put("token", token).put("confirmed", true));
  }

  @Test public void configureKeepsAnHttpsServerAndItsToken() throws Exception {
    Harness app = Harness.launch().unlocked();
    // send() is used because refusals come back as a bare message, which json() would turn into an
    // AssertionError.
    assertEquals("服务地址须为 HTTPS", app.send("/gpt/configure", "{server:'http://gpt.example',token:'" + StubServer.GPT_TOKEN + "'}"));
    assertEquals("请填写服务访问凭据", app.send("/gpt/configure", "{server:'https://gpt.example',token:'short'}"));
    // Neither refused call stored anything, so configured is still false.
    assertFalse(app.json("/gpt/config-info", "{}").getBoolean("configured"));
    // An address ending in a slash is accepted.
    app.json("/gpt/configure", new JSONObject().put("server", "https://gpt.example/").put("token", StubServer.GPT_TOKEN));
    // An empty token gets a JSON reply rather than the short-token refusal, and the checks below
    // expect the service to stay configured and healthy after it.
    app.json("/gpt/configure", "{server:'https://gpt.example',token:''}");
    assertTrue(app.json("/gpt/config-info", "{}").getBoolean("configured"));
    assertEquals("ok", app.json("/gpt/health", "{}").getString("status"));
  }

  @Test public void cardsDefaultAndImport() throws Exception {
    Harness app = subscribed();
    String card = app.newCard();
    app.json("/gpt/default", new JSONObject().put("card_id", card));
    JSONObject cards = app.json("/gpt/cards", "{}");
    // The newest card is expected last in the list, and after /gpt/default both it and the
    // default_card field name that card.
    JSONObject last = cards.getJSONArray("cards").getJSONObject(cards.getJSONArray("cards").length() - 1);
    assertEquals(card, last.getString("card_id"));
    assertTrue(last.getBoolean("eligible"));
    assertEquals(card, cards.getString("default_card"));
    // The refusal arrives as JSON with an "error" field and the regex keeps only that message; if
    // the field is absent, replaceAll leaves the whole text, so the failed assertion shows it. A
    // refused session is not stored, so has_session stays false.
    assertEquals("Session 无效，请重新导入", app.send("/gpt/import", "{session:{accessToken:'x',sessionToken:'y',user:{email:'buyer@example.com'}}}").replaceAll(".*\"error\":\"([^\"]*)\".*", "$1"));
    assertFalse(app.json("/gpt/config-info", "{}").getBoolean("has_session"));
    // A good import answers with the account's email, and only then does has_session turn true.
    assertEquals("buyer@example.com", app.json("/gpt/import", new JSONObject().put("session", new JSONObject(SESSION))).getJSONObject("account").getString("email"));
    assertTrue(app.json("/gpt/config-info", "{}").getBoolean("has_session"));
  }

  @Test public void executeChargesThePlatformCard() throws Exception {
    Harness app = subscribed();
    String card = app.newCard();
    JSONObject paid = pay(app, card);
    assertEquals("SUCCEEDED", paid.getString("status"));
    // Success in one call means no polling is asked for.
    assertFalse(paid.getJSONObject("order").getBoolean("polling_required"));
    JSONObject info = app.json("/gpt/config-info", "{}");
    // After success the resume token is emptied and the session is dropped, which is why prepare()
    // imports it again.
    assertEquals("", info.getString("resume_token"));
    assertFalse(info.getBoolean("has_session"));
    // newCard() loads 100.00, so a balance of 80.00 means this payment took 20.00 from the card.
    assertEquals("80.00", app.json("/api/dashboard-balances", new JSONObject().put("cardIds", new JSONArray().put(card))).getJSONArray("list").getJSONObject(0).getString("balance"));
    assertTrue(app.json("/api/sensitive", new JSONObject().put("operation", "verification-code").put("payload", new JSONObject().put("cardId", card))).getString("verificationCode").matches("[0-9]{6}"));
    // recover on a finished token reports the same SUCCEEDED status, and the newest order is
    // expected first in /gpt/orders.
    assertEquals("SUCCEEDED", app.json("/gpt/recover", new JSONObject().put("token", paid.getString("token"))).getString("status"));
    assertEquals(paid.getString("token"), app.json("/gpt/orders", "{}").getJSONArray("orders").getJSONObject(0).getString("token"));
    // Reading the verification task records its id as resume_task; /gpt/status on the same task
    // then clears it.
    JSONObject task = app.json("/gpt/verification", new JSONObject().put("task_id", paid.getString("task_id")));
    assertEquals("SUCCEEDED", task.getString("status"));
    assertEquals(paid.getString("task_id"), app.json("/gpt/config-info", "{}").getString("resume_task"));
    app.json("/gpt/status", new JSONObject().put("task_id", paid.getString("task_id")));
    assertEquals("", app.json("/gpt/config-info", "{}").getString("resume_task"));
  }

  @Test public void cancelEndsAPreparedOrder() throws Exception {
    Harness app = subscribed();
    String token = prepare(app, app.newCard());
    // A cancelled order stays cancelled: executing it with confirmation returns CANCELLED instead
    // of charging.
    assertEquals("CANCELLED", app.json("/gpt/cancel", new JSONObject().put("token", token)).getString("status"));
    assertEquals("CANCELLED", app.json("/gpt/execute", new JSONObject().put("token", token).put("confirmed", true)).getString("status"));
  }

  @Test public void cardExpiryFormsAndMissingFields() throws Exception {
    Harness app = subscribed();
    // "05/27" and "2027-05" both go through to payment; "0527" has no separator, a form that
    // WebsiteTest also expects WebsitePolicy.expiry to reject.
    System.setProperty("stubs.expiry", "05/27");
    assertEquals("SUCCEEDED", pay(app, app.newCard()).getString("status"));
    System.setProperty("stubs.expiry", "2027-05");
    assertEquals("SUCCEEDED", pay(app, app.newCard()).getString("status"));
    System.setProperty("stubs.expiry", "0527");
    String token = prepare(app, app.newCard());
    // The problem reply is JSON with a code and the missing field names in order.
    JSONObject problem = new JSONObject(app.send("/gpt/validate", new JSONObject().put("token", token)));
    assertEquals("CARD_FIELDS_MISSING", problem.getString("code"));
    assertEquals("[\"exp_month\",\"exp_year\"]", problem.getJSONArray("missing").toString());
    // Giving exp_month and exp_year as numbers with the same token lets validation pass, so the
    // token survives a failed validation.
    assertEquals("VALIDATED", app.json("/gpt/validate", new JSONObject().put("token", token).put("exp_month", 5).put("exp_year", 2027)).getString("status"));
  }

  @Test public void refusalsAndUncertainty() throws Exception {
    Harness app = subscribed();
    // An unknown /gpt route is refused with a bare message.
    assertEquals("不支持此订阅操作", app.send("/gpt/unknown", "{}"));
    JSONObject paid = pay(app, app.newCard());
    // A finished order is answered as it stands: the card secrets are not read, so a wrong webhook
    // secret does not matter.
    new Vault(app.activity).put("webhookSecret", "whsec_wrong");
    // The successful pay() cleared the session, so it is imported again before asking about the
    // finished order.
    app.json("/gpt/import", new JSONObject().put("session", new JSONObject(SESSION)));
    assertEquals("SUCCEEDED", app.json("/gpt/execute", new JSONObject().put("token", paid.getString("token")).put("confirmed", true)).getString("status"));
    // With stubs.drop set to "next", the test expects the next request to come back as
    // GATEWAY_CONNECTION with uncertain set to true.
    System.setProperty("stubs.drop", "next");
    JSONObject lost = new JSONObject(app.send("/gpt/health", "{}"));
    assertEquals("GATEWAY_CONNECTION", lost.getString("code"));
    assertTrue(lost.getBoolean("uncertain"));
  }
}

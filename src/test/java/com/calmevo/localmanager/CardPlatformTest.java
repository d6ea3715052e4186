/*
 * Runs the card flows end to end under Robolectric, sending requests through Harness and checking
 * JSON answers and error texts. Every test starts from a launched, unlocked and configured
 * harness, and most create a card first. Queries go through /api/query with an operation and
 * payload, changes through the harness's change helper, and sensitive reads through
 * /api/sensitive. Together the tests cover listing and balances, change statuses and history,
 * secret masking, the clipboard copy path, validation messages, rejected or dropped changes, and
 * reuse of prepared tokens.
 */
package com.calmevo.localmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ClipDescription;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardPlatformTest {
  /**
   * Re-parsing payload.toString() lets callers pass either a JSONObject or a JSON string such as
   * "{}".
   */
  private static JSONObject query(Harness app, String operation, Object payload) throws Exception {
    return app.json("/api/query", new JSONObject().put("operation", operation).put("payload", new JSONObject(payload.toString())));
  }

  /**
   * Reads result.data from a change's answer, where created ids such as holderId and budgetId
   * appear.
   */
  private static JSONObject data(JSONObject intent) throws Exception { return intent.getJSONObject("result").getJSONObject("data"); }

  @Test public void cardQueries() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    String card = app.newCard();
    JSONObject dashboard = app.json("/api/dashboard", "{}");
    // The new card is the last in the dashboard list, and its balance is null there; balances come
    // from a separate call.
    JSONObject listed = dashboard.getJSONArray("cards").getJSONObject(dashboard.getJSONArray("cards").length() - 1);
    assertEquals(card, listed.getString("cardId"));
    assertTrue(listed.isNull("balance"));
    JSONObject cards = query(app, "cards", new JSONObject().put("cardId", card));
    // The listing masks the holder's address while leaving the card status readable.
    assertEquals("[已隐藏]", cards.getJSONArray("list").getJSONObject(0).getString("address"));
    assertEquals("ACTIVE", cards.getJSONArray("list").getJSONObject(0).getString("cardStatus"));
    // Both the query route and the dashboard route report the new card's 100.00 balance.
    assertEquals("100.00", query(app, "card-balances", new JSONObject().put("cardIds", new JSONArray().put(card))).getJSONArray("list").getJSONObject(0).getString("balance"));
    assertEquals("100.00", app.json("/api/dashboard-balances", new JSONObject().put("cardIds", new JSONArray().put(card))).getJSONArray("list").getJSONObject(0).getString("balance"));
    assertEquals("USD", query(app, "balance", "{}").getJSONArray("list").getJSONObject(0).getString("currency"));
    assertEquals("USD", app.json("/api/dashboard-account", "{}").getJSONArray("list").getJSONObject(0).getString("currency"));
  }

  @Test public void cardChanges() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    String card = app.newCard();
    JSONObject budget = app.change("budget-create", new JSONObject("{budgetName:'广告',currency:'USD',amount:'50.00'}"));
    assertEquals("SUCCEEDED", budget.getString("status"));
    JSONObject holder = app.change("cardholder-create", new JSONObject("{firstName:'Ann',lastName:'Lee',address:'2 Oak St',city:'Reno',postalCode:'89501',country:'US'}"));
    assertEquals("SUCCEEDED", holder.getString("status"));
    // The apply request uses the budget and holder ids returned by the two changes above.
    JSONObject applied = app.change("apply", new JSONObject().put("cardBinId", 1001).put("cardType", "BUDGET").put("cardCount", 1).put("holderId", data(holder).getLong("holderId"))
        .put("budgetId", data(budget).getLong("budgetId")).put("cardGroupId", 2001));
    assertEquals("SUCCEEDED", applied.getString("status"));
    // A 25.00 recharge on the 100.00 card produces the 125.00 balance checked below.
    assertEquals("BALANCE_UPDATED", app.change("card-funds", new JSONObject().put("cardId", card).put("operationType", "RECHARGE").put("amount", "25.00")).getString("status"));
    assertEquals("STATE_UPDATED", app.change("card-remark", new JSONObject().put("cardId", card).put("remark", "订阅卡")).getString("status"));
    assertEquals("ACCEPTED", app.change("card-limit", new JSONObject().put("cardId", card).put("dayLimit", "30").put("perTransLimit", "25")).getString("status"));
    assertEquals("ACCEPTED", app.change("convert", new JSONObject("{fromCurrency:'USD',toCurrency:'EUR',amount:'10.00'}")).getString("status"));
    JSONObject frozen = app.change("card-status", new JSONObject().put("cardId", card).put("operationType", "FREEZE"));
    assertEquals("STATE_UPDATED", frozen.getString("status"));
    // Asking /api/intent with the freeze's token reports the same final status again.
    assertEquals("STATE_UPDATED", app.json("/api/intent", new JSONObject().put("token", frozen.getString("token"))).getString("status"));
    JSONObject cards = query(app, "cards", new JSONObject().put("cardId", card)).getJSONArray("list").getJSONObject(0);
    assertEquals("FROZEN", cards.getString("cardStatus"));
    assertEquals("订阅卡", cards.getString("remark"));
    assertEquals("125.00", cards.getString("balance"));
    // The latest change, card-status, heads the task list; the test expects 5 tasks and 10 history
    // entries.
    JSONArray tasks = new JSONArray(app.send("/api/tasks", "{}"));
    assertEquals("card-status", tasks.getJSONObject(0).getString("operation"));
    assertEquals(5, tasks.length());
    assertEquals(10, new JSONArray(app.send("/api/history", "{}")).length());
  }

  @Test public void cardSecrets() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    String card = app.newCard();
    JSONObject secret = app.json("/api/sensitive", new JSONObject().put("operation", "private-info").put("payload", new JSONObject().put("cardId", card)));
    String mask = query(app, "cards", new JSONObject().put("cardId", card)).getJSONArray("list").getJSONObject(0).getString("cardNoMask");
    assertTrue(secret.getString("cardNumber").matches("[0-9]{16}"));
    // The full number's last four digits match the masked number from the card listing.
    assertTrue(secret.getString("cardNumber").endsWith(mask.substring(mask.length() - 4)));
    assertTrue(secret.getString("expiryDate").matches("20[0-9]{2}-[0-9]{2}"));
    assertTrue(secret.getString("cvv").matches("[0-9]{3}"));
    // An error comes back as plain message text, with the status code in brackets.
    assertEquals("暂无验证码（400）", app.send("/api/sensitive", new JSONObject().put("operation", "verification-code").put("payload", new JSONObject().put("cardId", card))));
  }

  @Test public void cardProfileAndCopy() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    String card = app.newCard();
    // The platform's city shows until a saved profile overrides it; address keeps the platform's
    // value after only city is saved.
    assertEquals("Austin", app.json("/api/card-profile", new JSONObject().put("cardId", card)).getString("city"));
    app.json("/api/card-profile", new JSONObject().put("cardId", card).put("profile", new JSONObject().put("city", "Dallas")));
    JSONObject profile = app.json("/api/card-profile", new JSONObject().put("cardId", card));
    assertEquals("Dallas", profile.getString("city"));
    assertEquals("1 Main St", profile.getString("address"));
    ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
    assertFalse(app.json("/api/card-copy", new JSONObject().put("cardId", card).put("field", "city")).getBoolean("secret"));
    // idle() is needed because the activity sets the clipboard through a posted main-thread task.
    Harness.idle();
    assertEquals("Dallas", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertTrue(app.json("/api/card-copy", new JSONObject().put("cardId", card).put("field", "cvv")).getBoolean("secret"));
    Harness.idle();
    assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().matches("[0-9]{3}"));
    // A secret copy carries the sensitive flag in the clip description.
    assertTrue(clipboard.getPrimaryClip().getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    // An empty field copies every value as labelled lines.
    app.json("/api/card-copy", new JSONObject().put("cardId", card).put("field", ""));
    Harness.idle();
    String all = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    // Lines follow the label order, and the text ends on the CVV line with no trailing newline.
    assertTrue(all, all.startsWith("名：Li\n姓：Wei\n地址：1 Main St\n城市：Dallas\n") && all.matches("(?s).*\n卡号：[0-9]{16}\n.*\nCVV：[0-9]{3}"));
  }

  @Test public void validationRules() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    // Each invalid request returns its validation message as the whole answer text.
    assertEquals("请求含不支持的字段：foo", app.send("/api/query", "{operation:'cards',payload:{foo:''}}"));
    assertEquals("每页最多 100 条", app.send("/api/query", "{operation:'cards',payload:{pageSize:101}}"));
    assertEquals("储值卡不能填写预算组", app.send("/api/prepare", "{operation:'apply',payload:{cardBinId:1001,cardType:'PREPAID',cardCount:1,holderId:1,rechargeAmount:'1',budgetId:2}}"));
    assertEquals("预算卡不能填写首充金额", app.send("/api/prepare", "{operation:'apply',payload:{cardBinId:1001,cardType:'BUDGET',cardCount:1,holderId:1,budgetId:2,cardGroupId:3,rechargeAmount:'1'}}"));
    assertEquals("周期限额只能有一种为正数", app.send("/api/prepare", "{operation:'card-limit',payload:{cardId:'c1',dayLimit:'5',monthLimit:'9'}}"));
    assertEquals("金额必须大于零", app.send("/api/prepare", "{operation:'card-limit',payload:{cardId:'c1',cardLifeCycleMode:'fixed_amount',cardLifeCycleLimit:'0'}}"));
    assertEquals("卡 ID 不能为空或重复", app.send("/api/query", "{operation:'card-balances',payload:{cardIds:['a','a']}}"));
    // An empty card id list is rejected with the same message as too many ids.
    assertEquals("每次最多查询十张卡片余额", app.send("/api/dashboard-balances", "{cardIds:[]}"));
    assertEquals("请选择一个开卡任务标识", app.send("/api/query", "{operation:'apply-status',payload:{taskId:1,requestNo:'r1'}}"));
    assertEquals("英文姓名须为 1 至 20 位英文字符", app.send("/api/prepare", "{operation:'cardholder-create',payload:{firstName:'李',lastName:'Wei',address:'a',city:'b',postalCode:'c',country:'US'}}"));
    assertEquals("请通过私密信息入口查询", app.send("/api/query", "{operation:'private-info',payload:{}}"));
  }

  @Test public void rejectedAndUncertainChanges() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    String card = app.newCard();
    // Withdrawing 500.00 from a 100.00 card is rejected, and the platform's message is kept in the
    // result.
    JSONObject rejected = app.change("card-funds", new JSONObject().put("cardId", card).put("operationType", "WITHDRAW").put("amount", "500.00"));
    assertEquals("REJECTED", rejected.getString("status"));
    assertEquals("卡片余额不足（400）", rejected.getJSONObject("result").getString("message"));
    String token = app.json("/api/prepare", new JSONObject().put("operation", "card-funds").put("payload", new JSONObject().put("cardId", card).put("operationType", "WITHDRAW").put("amount", "40.00"))).getString("token");
    // The system property makes the next execute report a lost connection.
    System.setProperty("stubs.drop", "next");
    JSONObject lost = app.json("/api/execute", new JSONObject().put("token", token));
    assertEquals("连接异常或超时，请核对原操作编号，不要重复提交。", lost.getJSONObject("result").getString("message"));
    // The answer warns against resubmitting, yet the change did apply: 100.00 minus 40.00 leaves
    // the 60.00 checked below.
    assertEquals("BALANCE_UPDATED", lost.getString("status"));
    assertEquals("60.00", query(app, "card-balances", new JSONObject().put("cardIds", new JSONArray().put(card))).getJSONArray("list").getJSONObject(0).getString("balance"));
  }

  @Test public void samePreparedChangeIsReusedWithin30Seconds() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    String body = "{operation:'convert',payload:{fromCurrency:'USD',toCurrency:'EUR',amount:'1.00'}}";
    String token = app.json("/api/prepare", body).getString("token");
    // An identical body returns the same token, while a different amount gets a new one.
    assertEquals(token, app.json("/api/prepare", body).getString("token"));
    assertFalse(token.equals(app.json("/api/prepare", "{operation:'convert',payload:{fromCurrency:'USD',toCurrency:'EUR',amount:'2.00'}}").getString("token")));
  }

  @Test public void secretsAreMaskedInAnswersAndMessages() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    // A 16-digit card-like value and a key-like id are masked inside error text, while a 20-digit
    // value is shown as is.
    assertEquals("卡片不存在：[已隐藏]（400）", app.send("/api/query", "{operation:'card-balances',payload:{cardIds:['4859320000000000']}}"));
    assertEquals("卡片不存在：[已隐藏]（400）", app.send("/api/query", "{operation:'card-balances',payload:{cardIds:['ak_stub_local_key_0001']}}"));
    assertEquals("卡片不存在：12345678901234567890（400）", app.send("/api/query", "{operation:'card-balances',payload:{cardIds:['12345678901234567890']}}"));
    JSONObject holder = app.change("cardholder-create", new JSONObject("{firstName:'Li',lastName:'Wei',address:'1 Main St',city:'Austin',postalCode:'73301',country:'US',email:'li@example.com',mobile:''}"));
    JSONObject payload = holder.getJSONObject("summary").getJSONObject("payload");
    // The change summary masks email and address but keeps an empty mobile and the city.
    assertEquals("[已隐藏]", payload.getString("email"));
    assertEquals("[已隐藏]", payload.getString("address"));
    assertEquals("", payload.getString("mobile"));
    assertEquals("Austin", payload.getString("city"));
  }
}

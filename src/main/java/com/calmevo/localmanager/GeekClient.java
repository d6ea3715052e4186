package com.calmevo.localmanager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeekClient {
  private final Vault vault;
  private final PhoneClient cards;
  private final Object accountLock = new Object();
  private volatile JSONObject session;
  /**
   * Incremented by every clearSession; import compares it across its network call so a session
   * cleared meanwhile is not stored.
   */
  private int sessionEpoch;

  GeekClient(Vault vault, PhoneClient cards) { this.vault = vault; this.cards = cards; }
  void clearSession() { synchronized (accountLock) { session = null; sessionEpoch++; } }
  boolean configured() throws Exception {
    return !vault.get("gpt_server").isEmpty() && !vault.get("gpt_server_token").isEmpty();
  }
  String source() throws Exception { return vault.get("gpt_server"); }

  void configure(String server, String token) throws Exception {
    // Trailing slashes are stripped because call appends "/gpt/" directly.
    server = UpdatePolicy.https(server).replaceAll("/+$","");
    if (new URI(server).getQuery() != null) throw new Exception("服务地址不能包含查询参数");
    // An empty token keeps the stored one, so the server can change without re-entering it; the
    // stored value still faces the checks below.
    if (token.isEmpty()) token = vault.get("gpt_server_token");
    if (token.length() < 32 || token.contains("\n") || token.contains("\r")) throw new Exception("请填写服务访问凭据");
    vault.put("gpt_server", server); vault.put("gpt_server_token", token); clearSession();
  }

  /**
   * Takes alternating key/value pairs; keys must be Strings, and an odd count throws on the last
   * index.
   */
  private static JSONObject object(Object... values) throws Exception {
    JSONObject result = new JSONObject();
    for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
    return result;
  }

  private JSONObject account() throws Exception {
    synchronized (accountLock) {
      if (session == null) throw new Exception("请先导入完整 Session JSON");
      // Returns a reparsed copy, so callers that add to or strip the request never alter the
      // stored session.
      return new JSONObject(session.toString());
    }
  }

  private Object call(String operation, JSONObject body) throws Exception {
    if (!configured()) throw new Exception("请先配置订阅服务地址");
    HttpsURLConnection connection = (HttpsURLConnection) new URL(
        source() + "/gpt/" + operation).openConnection();
    // A 3xx is not followed; its body normally fails JSON parsing and is reported as an uncertain
    // connection failure.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(110_000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    byte[] input = body.toString().getBytes("UTF-8");
    connection.setFixedLengthStreamingMode(input.length);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("X-CalmeVo-Client", vault.get("gpt_server_token"));
    int status; try {
      try (OutputStream output = connection.getOutputStream()) { output.write(input); }
      // Cleared right after sending; the finally clears it again when the write throws.
      Arrays.fill(input, (byte) 0);
      status = connection.getResponseCode();
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream == null) throw new Exception("empty");
      JSONObject response; try (ByteArrayOutputStream output = new ByteArrayOutputStream();
           InputStream reader = stream) { byte[] data = new byte[8192]; int bytes;
           // The response is capped at 3<<20 = 3,145,728 bytes; past that it counts as a
           // connection failure.
           while ((bytes = reader.read(data)) != -1) { if (output.size()+bytes > (3<<20)) throw new Exception("oversize"); output.write(data,0,bytes); }
           response = new JSONObject(output.toString("UTF-8")); }
      // Any non-200 JSON body becomes a Problem carrying the server's own error; on 200 only the
      // "data" field is returned.
      if (status != 200) throw new Problem(response); return response.get("data");
    } catch (Problem error) { throw error; } catch (Exception cause) {
      // The request may already have reached the server, so the outcome is uncertain
      throw new Problem(object("error","连接中断。若已提交，请在订阅订单中找回原单，不要重下。",
          "code","GATEWAY_CONNECTION","uncertain",true));
    } finally { Arrays.fill(input, (byte) 0); connection.disconnect(); }
  }

  private JSONObject listCards() throws Exception {
    JSONArray result = new JSONArray();
    // Pages of 100 until an empty page or page*100 >= total; total 250 reads pages 1 to 3. Without
    // total, one page of at most 100 ends the loop.
    for (int page = 1;; page++) {
      JSONObject response = (JSONObject) cards.handle("/api/query",
          object("operation","cards","payload",object("pageNum",page,"pageSize",100)));
      JSONArray list = response.optJSONArray("list");
      if (list == null || list.length() == 0) break;
      int total = response.optInt("total", list.length());
      for (int i = 0; i < list.length(); i++) {
        JSONObject card = list.getJSONObject(i);
        String mask = card.optString("cardNoMask");
        String last4 = mask.length() >= 4 ? mask.substring(mask.length() - 4) : "";
        result.put(object("card_id",card.getString("cardId"),"last4",last4,
            "name",card.optString("remark","").isEmpty()?"支付卡":card.optString("remark"),
            "status",card.optString("cardStatus"),
            "eligible",card.optString("cardStatus").equals("ACTIVE")));
      }
      if (page * 100 >= total) break;
    }
    return object("cards",result,"default_card",vault.get("gpt_default_card"));
  }

  private JSONObject paymentCard(String cardId, JSONObject input) throws Exception {
    JSONObject secret = (JSONObject) cards.handle("/api/sensitive",
        object("operation","private-info","payload",object("cardId",cardId)));
    try {
      // Digit groups decide the order: "2027-05" gives year 2027, month 5; "05/27" gives month 5,
      // year 2027. A single group leaves both 0, so request values are used.
      int month = 0, year = 0; String[] parts = secret.optString("expiryDate").split("[^0-9]+");
      List<String> values = new ArrayList<>(); for (String part : parts) if (!part.isEmpty()) values.add(part);
      if (values.size() >= 2) { if (values.get(0).length()==4) { year=Integer.parseInt(values.get(0)); month=Integer.parseInt(values.get(1)); }
        else { month=Integer.parseInt(values.get(0)); year=Integer.parseInt(values.get(1)); if(year<100) year+=2000; } }
      // Values from the card service win; request fields are only a fallback.
      String cvv = secret.optString("cvv"); if (cvv.isEmpty()) cvv = input.optString("cvv");
      if (month==0) month=input.optInt("exp_month"); if (year==0) year=input.optInt("exp_year");
      JSONArray missing=new JSONArray(); if(cvv.isEmpty()) missing.put("cvv");
      if(month==0) missing.put("exp_month"); if(year==0) missing.put("exp_year");
      if(secret.optString("cardNumber").isEmpty()) missing.put("card_number");
      if(missing.length()>0) throw new Problem(object("error","现有卡片缺少本次支付所需字段","code","CARD_FIELDS_MISSING","missing",missing));
      return object("card_id",cardId,"card_number",secret.getString("cardNumber"),
          "exp_month",month,"exp_year",year,"cvv",cvv);
    } finally { secret.remove("cardNumber"); secret.remove("cvv"); secret.remove("expiryDate"); }
  }

  Object handle(String operation, JSONObject request) throws Exception {
    if(operation.equals("config-info")) return object("configured",configured(),
        "has_session",session!=null,"resume_token",vault.get("gpt_resume_token"),
        "resume_task",vault.get("gpt_resume_task"));
    if(operation.equals("cards")) return listCards();
    if(operation.equals("default")) { vault.put("gpt_default_card",request.getString("card_id")); return object("saved",true); }
    if(operation.equals("import")) {
      // Captured before the network call; see the check under the lock below.
      int epoch; synchronized (accountLock) { epoch = sessionEpoch; }
      JSONObject submitted=request.optJSONObject("session");
      if(submitted==null||submitted.optString("accessToken").isEmpty()
          ||submitted.optString("sessionToken").isEmpty()
          ||submitted.optJSONObject("user")==null
          ||submitted.getJSONObject("user").optString("email").isEmpty())
        throw new Exception("Session 须包含 accessToken、sessionToken 和 user.email");
      // The server must accept the session before it is kept.
      Object account = call("account",object("session",submitted));
      synchronized (accountLock) {
        if (epoch != sessionEpoch) throw new Exception("请重新解锁后导入 Session");
        session = new JSONObject(submitted.toString());
      }
      return object("account",account);
    }
    final Set<String> operations = new HashSet<>(Arrays.asList("bootstrap","capabilities","me","account",
      "eligibility","prepare","validate","execute","recover","history","orders","order",
      "by-request","status","cancel","health","error-codes","openapi"));
    // "verification" is accepted as well as the listed operations.
    if(!operations.contains(operation)&&!operation.equals("verification"))
      throw new Exception("不支持此订阅操作");
    if(operation.equals("account")||operation.equals("eligibility")
        ||operation.equals("prepare")||operation.equals("validate")
        ||operation.equals("execute")) request.put("session",account());
    if(operation.equals("validate")||operation.equals("execute")) {
      // The current server state is read first; outside the three pre-payment states it is
      // returned as is, with no card details fetched and no call made.
      JSONObject state=(JSONObject) call("recover",object("token",request.getString("token")));
      if(!Arrays.asList("PREPARED","VALIDATED","RECONFIRM").contains(state.optString("status")))
        return state;
      // The card comes from the server's summary, not from the request.
      request.put("card",paymentCard(state.getJSONObject("summary").getString("card_id"),request));
    }
    // Stored before the call, so a confirmed execute that is interrupted can still be resumed.
    if(operation.equals("execute")&&request.optBoolean("confirmed"))
      vault.put("gpt_resume_token",request.getString("token"));
    try {
      Object result=call(operation,request);
      if(result instanceof JSONObject status) {
        JSONObject order=status.optJSONObject("order");
        boolean tokenMatch=!request.optString("token").isEmpty()&&request.optString("token")
            .equals(vault.get("gpt_resume_token"));
        boolean taskMatch=!request.optString("task_id").isEmpty()&&request.optString("task_id")
            .equals(vault.get("gpt_resume_task"));
        // Resume markers clear only when the server says polling is not required and the request
        // matches a stored token or task.
        if(order!=null&&order.has("polling_required")&&!order.optBoolean("polling_required")
            &&(tokenMatch||taskMatch)) {
          vault.put("gpt_resume_token",""); vault.put("gpt_resume_task","");
        }
        // Once execute leaves the pre-payment states, the session is dropped and must be imported
        // again.
        if(operation.equals("execute")
            &&!Arrays.asList("PREPARED","VALIDATED","RECONFIRM").contains(status.optString("status")))
          clearSession();
      }
      return result;
    } finally {
      // Session and card data are stripped from the caller's request even when the call throws.
      request.remove("session");
      JSONObject card=request.optJSONObject("card");
      if(card!=null){card.remove("card_number");card.remove("cvv");}
      request.remove("card"); request.remove("cvv");
    }
  }

  JSONObject verification(String taskId) throws Exception {
    // Saved before the call so the task can be resumed if the call fails.
    vault.put("gpt_resume_task",taskId);
    return (JSONObject) call("verification",object("task_id",taskId));
  }

  static final class Problem extends Exception {
    final JSONObject response;
    Problem(JSONObject response){super(response.optString("error","订阅服务暂时不可用"));this.response=response;}
  }
}

/*
 * Serves a set of local API routes on the phone by turning each request into a signed call to a
 * remote payments API or a two-step change. Reads go straight to the platform. A change is first
 * prepared as an encrypted, fingerprinted intent row in SQLite, then executed once by claiming
 * that row. Every request is checked against a bundled catalog that gives each operation's path,
 * allowed and required fields, enum values and whether it writes. Outcomes that cannot be proved
 * are stored as UNKNOWN or ACCEPTED and later refreshed from platform evidence such as apply
 * status, card balance or card state.
 */
package com.calmevo.localmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneClient {
  private static final String BASE = "https://payments.example";
  /**
   * Process-wide flag, so the reset of SENDING rows to UNKNOWN runs once per process rather than
   * once per client instance.
   */
  private static boolean recoveredPending;
  private final Vault vault;
  private final PushClient push;
  private final JSONObject catalog;
  private final Store store;

  PhoneClient(Context context, Vault vault) throws Exception {
    this.vault = vault;
    push = new PushClient(context, vault);
    // The catalog is read from app assets once and shared by validation, routing and history
    // naming.
    catalog = new JSONObject(read(context.getAssets().open("contracts.json")));
    store = new Store(context);
    // Locking on the class keeps two clients built at the same time from both running the reset.
    synchronized (PhoneClient.class) {
      if (!recoveredPending) {
        // 应用意外退出时，提交结果不可证明，待处理记录仅可继续查询或核对。
        store.getWritableDatabase().execSQL("UPDATE intents SET status='UNKNOWN' WHERE status='SENDING'");
        recoveredPending = true;
      }
    }
  }

  /**
   * Wraps a value under "data"; if the put throws, the empty object is returned instead.
   */
  static JSONObject envelope(Object value) {
    JSONObject object = new JSONObject();
    try {
      object.put("data", value);
    } catch (Exception ignored) {
    }
    return object;
  }

  static JSONObject error(String message) {
    JSONObject object = new JSONObject();
    try {
      object.put("error", message);
    } catch (Exception ignored) {
    }
    return object;
  }

  /**
   * A null stream, such as a missing error stream, reads as an empty string. The size check runs
   * before each write, so a body of exactly 2,097,152 bytes passes and one byte more throws.
   */
  private static String read(InputStream stream) throws Exception {
    if (stream == null) {
      return "";
    }
    try (InputStream source = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = source.read(buffer)) != -1) {
        if (out.size() + read > 2 * 1024 * 1024) {
          throw new Exception("响应过大");
        }
        out.write(buffer, 0, read);
      }
      return out.toString("UTF-8");
    }
  }

  /**
   * Masking with 0xff keeps negative bytes from sign-extending, so -1 prints as "ff" and every
   * byte gives exactly two lowercase digits.
   */
  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte value : bytes) {
      out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return out.toString();
  }

  private static byte[] sha(byte[] bytes) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(bytes);
  }

  private static byte[] hmac(byte[] key, String value) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Gives "phone1_" plus 32 hex digits, 39 characters in all. That fits the general
   * operation-number pattern and the apply pattern, since it starts with a letter and contains the
   * digit 1.
   */
  private static String id() {
    return "phone1_" + UUID.randomUUID().toString().replace("-", "");
  }

  /**
   * Times always show in the Asia/Shanghai zone whatever the device zone is. A new formatter is
   * built per call because SimpleDateFormat is not thread-safe.
   */
  private static String date(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
    return format.format(new Date(millis));
  }

  /**
   * A whitespace-only string still counts as present, which is why the required-field check in
   * validate also trims.
   */
  private static boolean present(Object value) {
    return value != null && value != JSONObject.NULL && !value.toString().isEmpty();
  }

  /**
   * Unknown operations fail here, before any network use.
   */
  private JSONObject contract(String operation) throws Exception {
    JSONObject value = catalog.optJSONObject(operation);
    if (value == null) {
      throw new Exception("不支持此业务");
    }
    return value;
  }

  private String safe(String message) {
    if (message == null) {
      return "平台未提供具体说明";
    }
    // 先抹除已保存密钥原值，再抹除密钥前缀模式与完整卡号。
    try {
      String key = vault.get("apiKey");
      String secret = vault.get("apiSecret");
      if (!key.isEmpty()) {
        message = message.replace(key, "[已隐藏]");
      }
      if (!secret.isEmpty()) {
        message = message.replace(secret, "[已隐藏]");
      }
    } catch (Exception ignored) {
    }
    // The digit pattern needs a run of 12 to 19 digits with no digit on either side. A 16-digit
    // card number is masked, while a 20-digit run stays as it is.
    return message
        .replaceAll("(?:whsec_|ak_|sk_)[A-Za-z0-9_-]+", "[已隐藏]")
        .replaceAll("(?<![0-9])[0-9]{12,19}(?![0-9])", "[已隐藏]");
  }

  /**
   * Signs the exact body bytes it sends. The signing text is method, path, millisecond timestamp,
   * nonce and hex SHA-256 of the body, joined by newlines, then HMAC-SHA256 with the API secret as
   * key.
   */
  private JSONObject send(String operation, JSONObject body) throws Exception {
    JSONObject item = contract(operation);
    if (!vault.configured()) {
      throw new Exception("请先在连接设置中配置手机的 API Key 和 API Secret。");
    }
    String key = vault.get("apiKey");
    String secret = vault.get("apiSecret");
    String path = item.getString("path");
    String time = String.valueOf(System.currentTimeMillis());
    String nonce = UUID.randomUUID().toString().replace("-", "");
    byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
    String signing = "POST\n" + path + "\n" + time + "\n" + nonce + "\n" + hex(sha(raw));
    HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection();
    // Redirects are not followed, so a 3xx reaches the status check and is reported as an
    // uncertain failure.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setDoOutput(true);
    // The fixed length equals the signed byte array, so the hashed body and the sent body are the
    // same bytes.
    connection.setFixedLengthStreamingMode(raw.length);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("X-VCC-API-KEY", key);
    connection.setRequestProperty("X-VCC-TIMESTAMP", time);
    connection.setRequestProperty("X-VCC-NONCE", nonce);
    connection.setRequestProperty("X-VCC-SIGNATURE", hex(hmac(secret.getBytes(StandardCharsets.UTF_8), signing)));
    connection.setRequestProperty("X-VCC-REQUEST-ID", id());
    try {
      try (OutputStream out = connection.getOutputStream()) {
        out.write(raw);
      }
      int status = connection.getResponseCode();
      String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      JSONObject value;
      try {
        value = new JSONObject(text);
      } catch (Exception ignored) {
        // An unparseable body may still follow a processed request, so it is marked uncertain.
        throw new Failure("平台返回格式异常，请核对原操作记录。", true);
      }
      // Success needs both HTTP 200 and a body code of 200; a missing code reads as 0 and fails.
      // HTTP 400 with code 400 is a definite rejection, while HTTP 200 with code 503 is uncertain.
      if (status != 200 || value.optInt("code", 0) != 200) {
        int code = value.optInt("code", status);
        throw new Failure(safe(value.optString("msg", "请求失败")) + "（" + code + "）", status >= 500 || status >= 300 && status < 400 || code >= 500);
      }
      return value;
    } catch (Failure err) {
      throw err;
    } catch (Exception ignored) {
      throw new Failure("连接异常或超时，请核对原操作编号，不要重复提交。", true);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Operations marked as writes are refused, so changes cannot skip prepare and execute. Only the
   * "data" member of the reply is returned.
   */
  private JSONObject query(String operation, JSONObject params) throws Exception {
    JSONObject item = contract(operation);
    if (item.optBoolean("write")) {
      throw new Exception("查询入口不接受修改操作");
    }
    validate(operation, params);
    return send(operation, params).getJSONObject("data");
  }

  /**
   * Takes alternating name and value arguments; names must be Strings, and an odd count throws.
   */
  static JSONObject object(Object... values) throws Exception {
    JSONObject out = new JSONObject();
    for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
    return out;
  }

  private static boolean contains(JSONArray values, String expected) {
    for (int i = 0; i < values.length(); i++) if (values.optString(i).equals(expected)) return true;
    return false;
  }

  /**
   * Checks the text form: digits with an optional one or two decimals, no sign or exponent. "10.5"
   * passes, while "10.505" and "-1" throw. With positive set, "0.00" also throws.
   */
  private static BigDecimal money(Object value, boolean positive) throws Exception {
    if (value == null || !value.toString().matches("[0-9]+(?:\\.[0-9]{1,2})?")) {
      throw new Exception("金额须为非负数字，最多两位小数");
    }
    BigDecimal amount = new BigDecimal(value.toString());
    if (positive && amount.signum() <= 0) throw new Exception("金额必须大于零");
    return amount;
  }

  /**
   * Unknown field names always throw, but absent or empty values skip the type and enum checks.
   * Numeric fields must be whole positive Numbers, so 2.5 or the string "3" throw.
   */
  private void validate(String operation, JSONObject params) throws Exception {
    JSONObject item = contract(operation);
    JSONArray fields = item.getJSONArray("fields");
    JSONArray required = item.getJSONArray("required");
    Iterator<String> names = params.keys();
    Set<String> numeric = new HashSet<>(Arrays.asList(
        "pageNum", "pageSize", "cardBinId", "holderId", "cardCount", "cardGroupId", "budgetId", "taskId"));
    Set<String> money = new HashSet<>(Arrays.asList(
        "amount", "rechargeAmount", "perTransLimit", "dayLimit", "monthLimit", "cardLifeCycleLimit"));
    while (names.hasNext()) {
      String name = names.next();
      Object value = params.get(name);
      if (!contains(fields, name)) throw new Exception("请求含不支持的字段：" + name);
      if (!present(value)) continue;
      if (numeric.contains(name)) {
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).longValue()
            || ((Number) value).longValue() <= 0) {
          throw new Exception(name + " 须为正整数");
        }
        if (name.equals("pageSize") && ((Number) value).intValue() > 100) throw new Exception("每页最多 100 条");
      }
      // Of the money fields, only "amount" must be above zero; the limits may be zero.
      if (money.contains(name)) money(value, name.equals("amount"));
      JSONArray allowed = item.optJSONObject("enums").optJSONArray(name);
      // Enum values are compared by their text form, so the number 1 matches an allowed "1".
      if (allowed != null && !contains(allowed, value.toString())) {
        boolean match = false;
        for (int i = 0; i < allowed.length(); i++) if (allowed.opt(i).toString().equals(value.toString())) match = true;
        if (!match) throw new Exception("字段取值无效：" + name);
      }
    }
    for (int i = 0; i < required.length(); i++) {
      String name = required.getString(i);
      if (!present(params.opt(name)) || params.get(name).toString().trim().isEmpty()) {
        throw new Exception("缺少必填字段：" + name);
      }
    }

    String requestNo = params.optString("requestNo", "");
    // The general rule is 1 to 64 letters, digits, underscores or hyphens. Apply tightens it to 8
    // to 64 characters starting with a letter and containing a digit.
    if (!requestNo.isEmpty() && !requestNo.matches("[A-Za-z0-9_-]{1,64}")) throw new Exception("操作编号格式无效");
    if (operation.equals("apply")) {
      if (!requestNo.matches("(?=.*[0-9])[A-Za-z][A-Za-z0-9_-]{7,63}")) throw new Exception("开卡操作编号格式无效");
      // A prepaid card needs a valid recharge amount, which may be zero, and no budget or card
      // group. Any other card type needs both of those and no recharge amount.
      if (params.getString("cardType").equals("PREPAID")) {
        money(params.opt("rechargeAmount"), false);
        if (present(params.opt("budgetId")) || present(params.opt("cardGroupId"))) throw new Exception("储值卡不能填写预算组");
      } else {
        if (!present(params.opt("budgetId")) || !present(params.opt("cardGroupId"))) {
          throw new Exception("预算卡须选择预算组和卡组");
        }
        if (present(params.opt("rechargeAmount"))) throw new Exception("预算卡不能填写首充金额");
      }
      // The remark limit counts UTF-16 chars.
      if (params.optString("remark").length() > 40) throw new Exception("开卡备注最多 40 字符");
    }
    if (operation.equals("convert") && params.getString("fromCurrency").equals(params.getString("toCurrency"))) {
      throw new Exception("转出和转入币种不能相同");
    }
    if (operation.equals("card-balances")) {
      JSONArray ids = params.optJSONArray("cardIds");
      // Card IDs must be 1 to 10 distinct, non-empty entries.
      if (ids == null || ids.length() < 1 || ids.length() > 10) throw new Exception("每次查询 1 至 10 张卡");
      Set<String> seen = new HashSet<>();
      for (int i = 0; i < ids.length(); i++) {
        if (ids.optString(i).isEmpty() || !seen.add(ids.optString(i))) throw new Exception("卡 ID 不能为空或重复");
      }
    }
    if (operation.equals("apply-status")) {
      String[] keys = {"taskId", "batchNo", "requestNo"};
      int matches = 0;
      // Exactly one of task ID, batch number and operation number may be set; zero or two throw.
      for (String key : keys) if (present(params.opt(key))) matches++;
      if (matches != 1) throw new Exception("请选择一个开卡任务标识");
    }
    // Equal presence means both or neither were given, which throws.
    if (operation.equals("verification-code") && present(params.opt("cardId")) == present(params.opt("cardNo"))) {
      throw new Exception("卡 ID 和完整卡号必须二选一");
    }
    if (operation.equals("card-limit")) {
      String[] periods = {"dayLimit", "monthLimit", "cardLifeCycleLimit"};
      int positive = 0;
      // With dayLimit 100 and monthLimit 0, one period is positive and the check passes; adding
      // cardLifeCycleLimit 50 makes two and throws.
      for (String key : periods) if (present(params.opt(key)) && money(params.get(key), false).signum() > 0) positive++;
      if (positive > 1) throw new Exception("周期限额只能有一种为正数");
      if (params.optString("cardLifeCycleMode").equals("fixed_amount")) money(params.opt("cardLifeCycleLimit"), true);
    }
    if (operation.equals("cardholder-create")) {
      if (!params.optString("firstName").matches("[A-Za-z]{1,20}") || !params.optString("lastName").matches("[A-Za-z]{1,20}")) {
        throw new Exception("英文姓名须为 1 至 20 位英文字符");
      }
      if (!params.optString("country").matches("[A-Z]{2}")) throw new Exception("国家代码须为两位大写字母");
    }
  }

  /**
   * Builds a new tree rather than changing the input. Listed names with present values become the
   * masked marker at any depth, while empty or null values and all other leaves are copied
   * unchanged.
   */
  private Object redact(Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject out = new JSONObject();
      JSONObject source = (JSONObject) value;
      Iterator<String> names = source.keys();
      Set<String> sensitiveNames = new HashSet<>(Arrays.asList(
          "apiKey", "apiSecret", "webhookSecret", "cardNumber", "cardNo", "cvv", "expiryDate",
          "otpCode", "verificationCode", "idNumber", "email", "mobile", "address"));
      while (names.hasNext()) {
        String name = names.next();
        out.put(name, sensitiveNames.contains(name) && present(source.opt(name)) ? "[已隐藏]" : redact(source.get(name)));
      }
      return out;
    }
    if (value instanceof JSONArray) {
      JSONArray out = new JSONArray();
      for (int i = 0; i < ((JSONArray) value).length(); i++) out.put(redact(((JSONArray) value).get(i)));
      return out;
    }
    return value;
  }

  /**
   * The platform filter's result is checked again by exact cardId, so a card that is not on this
   * account throws. Only the first page of 100 is searched.
   */
  private JSONObject card(String cardId) throws Exception {
    JSONArray records = query("cards", object("pageNum", 1, "pageSize", 100, "cardId", cardId)).getJSONArray("list");
    for (int i = 0; i < records.length(); i++) {
      if (cardId.equals(records.getJSONObject(i).optString("cardId"))) return records.getJSONObject(i);
    }
    throw new Exception("未找到当前账户的这张卡");
  }

  /**
   * Reads the balance text of the first list entry from a one-card query.
   */
  private String balance(String cardId) throws Exception {
    return query("card-balances", object("cardIds", new JSONArray().put(cardId)))
        .getJSONArray("list").getJSONObject(0).getString("balance");
  }

  private JSONObject dashboard(JSONObject params) throws Exception {
    JSONObject cards = query("cards", object("pageNum", params.optInt("page", 1), "pageSize", 100));
    JSONObject account = new JSONObject();
    JSONArray warnings = new JSONArray();
    JSONArray records = cards.getJSONArray("list");
    // Balances are nulled here because the page loads them separately through the
    // dashboard-balances route.
    for (int i = 0; i < records.length(); i++) records.getJSONObject(i).put("balance", JSONObject.NULL);
    return object("account", account, "cards", redact(records),
        "total", cards.optInt("total", records.length()), "page", params.optInt("page", 1),
        "warnings", warnings, "updatedAt", date(System.currentTimeMillis()));
  }

  /**
   * Names are sorted, so key order does not change the fingerprint. Two requests with the same
   * content give the same text even though each prepare assigns a new operation number.
   */
  private String canonical(JSONObject params) throws Exception {
    List<String> names = new ArrayList<>();
    Iterator<String> iterator = params.keys();
    while (iterator.hasNext()) names.add(iterator.next());
    Collections.sort(names);
    StringBuilder out = new StringBuilder();
    for (String name : names) {
      // 提交编号不参与业务内容指纹。
      if (name.equals("requestNo")) continue;
      out.append(name).append(':').append(params.get(name).toString()).append('\n');
    }
    return out.toString();
  }

  private JSONObject prepare(String operation, JSONObject input) throws Exception {
    JSONObject item = contract(operation);
    if (!item.optBoolean("write")) throw new Exception("请选择修改业务");
    // Copying through JSON text leaves the caller's object untouched.
    JSONObject params = new JSONObject(input.toString());
    // Any operation number sent by the caller is replaced with a fresh one when the contract has
    // that field.
    if (contains(item.getJSONArray("fields"), "requestNo")) params.put("requestNo", id());
    // When the operation has no operation number, the stored reference is a fresh ID instead.
    String reference = params.optString("requestNo", id());
    validate(operation, params);
    JSONObject baseline = new JSONObject();
    JSONObject summary = object("name", item.getString("name"), "payload", redact(params), "card", JSONObject.NULL);
    // The card lookup also proves the card belongs to this account. The baseline status and
    // balance saved here are what intent later compares against.
    if (params.has("cardId")) {
      JSONObject card = card(params.getString("cardId"));
      summary.put("card", card.optString("cardNoMask"));
      baseline.put("status", card.optString("cardStatus"));
      if (operation.equals("card-funds")) {
        // Only recharges need an active card; other fund operations pass on any status.
        if (!card.optString("cardStatus").equals("ACTIVE") && params.optString("operationType").equals("RECHARGE")) {
          throw new Exception("请先确认卡片为正常状态");
        }
        baseline.put("balance", balance(params.getString("cardId")));
      }
    }
    String hash = hex(sha(canonical(params).getBytes(StandardCharsets.UTF_8)));
    String token = id();
    SQLiteDatabase db = store.getWritableDatabase();
    db.beginTransaction();
    // Reuses the newest row with the same operation and fingerprint if it is under 30 seconds old,
    // or at any age if it is SENDING, ACCEPTED or UNKNOWN. A repeat at 20 seconds returns the
    // first token. A repeat at 40 seconds while the first is still PREPARED gets a new row. The
    // transaction keeps the lookup and insert together.
    try (Cursor old = db.rawQuery("SELECT token FROM intents WHERE operation=? AND fingerprint=? AND (created>? OR status IN ('SENDING','ACCEPTED','UNKNOWN')) ORDER BY created DESC LIMIT 1",
        new String[]{operation, hash, String.valueOf(System.currentTimeMillis() - 30000)})) {
      // 重复创建时复用近期准备或结果未明的原操作。
      if (old.moveToFirst()) {
        token = old.getString(0);
      } else {
        ContentValues row = new ContentValues();
        row.put("token", token);
        row.put("operation", operation);
        row.put("reference", reference);
        row.put("fingerprint", hash);
        // Payload and baseline are encrypted by the vault, while the summary is stored as plain
        // text built from redacted parameters.
        row.put("payload", vault.encrypt(params.toString()));
        row.put("baseline", vault.encrypt(baseline.toString()));
        row.put("created", System.currentTimeMillis());
        row.put("status", "PREPARED");
        row.put("result", "{}");
        row.put("summary", summary.toString());
        db.insertOrThrow("intents", null, row);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return intent(token, false);
  }

  /**
   * Every column comes back as a string, so created has to be parsed as a long by callers.
   */
  private JSONObject row(String token) throws Exception {
    SQLiteDatabase db = store.getReadableDatabase();
    try (Cursor cursor = db.rawQuery("SELECT * FROM intents WHERE token=?", new String[]{token})) {
      if (!cursor.moveToFirst()) throw new Exception("找不到此操作记录");
      JSONObject row = new JSONObject();
      for (String name : cursor.getColumnNames()) row.put(name, cursor.getString(cursor.getColumnIndexOrThrow(name)));
      return row;
    }
  }

  /**
   * Overwrites status and result with no check on the current status.
   */
  private void update(String token, String status, JSONObject result) {
    ContentValues row = new ContentValues();
    row.put("status", status);
    row.put("result", result.toString());
    store.getWritableDatabase().update("intents", row, "token=?", new String[]{token});
  }

  /**
   * Only ACCEPTED or UNKNOWN rows are checked again, and only when refresh is set. Other rows
   * return their stored state.
   */
  private JSONObject intent(String token, boolean refresh) throws Exception {
    JSONObject intent = row(token);
    String status = intent.getString("status");
    JSONObject result = new JSONObject(intent.getString("result"));
    String operation = intent.getString("operation");
    if (refresh && (status.equals("ACCEPTED") || status.equals("UNKNOWN"))) {
      JSONObject params = new JSONObject(vault.decrypt(intent.getString("payload")));
      JSONObject baseline = new JSONObject(vault.decrypt(intent.getString("baseline")));
      try {
        if (operation.equals("apply")) {
          JSONObject value = query("apply-status", object("requestNo", intent.getString("reference")));
          result.put("data", value);
          // SUCCESS maps to SUCCEEDED and FAILED to FAILED; any other apply status keeps the
          // current one.
          status = value.optString("applyStatus").equals("SUCCESS") ? "SUCCEEDED" : value.optString("applyStatus").equals("FAILED") ? "FAILED" : status;
        } else if (operation.equals("card-funds") && baseline.has("balance")) {
          BigDecimal before = new BigDecimal(baseline.getString("balance"));
          BigDecimal now = new BigDecimal(balance(params.getString("cardId")));
          BigDecimal amount = new BigDecimal(params.getString("amount"));
          // A recharge counts as done when the balance reached before plus amount: before 50.00,
          // amount 20 and now 70.00 gives BALANCE_UPDATED. Other types need now at or below before
          // minus amount.
          if (params.getString("operationType").equals("RECHARGE") ? now.compareTo(before.add(amount)) >= 0 : now.compareTo(before.subtract(amount)) <= 0) status = "BALANCE_UPDATED";
        } else if (operation.equals("card-status")) {
          // FREEZE expects FROZEN, UNFREEZE expects ACTIVE, and any other type expects CANCELLED.
          String done = params.getString("operationType").equals("FREEZE") ? "FROZEN" : params.getString("operationType").equals("UNFREEZE") ? "ACTIVE" : "CANCELLED";
          if (card(params.getString("cardId")).optString("cardStatus").equals(done)) status = "STATE_UPDATED";
        } else if (operation.equals("card-remark") && card(params.getString("cardId")).optString("remark").equals(params.optString("remark"))) {
          status = "STATE_UPDATED";
        }
        // Written even when the status is unchanged, so the latest apply-status data is kept.
        update(token, status, result);
      } catch (Exception ignored) {
      }
    }
    return object("token", token, "operation", operation, "reference", intent.getString("reference"), "createdAt", date(Long.parseLong(intent.getString("created"))), "status", status, "result", result, "summary", new JSONObject(intent.getString("summary")));
  }

  private JSONObject execute(String token) throws Exception {
    JSONObject intent = row(token);
    // A row that is not PREPARED is never sent again; the caller gets a refreshed view.
    if (!intent.getString("status").equals("PREPARED")) return intent(token, true);
    // Preparations older than five minutes must be prepared again.
    if (System.currentTimeMillis() - Long.parseLong(intent.getString("created")) > 5 * 60 * 1000) {
      throw new Exception("确认页面已过期，请重新准备");
    }
    ContentValues claim = new ContentValues();
    claim.put("status", "SENDING");
    // Only the caller whose conditional update changes one row sends; a concurrent caller gets the
    // current state. A crash after this leaves SENDING, which the constructor turns into UNKNOWN.
    if (store.getWritableDatabase().update("intents", claim, "token=? AND status='PREPARED'", new String[]{token}) != 1) {
      return intent(token, false);
    }
    JSONObject result = new JSONObject();
    String status = "UNKNOWN";
    try {
      JSONObject params = new JSONObject(vault.decrypt(intent.getString("payload")));
      // The reply is redacted before it is stored.
      result = (JSONObject) redact(send(intent.getString("operation"), params));
      status = "ACCEPTED";
      // For these two creates, a returned ID proves success outright.
      if (intent.getString("operation").equals("cardholder-create") && result.optJSONObject("data").has("holderId")) status = "SUCCEEDED";
      if (intent.getString("operation").equals("budget-create") && result.optJSONObject("data").has("budgetId")) status = "SUCCEEDED";
    } catch (Failure err) {
      // An uncertain failure stays UNKNOWN; a definite one becomes REJECTED.
      status = err.uncertain ? status : "REJECTED";
      result.put("message", safe(err.getMessage()));
    } catch (Exception err) {
      // Errors outside send, such as decryption, also leave the status UNKNOWN.
      result.put("message", "提交结果未知，请保留操作编号核对，不要重复提交。");
    } finally {
      // Runs on every path, so the row does not stay SENDING while the process lives.
      update(token, status, result);
    }
    // Refreshing at once lets an accepted apply pick up its platform status straight away.
    return intent(token, true);
  }

  private JSONArray history(boolean pendingOnly) throws Exception {
    JSONArray out = new JSONArray();
    // The pending list has no limit, while full history gives the newest 100 rows that are past
    // PREPARED. Neither refreshes rows.
    String sql = pendingOnly
        ? "SELECT token FROM intents WHERE status IN ('ACCEPTED','SENDING','UNKNOWN','PROCESSING','OPENING','CANCEL_REQUESTED','BALANCE_UPDATED','STATE_UPDATED') ORDER BY created DESC"
        : "SELECT token FROM intents WHERE status!='PREPARED' ORDER BY created DESC LIMIT 100";
    try (Cursor cursor = store.getReadableDatabase().rawQuery(sql, null)) {
      while (cursor.moveToNext()) {
        JSONObject value = intent(cursor.getString(0), false);
        value.put("name", contract(value.getString("operation")).getString("name"));
        value.put("time", value.getString("createdAt"));
        out.put(value);
      }
    }
    return out;
  }

  /**
   * Only these two private operations are served. The verification code is returned as the
   * platform sent it.
   */
  private JSONObject sensitive(String operation, JSONObject params) throws Exception {
    if (!operation.equals("private-info") && !operation.equals("verification-code")) throw new Exception("不支持此私密查询");
    JSONObject value = query(operation, params);
    if (operation.equals("verification-code")) return value;
    // 用 Webhook Secret 派生的密钥在本机解密卡片私密信息。
    String secret = vault.get("webhookSecret");
    if (secret.isEmpty()) throw new Exception("请先在连接设置中填写平台保存的 Webhook Secret");
    if (!value.optString("sensitiveEncryptAlg").equals("AES-256-GCM")) throw new Exception("不支持此加密算法");
    // HMAC-SHA256 of a fixed label with the webhook secret gives a 32-byte key, which makes it
    // AES-256.
    byte[] key = hmac(secret.getBytes(StandardCharsets.UTF_8), "vcc-webhook-sensitive-v1");
    JSONObject out = new JSONObject();
    String[] ciphers = {"cardNumberCiphertext", "expiryDateCiphertext", "cvvCiphertext"};
    String[] names = {"cardNumber", "expiryDate", "cvv"};
    for (int i = 0; i < ciphers.length; i++) {
      // Each value is URL-safe Base64 without padding. The first 12 bytes are the GCM IV, and the
      // rest is ciphertext followed by a 128-bit tag. A failed tag check throws and ends the whole
      // call.
      byte[] bytes = Base64.decode(value.getString(ciphers[i]), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(bytes, 12)));
      out.put(names[i], new String(cipher.doFinal(Arrays.copyOfRange(bytes, 12, bytes.length)), StandardCharsets.UTF_8));
    }
    return out;
  }

  /**
   * An empty field means all fields. For the three card secrets the profile is not loaded; for
   * other fields the private info is not fetched.
   */
  CardText.Result cardCopy(String cardId, String field) throws Exception {
    CardProfiles.id(cardId);
    if (!field.isEmpty() && !CardText.supported(field)) throw new Exception("不支持此复制字段");
    JSONObject safeSource = field.equals("cardNumber") || field.equals("expiryDate") || field.equals("cvv")
        ? new JSONObject()
        : CardProfiles.profile(vault, cardId, null, this::query);
    LinkedHashMap<String, String> values = new LinkedHashMap<>();
    JSONObject secrets = null;
    try {
      for (String key : CardProfiles.KEYS) if (safeSource.has(key)) values.put(key, safeSource.optString(key));
      if (field.isEmpty() || field.equals("cardNumber") || field.equals("expiryDate") || field.equals("cvv")) {
        secrets = sensitive("private-info", object("cardId", cardId));
        for (String key : new String[]{"cardNumber", "expiryDate", "cvv"}) values.put(key, secrets.optString(key));
      }
      return CardText.format(values, field);
    } finally {
      values.clear();
      if (secrets != null) secrets.remove("cardNumber");
      if (secrets != null) secrets.remove("expiryDate");
      if (secrets != null) secrets.remove("cvv");
    }
  }

  Object handle(String path, JSONObject body) throws Exception {
    switch (path) {
      case "/api/services":
        // Reports configuration flags only; no secret value is returned.
        return object("mobile", true, "apiConfigured", vault.configured(), "webhookConfigured", !vault.get("webhookSecret").isEmpty(), "receiver", push.configured(), "public", push.configured(), "publicUrl", BundledPushConfig.base(), "pushStatus", vault.get("push_status"));
      case "/api/dashboard":
        return dashboard(body);
      case "/api/query":
        String queryOperation = body.getString("operation");
        // Private queries are routed only through the sensitive entry, where decryption and its
        // checks apply.
        if (queryOperation.equals("private-info") || queryOperation.equals("verification-code")) {
          throw new Exception("请通过私密信息入口查询");
        }
        // A missing payload is sent as an empty object, and the reply is redacted before it is
        // returned.
        return redact(query(queryOperation, body.optJSONObject("payload") == null ? new JSONObject() : body.getJSONObject("payload")));
      case "/api/prepare":
        return prepare(body.getString("operation"), body.getJSONObject("payload"));
      case "/api/execute":
        return execute(body.getString("token"));
      case "/api/intent":
        return intent(body.getString("token"), true);
      case "/api/tasks":
        return history(true);
      case "/api/history":
        return history(false);
      case "/api/dashboard-account":
        return query("balance", new JSONObject());
      case "/api/dashboard-balances":
        JSONArray cardIds = body.getJSONArray("cardIds");
        // Checks the range here; validate also rejects blank or duplicate IDs.
        if (cardIds.length() < 1 || cardIds.length() > 10) throw new Exception("每次最多查询十张卡片余额");
        return query("card-balances", object("cardIds", cardIds));
      case "/api/sensitive":
        return sensitive(body.getString("operation"), body.getJSONObject("payload"));
      case "/api/card-profile":
        return CardProfiles.profile(vault, body.getString("cardId"),
            body.optJSONObject("profile"), this::query);
      case "/api/events":
        return push.events();
      case "/api/event-detail":
        return push.event(body.getString("eventId"));
      default:
        throw new Exception("不支持此功能");
    }
  }

  /**
   * The uncertain flag means the request may still have taken effect; execute keeps such rows
   * UNKNOWN instead of REJECTED.
   */
  static final class Failure extends Exception {
    final boolean uncertain;

    Failure(String message, boolean uncertain) {
      super(message);
      this.uncertain = uncertain;
    }
  }

  private static final class Store extends SQLiteOpenHelper {
    Store(Context context) {
      // Schema version 1, so onUpgrade has nothing to migrate.
      super(context, "phone_operations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The created column holds epoch milliseconds, used for the 30-second reuse window and the
      // five-minute expiry.
      db.execSQL("CREATE TABLE intents(token TEXT PRIMARY KEY,operation TEXT,reference TEXT,fingerprint TEXT,payload TEXT,baseline TEXT,created INTEGER,status TEXT,result TEXT,summary TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}

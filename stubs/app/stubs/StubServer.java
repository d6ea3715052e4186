// Replacement servers for this machine, which reaches none of the real ones: one small HTTPS server
// on 127.0.0.1:443 that answers by Host as the card platform (payments.example), the push inbox
// (push.example) and the subscription server (gpt.example). All state is kept in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
  public static final String API_KEY = "ak_stub_local_key_0001";
  public static final String API_SECRET = "sk_stub_local_secret_0001";
  public static final String WEBHOOK_SECRET = "whsec_stub_local_webhook_0001";
  public static final String GPT_TOKEN = "stub-gpt-client-token-0123456789abcdef";
  public static final long CARD_BIN = 1001, CARD_GROUP = 2001;
  private static final String BIN_PREFIX = "485932";
  private static final BigDecimal PRICE = new BigDecimal("20.00");
  private static final SecureRandom random = new SecureRandom();

  private static final Map<String, String> operations = new HashMap<>();
  private static final Map<String, BigDecimal> account = new LinkedHashMap<>();
  private static final Map<String, JSONObject> cards = new LinkedHashMap<>();
  private static final Map<String, String[]> secrets = new HashMap<>();
  private static final Map<Long, JSONObject> holders = new HashMap<>();
  private static final Map<Long, JSONObject> budgets = new HashMap<>();
  private static final List<JSONObject> applies = new ArrayList<>();
  private static final Map<String, String> codes = new HashMap<>();
  private static final List<JSONObject> events = new ArrayList<>();
  private static final Set<String> nonces = new HashSet<>();
  public static final Map<String, String> devices = new LinkedHashMap<>();
  private static final Map<String, JSONObject> orders = new LinkedHashMap<>();
  private static long sequence = 3000;

  /**
   * Starts once per JVM; the flag is a system property because each Robolectric sandbox loads
   * this class anew.
   */
  public static synchronized void start() throws Exception {
    if (System.getProperty("stubs.server") != null) return;
    JSONObject contracts = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/contracts.json")), StandardCharsets.UTF_8));
    for (Iterator<String> names = contracts.keys(); names.hasNext(); ) {
      String name = names.next();
      operations.put(contracts.getJSONObject(name).getString("path"), name);
    }
    account.put("USD", new BigDecimal("10000.00"));
    account.put("EUR", new BigDecimal("2000.00"));
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/stub.p12")) { store.load(input, "stubpass".toCharArray()); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keys.init(store, "stubpass".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(run -> { Thread thread = new Thread(run); thread.setDaemon(true); return thread; }));
    server.createContext("/", StubServer::exchange);
    server.start();
    System.setProperty("stubs.server", "started");
  }

  private static void exchange(HttpExchange exchange) {
    try (exchange) {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
      String path = exchange.getRequestURI().getPath();
      Object[] answer;
      synchronized (StubServer.class) {
        // A test may ask for the next answer to be lost after the request is carried out.
        boolean drop = System.getProperties().remove("stubs.drop") != null;
        answer = host.equals("payments.example") ? platform(exchange, path, body)
            : host.equals("push.example") ? push(exchange, path, body)
            : host.equals("gpt.example") ? gpt(exchange, path, body)
            : new Object[]{404, new JSONObject().put("error", "unknown host")};
        if (drop) return;
      }
      byte[] out = answer[1].toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders((Integer) answer[0], out.length);
      try (OutputStream output = exchange.getResponseBody()) { output.write(out); }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }

  static byte[] hmac(byte[] key, String value) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * True when the timestamp is within 5 minutes, the nonce is new and the HMAC over
   * "POST\npath\ntimestamp\nnonce\nsha256(body)" matches.
   */
  private static boolean signed(byte[] key, String path, byte[] body, String time, String nonce, String signature) throws Exception {
    if (time == null || nonce == null || signature == null || !time.matches("[0-9]{1,15}")) return false;
    if (Math.abs(System.currentTimeMillis() - Long.parseLong(time)) > 5 * 60 * 1000) return false;
    String canonical = "POST\n" + path + "\n" + time + "\n" + nonce + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(body));
    if (!MessageDigest.isEqual(hex(hmac(key, canonical)).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) return false;
    return nonces.add(nonce);
  }

  private static void event(String type, JSONObject data) throws Exception {
    events.add(0, new JSONObject().put("eventId", "evt_" + UUID.randomUUID().toString().replace("-", ""))
        .put("eventType", type).put("createdAt", Instant.now().toString()).put("expired", false).put("data", data));
  }

  // ---- payments.example ----

  private static Object[] platform(HttpExchange exchange, String path, byte[] body) throws Exception {
    String operation = operations.get(path);
    if (operation == null) return new Object[]{404, new JSONObject().put("code", 404).put("msg", "not found")};
    String key = exchange.getRequestHeaders().getFirst("X-VCC-API-KEY");
    if (!API_KEY.equals(key) || !signed(API_SECRET.getBytes(StandardCharsets.UTF_8), path, body,
        exchange.getRequestHeaders().getFirst("X-VCC-TIMESTAMP"), exchange.getRequestHeaders().getFirst("X-VCC-NONCE"),
        exchange.getRequestHeaders().getFirst("X-VCC-SIGNATURE"))) {
      return new Object[]{401, new JSONObject().put("code", 401).put("msg", "签名校验失败")};
    }
    JSONObject p = new JSONObject(new String(body, StandardCharsets.UTF_8));
    try {
      Object data = card(operation, p);
      return new Object[]{200, new JSONObject().put("code", 200).put("msg", "success").put("data", data)};
    } catch (Rejected e) {
      return new Object[]{200, new JSONObject().put("code", 400).put("msg", e.getMessage())};
    }
  }

  static final class Rejected extends Exception {
    Rejected(String message) { super(message); }
  }

  private static JSONObject existing(String cardId) throws Rejected {
    JSONObject card = cards.get(cardId);
    if (card == null) throw new Rejected("卡片不存在：" + cardId);
    return card;
  }

  private static BigDecimal amount(JSONObject p, String name) throws Rejected {
    try {
      BigDecimal value = new BigDecimal(p.get(name).toString()).setScale(2, RoundingMode.UNNECESSARY);
      if (value.signum() < 0) throw new Rejected("金额无效");
      return value;
    } catch (Rejected e) {
      throw e;
    } catch (Exception e) {
      throw new Rejected("金额无效");
    }
  }

  private static void debit(String currency, BigDecimal value) throws Rejected {
    BigDecimal balance = account.getOrDefault(currency, BigDecimal.ZERO.setScale(2));
    if (balance.compareTo(value) < 0) throw new Rejected("账户余额不足");
    account.put(currency, balance.subtract(value));
  }

  private static void credit(String currency, BigDecimal value) {
    account.put(currency, account.getOrDefault(currency, BigDecimal.ZERO.setScale(2)).add(value));
  }

  private static BigDecimal balance(JSONObject card) { return new BigDecimal(card.optString("balance")); }

  private static String luhn(String prefix, int length) {
    StringBuilder number = new StringBuilder(prefix);
    while (number.length() < length - 1) number.append(random.nextInt(10));
    for (int check = 0; check < 10; check++) if (luhnValid(number.toString() + check)) return number.toString() + check;
    throw new IllegalStateException();
  }

  static boolean luhnValid(String number) {
    if (!number.matches("[0-9]{13,19}")) return false;
    int sum = 0;
    for (int i = 0; i < number.length(); i++) {
      int digit = number.charAt(number.length() - 1 - i) - '0';
      if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
      sum += digit;
    }
    return sum % 10 == 0;
  }

  private static String encrypt(String text) throws Exception {
    byte[] key = hmac(WEBHOOK_SECRET.getBytes(StandardCharsets.UTF_8), "vcc-webhook-sensitive-v1");
    byte[] nonce = new byte[12];
    random.nextBytes(nonce);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    byte[] out = new byte[12 + sealed.length];
    System.arraycopy(nonce, 0, out, 0, 12);
    System.arraycopy(sealed, 0, out, 12, sealed.length);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
  }

  private static JSONObject apply(JSONObject p) throws Exception {
    for (JSONObject old : applies) if (old.getString("requestNo").equals(p.getString("requestNo"))) throw new Rejected("请求编号重复");
    if (p.getLong("cardBinId") != CARD_BIN) throw new Rejected("卡 BIN 不可用");
    JSONObject holder = holders.get(p.getLong("holderId"));
    if (holder == null) throw new Rejected("持卡人不存在");
    int count = p.getInt("cardCount");
    if (count > 10) throw new Rejected("每次最多开 10 张卡");
    BigDecimal each;
    if (p.getString("cardType").equals("PREPAID")) {
      each = amount(p, "rechargeAmount");
      debit("USD", each.multiply(BigDecimal.valueOf(count)));
    } else {
      JSONObject budget = budgets.get(p.getLong("budgetId"));
      if (budget == null || p.getLong("cardGroupId") != CARD_GROUP) throw new Rejected("预算组或卡组不存在");
      each = new BigDecimal(budget.getString("amount"));
    }
    JSONArray ids = new JSONArray();
    for (int i = 0; i < count; i++) {
      String cardId = "card_" + (++sequence);
      String number = luhn(BIN_PREFIX, 16);
      // A test may set the expiry text that the next cards carry, to try the forms clients read.
      String expiry = System.getProperty("stubs.expiry", YearMonth.now().plusYears(3).toString());
      secrets.put(cardId, new String[]{number, expiry, String.format(Locale.ROOT, "%03d", random.nextInt(1000))});
      JSONObject card = new JSONObject().put("cardId", cardId).put("cardNoMask", number.substring(0, 6) + "******" + number.substring(12))
          .put("cardStatus", "ACTIVE").put("remark", p.optString("remark")).put("currency", "USD").put("holderId", p.getLong("holderId"))
          .put("cardType", p.getString("cardType")).put("balance", each.toPlainString()).put("createdAt", Instant.now().toString());
      for (String name : new String[]{"firstName", "lastName", "address", "city", "state", "postalCode", "country"}) card.put(name, holder.optString(name));
      cards.put(cardId, card);
      ids.put(cardId);
    }
    JSONObject task = new JSONObject().put("taskId", ++sequence).put("batchNo", "B" + sequence).put("requestNo", p.getString("requestNo"))
        .put("applyStatus", "SUCCESS").put("cardIds", ids);
    applies.add(task);
    event("CARD.APPLY_SUCCESS", new JSONObject().put("requestNo", p.getString("requestNo")).put("cardIds", ids));
    return new JSONObject().put("taskId", task.getLong("taskId")).put("batchNo", task.getString("batchNo")).put("requestNo", task.getString("requestNo"));
  }

  private static Object card(String operation, JSONObject p) throws Exception {
    switch (operation) {
      case "balance": {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, BigDecimal> entry : account.entrySet()) list.put(new JSONObject().put("currency", entry.getKey()).put("balance", entry.getValue().toPlainString()));
        return new JSONObject().put("list", list);
      }
      case "cards": {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject card : cards.values()) {
          if (p.has("cardId") && !p.getString("cardId").equals(card.getString("cardId"))) continue;
          if (p.has("cardStatus") && !p.getString("cardStatus").equals(card.getString("cardStatus"))) continue;
          found.add(card);
        }
        int page = p.optInt("pageNum", 1), size = p.optInt("pageSize", 20);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) list.put(new JSONObject(found.get(i).toString()));
        return new JSONObject().put("list", list).put("total", found.size());
      }
      case "card-balances": {
        JSONArray list = new JSONArray(), ids = p.getJSONArray("cardIds");
        for (int i = 0; i < ids.length(); i++) {
          JSONObject card = existing(ids.getString(i));
          list.put(new JSONObject().put("cardId", card.getString("cardId")).put("currency", card.getString("currency")).put("balance", card.getString("balance")));
        }
        return new JSONObject().put("list", list);
      }
      case "apply-status":
        for (JSONObject task : applies) {
          if (p.has("taskId") && p.getLong("taskId") == task.getLong("taskId") || task.getString("batchNo").equals(p.optString("batchNo"))
              || task.getString("requestNo").equals(p.optString("requestNo"))) return task;
        }
        throw new Rejected("开卡任务不存在");
      case "apply":
        return apply(p);
      case "card-funds": {
        JSONObject card = existing(p.getString("cardId"));
        BigDecimal value = amount(p, "amount");
        if (p.getString("operationType").equals("RECHARGE")) {
          if (!card.getString("cardStatus").equals("ACTIVE")) throw new Rejected("卡片状态不允许充值");
          debit(card.getString("currency"), value);
          card.put("balance", balance(card).add(value).toPlainString());
        } else {
          if (balance(card).compareTo(value) < 0) throw new Rejected("卡片余额不足");
          card.put("balance", balance(card).subtract(value).toPlainString());
          credit(card.getString("currency"), value);
        }
        event("CARD.FUNDS_" + p.getString("operationType"), new JSONObject().put("cardId", card.getString("cardId")).put("amount", value.toPlainString()));
        return new JSONObject().put("cardId", card.getString("cardId")).put("balance", card.getString("balance"));
      }
      case "card-status": {
        JSONObject card = existing(p.getString("cardId"));
        String type = p.getString("operationType"), status = card.getString("cardStatus");
        if (status.equals("CANCELLED") || type.equals("FREEZE") && !status.equals("ACTIVE") || type.equals("UNFREEZE") && !status.equals("FROZEN")) {
          throw new Rejected("当前卡片状态不允许此操作");
        }
        if (type.equals("CANCEL")) {
          credit(card.getString("currency"), balance(card));
          card.put("balance", "0.00");
        }
        card.put("cardStatus", type.equals("FREEZE") ? "FROZEN" : type.equals("UNFREEZE") ? "ACTIVE" : "CANCELLED");
        event("CARD.STATUS_CHANGED", new JSONObject().put("cardId", card.getString("cardId")).put("cardStatus", card.getString("cardStatus")));
        return new JSONObject().put("cardId", card.getString("cardId")).put("cardStatus", card.getString("cardStatus"));
      }
      case "card-remark": {
        JSONObject card = existing(p.getString("cardId"));
        card.put("remark", p.getString("remark"));
        event("CARD.REMARK_CHANGED", new JSONObject().put("cardId", card.getString("cardId")));
        return new JSONObject().put("cardId", card.getString("cardId")).put("remark", card.getString("remark"));
      }
      case "card-limit": {
        JSONObject card = existing(p.getString("cardId"));
        for (String name : new String[]{"perTransLimit", "dayLimit", "monthLimit", "cardLifeCycleLimit", "cardLifeCycleMode"}) if (p.has(name)) card.put(name, p.get(name).toString());
        event("CARD.LIMIT_CHANGED", new JSONObject().put("cardId", card.getString("cardId")));
        return new JSONObject().put("cardId", card.getString("cardId"));
      }
      case "cardholder-create": {
        long id = ++sequence;
        holders.put(id, new JSONObject(p.toString()).put("holderId", id));
        event("CARDHOLDER.CREATED", new JSONObject().put("holderId", id));
        return new JSONObject().put("holderId", id);
      }
      case "budget-create": {
        BigDecimal value = amount(p, "amount");
        debit(p.getString("currency"), value);
        long id = ++sequence;
        budgets.put(id, new JSONObject().put("budgetId", id).put("amount", value.toPlainString()).put("currency", p.getString("currency")));
        event("BUDGET.CREATED", new JSONObject().put("budgetId", id));
        return new JSONObject().put("budgetId", id);
      }
      case "convert": {
        Map<String, BigDecimal> rates = Map.of("USD", BigDecimal.ONE, "EUR", new BigDecimal("0.92"), "GBP", new BigDecimal("0.79"), "HKD", new BigDecimal("7.80"));
        BigDecimal value = amount(p, "amount");
        BigDecimal converted = value.multiply(rates.get(p.getString("toCurrency"))).divide(rates.get(p.getString("fromCurrency")), 2, RoundingMode.DOWN);
        debit(p.getString("fromCurrency"), value);
        credit(p.getString("toCurrency"), converted);
        event("ACCOUNT.CONVERTED", new JSONObject().put("fromCurrency", p.getString("fromCurrency")).put("toCurrency", p.getString("toCurrency")));
        return new JSONObject().put("fromCurrency", p.getString("fromCurrency")).put("toCurrency", p.getString("toCurrency"))
            .put("amount", value.toPlainString()).put("convertedAmount", converted.toPlainString());
      }
      case "private-info": {
        existing(p.getString("cardId"));
        String[] secret = secrets.get(p.getString("cardId"));
        return new JSONObject().put("cardId", p.getString("cardId")).put("sensitiveEncryptAlg", "AES-256-GCM")
            .put("cardNumberCiphertext", encrypt(secret[0])).put("expiryDateCiphertext", encrypt(secret[1])).put("cvvCiphertext", encrypt(secret[2]));
      }
      case "verification-code": {
        String cardId = p.optString("cardId");
        for (Map.Entry<String, String[]> entry : secrets.entrySet()) if (entry.getValue()[0].equals(p.optString("cardNo"))) cardId = entry.getKey();
        existing(cardId);
        if (!codes.containsKey(cardId)) throw new Rejected("暂无验证码");
        return new JSONObject().put("cardId", cardId).put("verificationCode", codes.get(cardId));
      }
      default:
        throw new Rejected("不支持此业务");
    }
  }

  // ---- push.example ----

  private static Object[] push(HttpExchange exchange, String path, byte[] body) throws Exception {
    byte[] device = hmac(WEBHOOK_SECRET.getBytes(StandardCharsets.UTF_8), "calmevo-push-device-auth-v1");
    if (!signed(device, path, body, exchange.getRequestHeaders().getFirst("X-CALMEVO-Timestamp"),
        exchange.getRequestHeaders().getFirst("X-CALMEVO-Nonce"), exchange.getRequestHeaders().getFirst("X-CALMEVO-Signature"))) {
      return new Object[]{401, new JSONObject().put("error", "unauthorized")};
    }
    JSONObject p = new JSONObject(new String(body, StandardCharsets.UTF_8));
    if (path.equals("/events")) {
      if (!p.has("eventId")) return new Object[]{200, new JSONArray(events)};
      for (JSONObject event : events) if (event.getString("eventId").equals(p.getString("eventId"))) return new Object[]{200, event};
      return new Object[]{404, new JSONObject().put("error", "not found")};
    }
    if (path.equals("/device/register")) {
      String id = p.getString("deviceId");
      if (!devices.containsKey(id) && devices.size() >= 5) return new Object[]{429, new JSONObject().put("error", "too many devices")};
      devices.put(id, p.getString("token"));
      return new Object[]{200, new JSONObject().put("registered", true)};
    }
    return new Object[]{404, new JSONObject().put("error", "not found")};
  }

  // ---- gpt.example ----

  /** The operations this server serves, all by POST under /gpt/. */
  private static final List<String> SERVED = List.of("bootstrap", "capabilities", "me", "account", "eligibility", "prepare", "validate",
      "execute", "recover", "history", "orders", "order", "by-request", "status", "cancel", "verification", "health", "error-codes", "openapi");
  private static final Map<String, String> ERRORS = new LinkedHashMap<>();
  static {
    ERRORS.put("UNAUTHORIZED", "客户端凭据无效");
    ERRORS.put("SESSION_INVALID", "Session 无效，请重新导入");
    ERRORS.put("NOT_FOUND", "不支持此操作");
    ERRORS.put("CARD_REQUIRED", "请选择支付卡");
    ERRORS.put("ORDER_NOT_FOUND", "订单不存在");
    ERRORS.put("ORDER_FINAL", "订单已结束");
    ERRORS.put("ORDER_PAID", "已支付的订单不能取消");
    ERRORS.put("CARD_INVALID", "卡片资料不完整或无效");
    ERRORS.put("CONFIRMATION_REQUIRED", "请确认后再支付");
    ERRORS.put("NOT_VALIDATED", "请先校验订单");
  }

  private static Object[] problem(int status, String code) throws Exception {
    return new Object[]{status, new JSONObject().put("error", ERRORS.get(code)).put("code", code)};
  }

  private static Object[] data(Object value) throws Exception {
    return new Object[]{200, new JSONObject().put("data", value)};
  }

  private static JSONObject view(JSONObject order) throws Exception {
    return new JSONObject(order.toString()).put("order", new JSONObject().put("polling_required", false).put("status", order.getString("status")));
  }

  private static boolean session(JSONObject p) {
    JSONObject session = p.optJSONObject("session");
    return session != null && session.optString("accessToken").length() >= 8 && !session.optString("sessionToken").isEmpty()
        && session.optJSONObject("user") != null && session.optJSONObject("user").optString("email").contains("@");
  }

  /**
   * Refusals use 403 rather than 401: the JDK's HttpsURLConnection, which runs the app here, drops
   * the error body of a streamed request's 401.
   */
  private static Object[] gpt(HttpExchange exchange, String path, byte[] body) throws Exception {
    String client = exchange.getRequestHeaders().getFirst("X-CalmeVo-Client");
    if (!GPT_TOKEN.equals(client)) return problem(403, "UNAUTHORIZED");
    String operation = path.replaceFirst("^/gpt/", "");
    JSONObject p = new JSONObject(new String(body, StandardCharsets.UTF_8));
    if (!SERVED.contains(operation)) return problem(404, "NOT_FOUND");
    if (List.of("account", "eligibility", "prepare", "validate", "execute").contains(operation) && !session(p)) return problem(403, "SESSION_INVALID");
    String email = session(p) ? p.getJSONObject("session").getJSONObject("user").getString("email") : "";
    JSONObject order = null;
    for (JSONObject item : orders.values()) {
      if (item.getString("token").equals(p.optString("token")) || item.getString("task_id").equals(p.optString("task_id"))
          || operation.equals("by-request") && item.getString("request_id").equals(p.optString("request_id"))) order = item;
    }
    switch (operation) {
      case "health":
        return data(new JSONObject().put("status", "ok"));
      case "capabilities":
        return data(new JSONObject().put("operations", new JSONArray(SERVED)));
      case "bootstrap":
        return data(new JSONObject().put("plans", new JSONArray().put(new JSONObject().put("plan", "plus").put("price", PRICE.toPlainString()).put("currency", "USD")))
            .put("operations", new JSONArray(SERVED)));
      case "me":
        return data(new JSONObject().put("accepted", true)
            .put("fingerprint", hex(MessageDigest.getInstance("SHA-256").digest(client.getBytes(StandardCharsets.UTF_8))).substring(0, 12)));
      case "error-codes":
        return data(new JSONObject().put("codes", new JSONObject(ERRORS)));
      case "openapi": {
        JSONObject paths = new JSONObject();
        for (String served : SERVED) paths.put("/gpt/" + served, new JSONObject().put("post", new JSONObject().put("operationId", served)));
        return data(new JSONObject().put("openapi", "3.0.3").put("paths", paths));
      }
      case "account":
        return data(new JSONObject().put("email", email));
      case "eligibility": {
        boolean paid = false;
        for (JSONObject item : orders.values()) paid |= item.optString("email").equals(email) && item.getString("status").equals("SUCCEEDED");
        return data(new JSONObject().put("email", email).put("eligible", !paid));
      }
      case "prepare": {
        if (p.optString("card_id").isEmpty()) return problem(400, "CARD_REQUIRED");
        String token = "ord_" + UUID.randomUUID().toString().replace("-", "");
        order = new JSONObject().put("token", token).put("task_id", "task_" + token.substring(4)).put("request_id", p.optString("request_id", token))
            .put("email", email).put("status", "PREPARED").put("created_at", Instant.now().toString())
            .put("summary", new JSONObject().put("card_id", p.getString("card_id")).put("plan", p.optString("plan", "plus")).put("price", PRICE.toPlainString()).put("currency", "USD"));
        orders.put(token, order);
        return data(view(order));
      }
      case "orders":
      case "history": {
        JSONArray list = new JSONArray();
        for (JSONObject item : orders.values()) list.put(0, view(item));
        return data(new JSONObject().put("orders", list));
      }
      default:
        break;
    }
    if (order == null) return problem(404, "ORDER_NOT_FOUND");
    String status = order.getString("status");
    if (operation.equals("validate") || operation.equals("execute")) {
      if (!List.of("PREPARED", "VALIDATED", "RECONFIRM").contains(status)) return problem(409, "ORDER_FINAL");
      JSONObject card = p.optJSONObject("card");
      int year = card == null ? 0 : card.optInt("exp_year"), month = card == null ? 0 : card.optInt("exp_month");
      if (card == null || !luhnValid(card.optString("card_number")) || month < 1 || month > 12 || YearMonth.of(year, 1).withMonth(month).isBefore(YearMonth.now())
          || !card.optString("cvv").matches("[0-9]{3,4}") || !card.optString("card_id").equals(order.getJSONObject("summary").getString("card_id"))) {
        return problem(400, "CARD_INVALID");
      }
      if (operation.equals("validate")) order.put("status", "VALIDATED");
      else if (!p.optBoolean("confirmed")) return problem(400, "CONFIRMATION_REQUIRED");
      else if (!status.equals("VALIDATED")) return problem(409, "NOT_VALIDATED");
      else {
        // Charges the card on the card platform part and records its 3DS code as an event.
        JSONObject platform = cards.get(card.getString("card_id"));
        String[] secret = secrets.get(card.getString("card_id"));
        if (platform == null || !platform.getString("cardStatus").equals("ACTIVE") || !secret[0].equals(card.getString("card_number"))
            || !secret[2].equals(card.getString("cvv")) || balance(platform).compareTo(PRICE) < 0) {
          order.put("status", "FAILED").put("reason", "卡片被拒绝");
        } else {
          String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
          codes.put(platform.getString("cardId"), code);
          event("CARD_3DS.OTP_RECEIVED", new JSONObject().put("cardId", platform.getString("cardId")).put("cardNoMask", platform.getString("cardNoMask")));
          platform.put("balance", balance(platform).subtract(PRICE).toPlainString());
          order.put("status", "SUCCEEDED").put("paid_at", Instant.now().toString());
        }
      }
    }
    if (operation.equals("cancel")) {
      if (status.equals("SUCCEEDED")) return problem(409, "ORDER_PAID");
      order.put("status", "CANCELLED");
    }
    return data(view(order));
  }
}

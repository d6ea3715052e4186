/*
 * Sends signed JSON POST requests to the bundled push server and parses the JSON reply. Each
 * request carries a timestamp, a nonce and an HMAC-SHA256 signature. The signature covers the
 * method, path, timestamp, nonce and body hash, and is keyed with a device key derived from the
 * stored webhook secret. configured() lets callers check beforehand whether call() can run.
 * events(), event() and register() are thin wrappers over call(). Status codes 401 and 429 raise
 * Failure, and PushMessages shows that message to the user as is.
 */
package com.calmevo.localmanager;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushClient {
    private final Vault vault;
    PushClient(Context context, Vault vault) { this.vault = vault; }
    /**
     * Marks errors whose message is meant for the user: PushMessages shows a Failure's message but
     * replaces a plain Exception's message with its own generic text.
     */
    static final class Failure extends Exception {
        Failure(String message) { super(message); }
    }

    /**
     * Any exception while reading the config or vault counts as not configured, so callers can use
     * this as a plain gate.
     */
    boolean configured() {
        try { return !BundledPushConfig.base().isEmpty() && !vault.get("webhookSecret").isEmpty(); } catch (Exception ignore) { return false; }
    }
    private static byte[] hmac(byte[] key, String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The mask turns a negative byte such as -1 into 255, so it prints as "ff" rather than a
     * sign-extended value; each byte always yields two lowercase digits.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }
    /**
     * Returns a JSONArray when the trimmed body starts with "[", otherwise a JSONObject, so each
     * wrapper must cast to the shape it expects.
     */
    private Object call(String path, JSONObject payload) throws Exception {
        String base = BundledPushConfig.base();
        String secret = vault.get("webhookSecret");
        if (base.isEmpty() || secret.isEmpty()) {
            throw new Exception("请先配置 Webhook Secret，再连接通知。");
        }
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The body hash is taken over the exact bytes uploaded below, so the server can rebuild
        // the same five newline-joined lines and compare signatures.
        String canonical = "POST\n" + path + "\n" + timestamp + "\n" + nonce + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(body));

        // The request is signed with this derived key, not with the secret itself; both sides must
        // use the same fixed label.
        byte[] deviceSecret = hmac(secret.getBytes(StandardCharsets.UTF_8), "calmevo-push-device-auth-v1");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so the signed body goes only to base plus path.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        connection.setRequestProperty("User-Agent", "CALMEVO-Android/1.6.0");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-CALMEVO-Timestamp", timestamp);
        connection.setRequestProperty("X-CALMEVO-Nonce", nonce);
        connection.setRequestProperty("X-CALMEVO-Signature", hex(hmac(deviceSecret, canonical)));
        // Zeroes the derived key once the signature header is set; the secret String itself is not
        // cleared.
        Arrays.fill(deviceSecret, (byte) 0);
        try {
            try (OutputStream upload = connection.getOutputStream()) {
                upload.write(body);
            }
            int code = connection.getResponseCode();
            if (code == 401) throw new Failure("通知验证失败，请核对 Webhook Secret 和手机时间");
            if (code == 410) throw new Exception("通知已过期，请查询原操作或原订阅任务。");
            if (code == 429) throw new Failure("通知设备名额已满，请先移除旧设备");
            if (code != 200) throw new Exception("通知服务暂时不可用，请稍后重试。");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write, so the body never passes 1 MiB: with 1,046,000
                    // bytes held and 4096 more read, 1,050,096 exceeds 1,048,576 and the read
                    // stops.
                    if (output.size() + read > 1024 * 1024) throw new Exception("通知响应过大");
                    output.write(buffer, 0, read);
                }
                String text = output.toString("UTF-8");
                return text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            }
        } finally {
            // Runs on success and also when a status code, size check or JSON parse throws.
            connection.disconnect();
        }
    }
    JSONArray events() throws Exception {
        return (JSONArray) call("/events", new JSONObject());
    }

    JSONObject event(String eventId) throws Exception {
        return (JSONObject) call("/events", new JSONObject().put("eventId", eventId));
    }

    /**
     * Reuses the device id kept in the vault, so a new token re-registers the same device. The
     * first call stores a fresh 32-hex-digit id, which is a UUID without its dashes.
     */
    void register(String token) throws Exception {
        String deviceId = vault.get("push_device_id");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            vault.put("push_device_id", deviceId);
        }
        call("/device/register", new JSONObject().put("deviceId", deviceId).put("token", token));
    }
}

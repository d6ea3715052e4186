/*
 * Stores named strings encrypted in one preferences file, including the app password hash, and
 * tracks failed unlocks. get and put prefix names with value_ and seal each value under the key
 * created on first construction. failure, clearFailures and waitMillis share the failures and
 * failed_at entries that drive the unlock delay.
 */
package com.calmevo.localmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Values are kept AES-GCM encrypted in private preferences under a random key stored beside them,
 * since the Android key store is not available everywhere the app runs.
 */
final class Vault {
  private static final SecureRandom random = new SecureRandom();
  private final SharedPreferences store;
  private final SecretKeySpec key;

  Vault(Context context) {
    store = context.getSharedPreferences("calmevo_vault", Context.MODE_PRIVATE);
    // The class lock keeps two first-run instances from creating different keys.
    synchronized (Vault.class) {
      // commit writes synchronously, so the key is present before it is read below.
      if (!store.contains("key")) store.edit().putString("key", Base64.encodeToString(bytes(32), Base64.NO_WRAP)).commit();
    }
    // The key is fixed for this instance; values sealed under a different key fail the GCM tag
    // check and throw on decrypt.
    key = new SecretKeySpec(Base64.decode(store.getString("key", ""), Base64.NO_WRAP), "AES");
  }

  private static byte[] bytes(int count) {
    byte[] out = new byte[count];
    random.nextBytes(out);
    return out;
  }

  String get(String name) throws Exception {
    String value = store.getString("value_" + name, null);
    // A missing entry reads as "", which configured() and the lock screen's first-run check take
    // as unset.
    return value == null ? "" : decrypt(value);
  }

  void put(String name, String value) throws Exception {
    store.edit().putString("value_" + name, encrypt(value)).commit();
  }

  boolean configured() throws Exception {
    return !get("apiKey").isEmpty() && !get("apiSecret").isEmpty();
  }

  /**
   * Base64 of a 12-byte nonce followed by the ciphertext and its 128-bit tag.
   */
  String encrypt(String text) throws Exception {
    // A fresh random nonce for each call, so the same text encrypts differently every time.
    byte[] nonce = bytes(12);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
    byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    byte[] out = Arrays.copyOf(nonce, 12 + sealed.length);
    System.arraycopy(sealed, 0, out, 12, sealed.length);
    return Base64.encodeToString(out, Base64.NO_WRAP);
  }

  String decrypt(String text) throws Exception {
    byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The first 12 bytes are the nonce and the rest is ciphertext plus tag; doFinal throws if the
    // tag does not match.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(bytes, 12)));
    return new String(cipher.doFinal(Arrays.copyOfRange(bytes, 12, bytes.length)), StandardCharsets.UTF_8);
  }

  private static byte[] hash(String password, byte[] salt) throws Exception {
    // PBKDF2 with 20,000 iterations and a 256-bit output.
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
  }

  /**
   * Stored as Base64 salt and hash; an empty value means no password has been set yet.
   */
  void setPassword(String password) throws Exception {
    byte[] salt = bytes(16);
    // Base64 never contains a colon, so the colon splits salt from hash without ambiguity.
    put("app_password", Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash(password, salt), Base64.NO_WRAP));
  }

  boolean verify(String password) throws Exception {
    String[] saved = get("app_password").split(":");
    // An unset password splits to a single empty part and never verifies.
    if (saved.length != 2) return false;
    // MessageDigest.isEqual compares without stopping at the first differing byte.
    return MessageDigest.isEqual(Base64.decode(saved[1], Base64.NO_WRAP), hash(password, Base64.decode(saved[0], Base64.NO_WRAP)));
  }

  void failure() {
    // Stores the running count and the time of the latest failure.
    store.edit().putInt("failures", store.getInt("failures", 0) + 1).putLong("failed_at", System.currentTimeMillis()).commit();
  }

  void clearFailures() { store.edit().remove("failures").remove("failed_at").commit(); }

  /**
   * From the fifth failure in a row, each try waits 30 s after the last failure.
   */
  long waitMillis() {
    if (store.getInt("failures", 0) < 5) return 0;
    // With 5 failures and the last at T, a try at T+12,000 ms waits 18,000 ms. Each later failure
    // moves T forward, and the count drops only through clearFailures.
    return Math.max(0, store.getLong("failed_at", 0) + 30000 - System.currentTimeMillis());
  }
}

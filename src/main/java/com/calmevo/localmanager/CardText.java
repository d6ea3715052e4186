/*
 * Builds clipboard text from a card's values and flags whether it contains the card number, expiry
 * or CVV. format() returns one field's value alone, or every non-empty field as a labelled line in
 * LABELS order.
 */
package com.calmevo.localmanager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The text that card copy puts on the clipboard.
 */
final class CardText {
  private static final List<String> SECRETS = Arrays.asList("cardNumber", "expiryDate", "cvv");
  /**
   * Key and label pairs; their order fixes the line order of a full copy, and the index steps by 2
   * below.
   */
  private static final String[] LABELS = {"firstName", "名", "lastName", "姓", "address", "地址", "city", "城市",
      "state", "州/省", "postalCode", "邮编", "country", "国家", "cardNumber", "卡号", "expiryDate", "有效期", "cvv", "CVV"};

  static final class Result {
    final String text;
    final boolean secret;

    Result(String text, boolean secret) {
      this.text = text;
      this.secret = secret;
    }
  }

  /**
   * A field is copyable when it is one of the three secrets or a CardProfiles key.
   */
  static boolean supported(String field) {
    return SECRETS.contains(field) || Arrays.asList(CardProfiles.KEYS).contains(field);
  }

  /**
   * One field gives its value alone; an empty field gives every value as a labelled line.
   */
  static Result format(Map<String, String> values, String field) throws Exception {
    if (!field.isEmpty()) {
      String value = values.get(field);
      if (value == null || value.isEmpty()) throw new Exception("此卡没有可复制的该项资料");
      return new Result(value, SECRETS.contains(field));
    }
    StringBuilder text = new StringBuilder();
    boolean secret = false;
    for (int i = 0; i < LABELS.length; i += 2) {
      String value = values.get(LABELS[i]);
      if (value == null || value.isEmpty()) continue;
      text.append(LABELS[i + 1]).append("：").append(value).append('\n');
      // One secret line marks the whole text as secret.
      secret |= SECRETS.contains(LABELS[i]);
    }
    if (text.length() == 0) throw new Exception("此卡没有可复制的资料");
    // Trimming drops the final newline; for example only city "Reno" gives "城市：Reno" with secret
    // false.
    return new Result(text.toString().trim(), secret);
  }
}

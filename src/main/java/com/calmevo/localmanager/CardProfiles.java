/*
 * Merges a card's holder details saved in the vault with the platform's listing for that card.
 * profile() first applies any edits to the saved copy. It then queries cards by id and returns,
 * for each key, the saved value when there is one, otherwise the platform's.
 */
package com.calmevo.localmanager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A card's holder details: the platform's values, overlaid by what the user saved for that card.
 */
final class CardProfiles {
  static final String[] KEYS = {"firstName", "lastName", "address", "city", "state", "postalCode", "country"};

  interface Query {
    JSONObject query(String operation, JSONObject params) throws Exception;
  }

  static String id(String cardId) throws Exception {
    // The id must be 1 to 64 letters, digits, underscores or hyphens, since it also forms part of
    // the vault entry name.
    if (cardId == null || !cardId.matches("[A-Za-z0-9_-]{1,64}")) throw new Exception("卡 ID 格式无效");
    return cardId;
  }

  static JSONObject profile(Vault vault, String cardId, JSONObject profile, Query query) throws Exception {
    String name = "card_profile_" + id(cardId);
    JSONObject saved = vault.get(name).isEmpty() ? new JSONObject() : new JSONObject(vault.get(name));
    if (profile != null) {
      // Only KEYS are taken, trimmed; keys absent from the edit keep their earlier saved value,
      // and a saved empty string still overrides the platform's value.
      for (String key : KEYS) if (profile.has(key)) saved.put(key, profile.optString(key).trim());
      vault.put(name, saved.toString());
    }
    JSONArray list = query.query("cards", PhoneClient.object("pageNum", 1, "pageSize", 100, "cardId", cardId)).getJSONArray("list");
    JSONObject out = new JSONObject();
    for (int i = 0; i < list.length(); i++) {
      JSONObject card = list.getJSONObject(i);
      // The answer may list other cards, so only an exact id match is used; with no match the loop
      // falls through to the error below.
      if (!cardId.equals(card.optString("cardId"))) continue;
      for (String key : KEYS) {
        if (saved.has(key)) out.put(key, saved.getString(key));
        else if (card.has(key)) out.put(key, card.optString(key));
      }
      return out;
    }
    throw new Exception("未找到当前账户的这张卡");
  }
}

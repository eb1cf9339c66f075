/*
 * Part of the backend stand-in (the game's server, not rebuilt here): the promo code and word
 * validation rules. Promo codes ("promo.<CODE>=<max uses>,<last day>") and banned words
 * ("words.banned=<word>,<word>") come from stubs/backend.properties.
 */
package com.talrator.backend;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class FeatureRules {

    private FeatureRules() {
    }

    static void register(final BackendStandIn b) {
        // Per player the codes used, per code the number of uses; guarded by uses.
        final Map<String, Set<String>> usedByPlayer = new HashMap<>();
        final Map<String, Integer> uses = new HashMap<>();

        BackendStandIn.Handler promo = new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                if (request.body.isNull("player_id")) {
                    request.error("player_id missing");
                    return;
                }
                String playerId = request.body.getString("player_id");
                String code = request.body.getString("code");
                synchronized (uses) {
                    String result = "VALID";
                    String entry = b.config().getProperty("promo." + code);
                    String[] parts = entry == null ? null : entry.split(",");
                    if (parts == null) {
                        result = "INVALID";
                    } else if (LocalDate.now(b.clock()).isAfter(LocalDate.parse(parts[1].trim()))) {
                        result = "PROMO_OVER";
                    } else if (usedByPlayer.containsKey(playerId) && usedByPlayer.get(playerId).contains(code)) {
                        result = "ALREADY_USED";
                    } else if (uses.getOrDefault(code, 0) >= Integer.parseInt(parts[0].trim())) {
                        result = "MAX_USES_REACHED";
                    }
                    if (request.topic.equals("promocode/v1/check")) {
                        request.reply("promocode-result", new JSONObject().put("result", result));
                    } else if (!result.equals("VALID")) {
                        request.error(result);
                    } else {
                        uses.put(code, uses.getOrDefault(code, 0) + 1);
                        if (!usedByPlayer.containsKey(playerId)) {
                            usedByPlayer.put(playerId, new HashSet<String>());
                        }
                        usedByPlayer.get(playerId).add(code);
                        request.reply("promocode-used", new JSONObject());
                    }
                }
            }
        };
        b.on("promocode/v1/check", promo);
        b.on("promocode/v1/use", promo);
        b.on("words/v1/validate", new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                String text = request.body.optString("text").toLowerCase(Locale.ROOT);
                boolean valid = true;
                for (String word : b.config().getProperty("words.banned", "").split(",")) {
                    word = word.trim().toLowerCase(Locale.ROOT);
                    if (!word.isEmpty() && text.contains(word)) {
                        valid = false;
                    }
                }
                request.reply("words-result", new JSONObject().put("valid", valid));
            }
        });
    }
}

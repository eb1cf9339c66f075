// Stands in for the game server's anti-addiction service (not rebuilt here): the session and
// game-start checks of the play-time rules for minors, and the real-name (ID card) check.
package com.talrator.backend;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class AntiAddictionRules {

    private AntiAddictionRules() {
    }

    /**
     * All three handlers share this firstStarts map, which is held only in memory, so a restart
     * forgets the day's first starts.
     */
    static void register(final BackendStandIn b) {
        // player id -> the day's first game start {epoch day, epoch ms}
        final Map<String, long[]> firstStarts = new HashMap<>();
        b.on("antiaddiction/v1/session", new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                status(b, firstStarts, request, false);
            }
        });
        b.on("antiaddiction/v1/game-start", new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                status(b, firstStarts, request, true);
            }
        });
        b.on("antiaddiction/v1/rid", new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                String playerId = request.body.optString("player_id");
                LocalDate birth = birthDate(request.body.optString("rid"));
                LocalDate today = LocalDate.now(b.clock());
                // Only the number's format, its check character and its birth date are checked;
                // the name just has to be non-blank and is not stored.
                if (playerId.isEmpty() || request.body.optString("name").trim().isEmpty() || birth == null
                        || birth.isAfter(today)) {
                    request.error("malformed name or rid");
                    return;
                }
                int age = Period.between(birth, today).getYears();
                b.ages.put(playerId, age);
                request.reply("rid-checked", new JSONObject().put("age", age));
            }
        });
    }

    private static synchronized void status(BackendStandIn b, Map<String, long[]> firstStarts,
                                            BackendStandIn.Request request, boolean gameStart) throws Exception {
        String playerId = request.body.optString("player_id");
        if (playerId.isEmpty()) {
            request.error("player_id missing");
            return;
        }
        Integer age = b.ages.get(playerId);
        JSONObject reply = new JSONObject().put("age", age == null ? -1 : age)
                .put("remaining_playtime_s", -1)
                .put("remaining_balance_fen", remainingBalanceFen(b, playerId));
        String result;
        if (age == null) {
            result = "RID_CHECK_REQUIRED";
        } else if (age >= 18) {
            result = gameStart ? "GAME_START_ALLOWED" : "SUCCESS";
        } else {
            ZonedDateTime now = ZonedDateTime.now(b.clock());
            long nowMs = now.toInstant().toEpochMilli();
            long today = now.toLocalDate().toEpochDay();
            long[] first = firstStarts.get(playerId);
            long playedS = first != null && first[0] == today ? (nowMs - first[1]) / 1000 : 0;
            long limitS = 60L * Integer.parseInt(b.config().getProperty("minor_minutes_per_day", "60"));
            DayOfWeek day = now.getDayOfWeek();
            // Play is open only from 20:00 to 20:59 on Friday to Sunday, in the clock's zone, and
            // public holidays are not treated as open days.
            boolean allowedHour = (day == DayOfWeek.FRIDAY || day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY)
                    && now.getHour() == 20;
            if (playedS >= limitS) {
                result = "TIME_OVER";
                reply.put("remaining_playtime_s", 0);
            } else if (!allowedHour) {
                result = "DISALLOWED_TIME";
                reply.put("remaining_playtime_s", 0);
            } else {
                long untilEnd = Duration.between(now, now.withHour(21).withMinute(0).withSecond(0).withNano(0)).getSeconds();
                reply.put("remaining_playtime_s", Math.min(limitS - playedS, untilEnd));
                result = gameStart ? "GAME_START_ALLOWED" : "SUCCESS";
                if (gameStart && (first == null || first[0] != today)) {
                    firstStarts.put(playerId, new long[]{today, nowMs});
                }
            }
        }
        request.reply("antiaddiction-status", reply.put("result", result));
    }

    /**
     * The month's spending room left to a minor in fen; -1 when there is no limit (adult or
     * no ID on record).
     */
    static int remainingBalanceFen(BackendStandIn b, String playerId) {
        Integer age = b.ages.get(playerId);
        if (age == null || age >= 18) {
            return -1;
        }
        // The monthly room is 0 fen under 8, 20000 fen under 16 and 40000 fen below 18, less this
        // month's payments; for example, 40000 with 15000 paid leaves 25000.
        long limit = age < 8 ? 0 : age < 16 ? 20000 : 40000;
        ZonedDateTime now = ZonedDateTime.now(b.clock());
        List<long[]> payments = b.payments.get(playerId);
        if (payments != null) {
            for (long[] payment : payments) {
                ZonedDateTime paid = Instant.ofEpochMilli(payment[0]).atZone(now.getZone());
                if (paid.getYear() == now.getYear() && paid.getMonth() == now.getMonth()) {
                    limit -= payment[1];
                }
            }
        }
        return (int) Math.max(0, limit);
    }

    /**
     * The birth date of a well-formed 18-character ID card number (ISO 7064 MOD 11-2 check
     * character), else null.
     */
    private static LocalDate birthDate(String rid) {
        if (rid == null || !rid.matches("\\d{17}[0-9X]")) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (rid.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        if (rid.charAt(17) != "10X98765432".charAt(sum % 11)) {
            return null;
        }
        try {
            return LocalDate.parse(rid.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}

package net.beltaza.discordlink;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Pairing codes in both directions: codes issued to a player in game and
 *  codes issued to a Discord user, plus per-key attempt throttling.
 *  All state is guarded by this object's lock. */
final class Codes {

    /**
     * 32 symbols, leaving out I, O, 0 and 1. Six characters give 32^6 = 1,073,741,824 codes.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    record GameCode(UUID player, String name, long expires) {}
    record DiscordCode(String discordId, String discordName, long expires) {}

    private final SecureRandom random = new SecureRandom();
    private final Map<String, GameCode> fromGame = new HashMap<>();
    private final Map<String, DiscordCode> fromDiscord = new HashMap<>();
    /** Reverse indexes so a new code invalidates the old one instead of
     *  leaving two valid codes around. */
    private final Map<UUID, String> codeOfPlayer = new HashMap<>();
    private final Map<String, String> codeOfDiscord = new HashMap<>();

    private int length = 6;
    private long lifetime = 5 * 60 * 1000L;
    private int maxAttempts = 5;
    private long lockout = 5 * 60 * 1000L;

    synchronized void configure(int length, long lifetime, int maxAttempts, long lockout) {
        // Clamped: length 4 to 12 (20 becomes 12), lifetime at least 30 s, at least one attempt,
        // lockout not negative. Codes already issued keep their expiry.
        this.length = Math.max(4, Math.min(12, length));
        this.lifetime = Math.max(30_000L, lifetime);
        this.maxAttempts = Math.max(1, maxAttempts);
        this.lockout = Math.max(0, lockout);
    }

    synchronized long lifetimeMillis() {
        return lifetime;
    }

    /** A fresh code for this player, replacing (and invalidating) any
     *  earlier one. */
    synchronized String issueForPlayer(UUID player, String name, long now) {
        // Purging first clears expired codes, so fresh() does not dodge them and the maps do not
        // grow.
        purge(now);
        String old = codeOfPlayer.remove(player);
        if (old != null) fromGame.remove(old);
        String code = fresh();
        fromGame.put(code, new GameCode(player, name, now + lifetime));
        codeOfPlayer.put(player, code);
        return code;
    }

    synchronized String issueForDiscord(String discordId, String discordName, long now) {
        purge(now);
        String old = codeOfDiscord.remove(discordId);
        if (old != null) fromDiscord.remove(old);
        String code = fresh();
        fromDiscord.put(code, new DiscordCode(discordId, discordName, now + lifetime));
        codeOfDiscord.put(discordId, code);
        return code;
    }

    /** Consumes the code, so codes are single-use; an expired code is
     *  consumed too and yields null. */
    synchronized GameCode redeemGameCode(String input, long now) {
        String code = normalize(input);
        GameCode entry = fromGame.remove(code);
        if (entry == null) return null;
        // The two-argument remove drops the reverse entry only while it still points at this code.
        codeOfPlayer.remove(entry.player(), code);
        // "<" keeps a code valid through its exact expiry millisecond.
        return entry.expires() < now ? null : entry;
    }

    synchronized DiscordCode redeemDiscordCode(String input, long now) {
        String code = normalize(input);
        DiscordCode entry = fromDiscord.remove(code);
        if (entry == null) return null;
        codeOfDiscord.remove(entry.discordId(), code);
        return entry.expires() < now ? null : entry;
    }

    /** Drops any pending code of this player and of this Discord user. */
    synchronized void forget(UUID player, String discordId) {
        String gameCode = codeOfPlayer.remove(player);
        if (gameCode != null) fromGame.remove(gameCode);
        String discordCode = codeOfDiscord.remove(discordId);
        if (discordCode != null) fromDiscord.remove(discordCode);
    }

    /** Failed attempts and lockout state per key. */
    private record Tries(int failed, long since, long lockedUntil) {}

    private final Map<String, Tries> tries = new HashMap<>();

    /** How many milliseconds the key is still locked (0 = free to try). */
    synchronized long lockedFor(String key, long now) {
        Tries current = tries.get(key);
        return current == null || current.lockedUntil() <= now ? 0 : current.lockedUntil() - now;
    }

    synchronized void failed(String key, long now) {
        Tries current = tries.get(key);
        // A streak older than the lockout window starts over; so does a
        // strike after an expired lockout.
        if (current == null || now - current.since() > lockout
                || (current.lockedUntil() > 0 && current.lockedUntil() <= now)) {
            current = new Tries(0, now, 0);
        }
        int failed = current.failed() + 1;
        long lockedUntil = failed >= maxAttempts ? now + lockout : 0;
        // A lock stores failed = 0 and since = now, and the next failure after it ends starts a
        // new streak. With lockout 0, lockedUntil is now, so lockedFor is already 0.
        tries.put(key, new Tries(lockedUntil > 0 ? 0 : failed,
                lockedUntil > 0 ? now : current.since(), lockedUntil));
    }

    synchronized void succeeded(String key) {
        tries.remove(key);
    }

    /** Uppercase alphanumerics only, so spaces and lowercase in typed codes
     *  do not matter. */
    static String normalize(String input) {
        if (input == null) return "";
        StringBuilder code = new StringBuilder();
        for (char c : input.toUpperCase(Locale.ROOT).toCharArray()) {
            // Non-ASCII letters also pass here, but issued codes use only ALPHABET, so such input
            // never matches.
            if (Character.isLetterOrDigit(c)) code.append(c);
        }
        return code.toString();
    }

    private String fresh() {
        String code;
        do {
            StringBuilder builder = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            code = builder.toString();
        } while (fromGame.containsKey(code) || fromDiscord.containsKey(code));
        return code;
    }

    private void purge(long now) {
        Iterator<Map.Entry<String, GameCode>> games = fromGame.entrySet().iterator();
        while (games.hasNext()) {
            Map.Entry<String, GameCode> entry = games.next();
            if (entry.getValue().expires() < now) {
                codeOfPlayer.remove(entry.getValue().player(), entry.getKey());
                games.remove();
            }
        }
        Iterator<Map.Entry<String, DiscordCode>> discords = fromDiscord.entrySet().iterator();
        while (discords.hasNext()) {
            Map.Entry<String, DiscordCode> entry = discords.next();
            if (entry.getValue().expires() < now) {
                codeOfDiscord.remove(entry.getValue().discordId(), entry.getKey());
                discords.remove();
            }
        }
        // Locks that timed out reset anyway; drop them so nothing grows.
        tries.values().removeIf(value -> value.lockedUntil() <= now
                && now - value.since() > lockout);
    }
}

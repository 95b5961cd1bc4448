package net.beltaza.discordlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.discordlink.discord.Embed;
import net.beltaza.discordlink.discord.Json;

import org.junit.jupiter.api.Test;

/** The rules the features rest on: link codes, the JSON the bot speaks and Discord's embed limits. */
class RulesTest {

    private static final UUID ALEX = UUID.randomUUID();

    @Test
    void codesAreSingleUseTolerantOfTypingAndReplacedByANewOne() {
        Codes codes = new Codes();
        String first = codes.issueForPlayer(ALEX, "Alex", 0);
        String code = codes.issueForPlayer(ALEX, "Alex", 0);
        assertNull(codes.redeemGameCode(first, 1), "a new code invalidates the old one");
        String typed = " " + code.substring(0, 3).toLowerCase() + " " + code.substring(3) + " ";
        assertEquals("Alex", codes.redeemGameCode(typed, 1).name());
        assertNull(codes.redeemGameCode(code, 2), "a code works once");
        assertNull(codes.redeemDiscordCode(codes.issueForPlayer(ALEX, "Alex", 0), 1), "game codes are redeemed in Discord only");
    }

    @Test
    void codesExpireAfterTheirLifetime() {
        Codes codes = new Codes();
        codes.configure(6, 60_000, 5, 60_000);
        assertNotNull(codes.redeemDiscordCode(codes.issueForDiscord("1", "Bob", 0), 60_000));
        assertNull(codes.redeemDiscordCode(codes.issueForDiscord("1", "Bob", 0), 60_001));
    }

    @Test
    void wrongCodesLockOutUntilTheLockoutEnds() {
        Codes codes = new Codes();
        codes.configure(6, 60_000, 2, 60_000);
        codes.failed("alex", 0);
        assertEquals(0, codes.lockedFor("alex", 1));
        codes.failed("alex", 1);
        assertEquals(60_000, codes.lockedFor("alex", 1));
        assertEquals(0, codes.lockedFor("alex", 60_001));
        codes.failed("alex", 60_002);
        assertEquals(0, codes.lockedFor("alex", 60_002), "a new streak after the lockout");
        codes.succeeded("alex");
        codes.failed("alex", 60_003);
        assertEquals(0, codes.lockedFor("alex", 60_003), "a success clears the streak");
    }

    @Test
    void jsonRoundTripsAndRefusesMalformedText() {
        Map<String, Object> value = Json.map("text", "a \"quote\" \\ \n\t\u0001 ü 🎉", "n", -12.5, "big", 111111111111111111L,
                "list", List.of(true, false, Json.map()), "none", null);
        String text = Json.write(value);
        assertEquals(text, Json.write(Json.parse(text)));
        assertEquals("a \"quote\" \\ \n\t\u0001 ü 🎉", Json.str(Json.obj(Json.parse(text)).get("text")));
        assertEquals(111111111111111111L, Json.num(Json.obj(Json.parse(text)).get("big"), 0));
        for (String bad : List.of("", "{\"a\":1} x", "[1,", "{a:1}", "\"open", "tru", "{\"a\" 1}"))
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
    }

    @Test
    void embedsKeepDiscordsLimits() {
        List<Embed.Field> fields = new ArrayList<>();
        for (int i = 0; i < 30; i++) fields.add(new Embed.Field("f" + i, "x".repeat(1100), false));
        Map<String, Object> json = new Embed("t".repeat(300), "d".repeat(5000), 0xFF123456, "not a url", fields, "footer").toJson();
        assertEquals(0x123456, json.get("color"));
        assertEquals(256, ((String) json.get("title")).length());
        assertTrue(((String) json.get("title")).endsWith("\u2026"));
        assertNull(json.get("thumbnail"));
        List<Object> sent = Json.arr(json.get("fields"));
        assertEquals(1024, Json.str(Json.obj(sent.get(0)).get("value")).length());
        int total = ((String) json.get("title")).length() + (json.get("description") == null ? 0 : ((String) json.get("description")).length());
        for (Object field : sent) total += Json.str(Json.obj(field).get("name")).length() + Json.str(Json.obj(field).get("value")).length();
        assertTrue(sent.size() <= 25 && total <= 6000, "total " + total);
    }
}

/*
 * Drives the plugin by typing console lines into the server (join, as, op, tab, perm, papi and
 * others) and lines into the DiscordStandIn, then waits for the expected output on either side.
 * Each test keeps its Harness in the inherited field h, so ServerTest closes it after the test,
 * even when the test fails. discord() starts tests that need the bot connected. The one test that
 * calls new Harness(dir).boot() directly runs without a token. Config edits made with set must
 * come before boot, so that the started plugin reads them.
 */
package net.beltaza.discordlink;

import static net.beltaza.discordlink.Harness.BOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** One test per feature, with the plugin enabled on the console server and the bot against the Discord stand-in. */
class FeaturesTest extends ServerTest {

    /**
     * The harness is stored in h before returning, so cleanup still happens if a later set or boot
     * throws.
     */
    private Harness discord() throws Exception {
        h = new Harness(dir).withDiscord(Harness.TOKEN);
        return h;
    }

    @Test
    void startWithoutTokenWritesDefaultsAndHints() throws Exception {
        // Without withDiscord no token is configured, so the plugin only writes its defaults and a
        // hint, and /link reports the bot as not connected.
        h = new Harness(dir).boot();
        h.await("No Discord bot token yet");
        assertTrue(Files.exists(dir.resolve("plugins/SKDiscordLink/settings.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/SKDiscordLink/discord.yml")));
        h.type("join Alex");
        h.type("as Alex /link");
        h.await("[Alex] [DiscordLink] The Discord bot is not connected");
    }

    @Test
    void startWithTokenRegistersCommandsAndWrongTokenFails() throws Exception {
        discord().boot();
        h.discordAwait("guild commands registered: /link, /unlink, /stats");
        // stopServer keeps the data folder and the DiscordStandIn. The token is then swapped for
        // one the DiscordStandIn refuses, and boot does not wait for "Discord bot online" because
        // discord.yml no longer holds TOKEN.
        h.stopServer();
        h.set("discord.yml", "token: '" + Harness.TOKEN + "'", "token: 'wrong.to.ken'").boot();
        h.await("Discord rejected the bot token (401)");
        h.type("join Alex");
        h.type("op Alex");
        // Alex is opped first because status is refused to non-ops, as Steve shows in the admin
        // test.
        h.type("as Alex /discordlink status");
        h.await("[Alex] [DiscordLink] Discord: failed Discord rejected the bot token (401)");
    }

    @Test
    void gameCodeRedeemedInDiscordLinks() throws Exception {
        discord().boot();
        h.type("join Alex");
        h.type("as Alex /link");
        String code = Harness.code(h.await("[Alex] [DiscordLink] Your code:"));
        // The console server prints played sounds as text, so the sound can be checked like chat.
        h.await("(sound block.note_block.pling)");
        h.discord(BOB + " /link " + code);
        h.discordAwait("SKDiscordLink answers Bob (only they see it): Linked to **Alex**.");
        h.await("[Alex] [DiscordLink] Your account is now linked to Discord as Bob.");
        h.await("(sound entity.player.levelup)");
        h.discordAwait("role Linked given to Bob");
        // A second /link from a member who is already linked is answered with the existing link,
        // not a new code.
        h.discord(BOB + " /link");
        h.discordAwait("You are already linked to **Alex**.");
    }

    @Test
    void discordCodeRedeemedInGameAfterLockout() throws Exception {
        // With max-attempts 2, two wrong codes lock Alex out, so the third try is refused even
        // with the right code. The code stays unused and Steve redeems it in lowercase. This shows
        // the lockout is per player and the code is not case sensitive.
        discord().set("settings.yml", "max-attempts: 5", "max-attempts: 2").boot();
        h.type("join Alex");
        h.type("join Steve");
        h.discord(BOB + " /link");
        String code = Harness.code(h.discordAwait("Your code:"));
        h.type("as Alex /link WRONG1");
        h.await("[Alex] [DiscordLink] That code is wrong or has expired.");
        h.type("as Alex /link WRONG2");
        h.await("[Alex] [DiscordLink] That code is wrong or has expired.");
        h.type("as Alex /link " + code);
        h.await("[Alex] [DiscordLink] Too many wrong codes - try again in");
        h.type("as Steve /link " + code.toLowerCase());
        h.await("[Steve] [DiscordLink] Linked to Discord as Bob.");
        h.discordAwait("role Linked given to Bob");
    }

    @Test
    void unlinkInGameAndInDiscord() throws Exception {
        discord().boot();
        h.type("join Alex");
        h.link("Alex");
        h.discordAwait("nickname of Bob set to Alex");
        h.type("as Alex /unlink");
        h.await("[Alex] [DiscordLink] The link to Bob was removed.");
        h.discordAwait("role Linked taken from Bob");
        h.discordAwait("nickname of Bob reset");

        // The same link is made again to unlink it from the Discord side. The second /unlink on
        // each side then finds nothing.
        h.link("Alex");
        h.discordAwait("nickname of Bob set to Alex");
        h.discord(BOB + " /unlink");
        h.discordAwait("The link to **Alex** was removed.");
        h.await("[Alex] [DiscordLink] The link to Bob was removed from Discord.");
        h.discordAwait("role Linked taken from Bob");
        h.discord(BOB + " /unlink");
        h.discordAwait("You are not linked.");
        h.type("as Alex /unlink");
        h.await("[Alex] [DiscordLink] You are not linked.");
    }

    @Test
    void adminCommandsPermissionsAndTabCompletion() throws Exception {
        discord().boot();
        h.type("join Steve");
        h.type("as Steve /discordlink");
        h.await("[Steve] [DiscordLink] /link [code]");
        // seen checks the output so far: the help shown to a non-op must not list the admin
        // subcommands.
        assertFalse(h.seen("/discordlink status |"));
        h.type("as Steve /discordlink status");
        h.await("[Steve] [DiscordLink] You may not do that.");
        h.type("as Steve /discordlink unlink Alex");
        h.await("[Steve] [DiscordLink] You may not do that.");
        h.type("tab Steve /discordlink ");
        h.await("[tab] link, unlink");
        h.type("tab Steve /link ");
        // /link and /unlink suggest nothing; the await returns the bare "[tab] " line.
        assertEquals("[tab] ", h.await("[tab]"));
        h.type("tab Steve /unlink ");
        assertEquals("[tab] ", h.await("[tab]"));

        h.type("join Alex");
        h.type("op Alex");
        h.link("Alex");
        h.type("as Alex /discordlink");
        h.await("[Alex] [DiscordLink] /discordlink status |");
        h.type("tab Alex /discordlink ");
        h.await("[tab] link, unlink, status, info, sync, reload");
        // The console completes player names for info from the first letter.
        h.type("tab console /discordlink info A");
        h.await("[tab] Alex");
        h.type("as Alex /discordlink status");
        h.await("[Alex] [DiscordLink] Discord: ready online as SKDiscordLink in Stand-in Guild");
        h.await("Links: 1, storage: yaml, guild: " + Harness.GUILD);
        h.type("as Alex /discordlink info " + BOB);
        h.await("is linked to Bob (" + BOB + ")");
        h.type("as Alex /discordlink info Nobody");
        h.await("[Alex] [DiscordLink] No link found for Nobody.");
        h.type("as Alex /discordlink sync");
        h.await("[Alex] [DiscordLink] Syncing 1 player(s).");
        h.type("as Alex /discordlink sync Nobody");
        h.await("[Alex] [DiscordLink] Nobody is not online.");
        h.type("as Alex /discordlink unlink Alex");
        h.await("[Alex] [DiscordLink] Removed the link of Alex to Bob.");

        // A change in settings.yml alone reloads without a reconnect. A change in discord.yml
        // makes the reload reconnect the bot, hence the longer message and the wait for it to come
        // online.
        h.set("settings.yml", "prefix: '&9[DiscordLink] &r'", "prefix: '[Reloaded] '");
        h.type("as Alex /discordlink reload");
        h.await("[Alex] [Reloaded] Reloaded - 0 link(s).");
        h.set("discord.yml", "activity: ''", "activity: 'on the stand-in'");
        h.type("discordlink reload");
        h.await("[CONSOLE] [Reloaded] Reloaded - 0 link(s), the bot reconnects.");
        h.await("Discord bot online");
    }

    @Test
    void roleSyncFollowsPermissionsStrictlyAndFormatsNickname() throws Exception {
        // The rank rule adds a role for group.vip, and the &a colour code in the nickname format
        // is dropped from the Discord nickname.
        discord().set("discord.yml", "ranks: []", "ranks:\n    - permission: group.vip\n      role: '200000000000000002'")
                 .set("discord.yml", "format: '%player%'", "format: '&a[MC] %player%'").boot();
        h.type("join Alex");
        h.type("op Alex");
        h.link("Alex");
        h.discordAwait("nickname of Bob set to [MC] Alex");
        h.type("perm Alex group.vip true");
        h.type("as Alex /discordlink sync Alex");
        h.discordAwait("role VIP given to Bob");
        // op holds group.vip by default only, which the strict check does not count: not given on
        // the link above, taken on join
        h.type("perm Alex group.vip unset");
        h.type("quit Alex");
        h.type("join Alex");
        h.discordAwait("role VIP taken from Bob");

        // Once strict checking is off, the op's default counts and sync gives the role again. The
        // count of 2 covers the earlier explicit grant plus this one.
        h.set("discord.yml", "strict-permission-check: true", "strict-permission-check: false");
        h.type("discordlink reload");
        h.type("discordlink sync Alex");
        h.discordAwait("role VIP given to Bob");
        assertEquals(2, h.discordCount("role VIP given to Bob"));
    }

    @Test
    void rewardPaidOnceAndKeptPendingWhileRefused() throws Exception {
        discord().set("discord.yml", "money: 0", "money: 25")
                 .set("discord.yml", "commands: []", "commands: ['/say {player} was rewarded']").boot();
        // While the economy refuses, the link reward stays pending and is paid on the next join
        // after the economy is back.
        h.type("economy off");
        h.type("join Alex");
        h.link("Alex");
        h.await("[Alex] [DiscordLink] Your link reward could not be paid");

        h.type("economy on");
        h.type("quit Alex");
        h.type("join Alex");
        h.await("[Alex] [DiscordLink] You received 25.00.");
        h.await("[Server] Alex was rewarded");
        assertEquals(1, h.count("was rewarded"), "the reward commands ran while the economy refused");

        // Relinking Alex, and then linking Steve to the same member Bob, pays nothing more.
        // Steve's balance stays 0.0, so the reward is paid only once for these links.
        h.type("as Alex /unlink");
        h.link("Alex");
        h.type("join Steve");
        h.type("as Alex /unlink");
        h.link("Steve");
        h.type("money Alex");
        h.await("[Server] Balance of Alex: 25.0");
        h.type("money Steve");
        h.await("[Server] Balance of Steve: 0.0");
        // the balance lines come after any task the links above scheduled
        assertEquals(1, h.count("Thanks for linking"));
        assertEquals(1, h.count("was rewarded"));
    }

    @Test
    void statsEmbedForLinkedNamedAndUnknownPlayers() throws Exception {
        // The added field mixes a game statistic with the plugin's own PlaceholderAPI placeholder.
        // With JUMP set to 7, it renders "Jumps: 7 Linked".
        discord().set("discord.yml", "value: '%balance%'",
                      "value: '%balance%'\n    - name: Jumps\n      value: '%stat_jump% %skdiscordlink_status%'").boot();
        h.type("join Alex");
        h.link("Alex");
        h.type("stat Alex DEATHS 3");
        h.type("stat Alex PLAYER_KILLS 2");
        h.type("stat Alex JUMP 7");
        h.discord(BOB + " /stats");
        String embed = h.discordAwait("embed [Alex] Online now");
        assertTrue(embed.contains("Deaths: 3 | Kills: 2 players, 0 mobs | Balance: 0.00 | Jumps: 7 Linked"), embed);

        h.type("quit Alex");
        // Carl is a member without a link. He can still look up Alex by name, who has quit, so the
        // embed shows "Last seen". His own /stats, a mention of him and an unknown name each get
        // their own refusal.
        h.discord("member 222222222222222222 Carl");
        h.discord("222222222222222222 /stats Alex");
        h.discordAwait("embed [Alex] Last seen");
        h.discord("222222222222222222 /stats");
        h.discordAwait("You are not linked");
        h.discord(BOB + " /stats @222222222222222222");
        h.discordAwait("<@222222222222222222> has no linked Minecraft account.");
        h.discord(BOB + " /stats Nobody");
        h.discordAwait("No player called **Nobody** has played here.");
    }

    @Test
    void placeholdersForLinkedAndUnlinkedPlayers() throws Exception {
        discord().boot();
        h.type("join Alex");
        // Placeholders of other expansions stay as typed, and the Discord name is empty while not
        // linked.
        h.type("papi Alex %skdiscordlink_linked%|%skdiscordlink_status%|%skdiscordlink_discord%|%other_x%");
        h.await("[papi] false|Not linked||%other_x%");
        h.link("Alex");
        h.type("papi Alex %skdiscordlink_linked%|%skdiscordlink_status%|%skdiscordlink_discord%|%skdiscordlink_discord_id%");
        h.await("[papi] true|Linked|Bob|" + BOB);
        h.type("papi Alex %skdiscordlink_linked_since%");
        // linked_since renders as a four-digit year, month and day joined by dashes.
        assertTrue(h.await("[papi] ").matches("\\[papi] \\d{4}-\\d{2}-\\d{2}"));
    }
}

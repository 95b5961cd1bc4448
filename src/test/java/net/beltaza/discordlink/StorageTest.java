/*
 * Checks that links outlive a server: in the YAML file across a restart in one folder, and in
 * MySQL across servers in separate folders sharing one database. When the database cannot be used,
 * or the storage type is unknown, the plugin falls back to YAML. mysql() prepares a harness with
 * the bot and the database settings but does not boot it.
 */
package net.beltaza.discordlink;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Links kept in YAML or in MariaDB (localhost:3306, database and user skdiscordlink, see README). */
class StorageTest extends ServerTest {

    /**
     * The table prefix is passed in, so that all servers of one test share the same tables.
     */
    private Harness mysql(Path folder, String prefix) throws Exception {
        return new Harness(folder).withDiscord(Harness.TOKEN).set("settings.yml", "type: yaml", "type: mysql")
                .set("settings.yml", "password: ''", "password: 'skdiscordlink'")
                .set("settings.yml", "table-prefix: skdiscordlink_", "table-prefix: " + prefix);
    }

    @Test
    void yamlKeepsLinksOverARestart() throws Exception {
        h = new Harness(dir).withDiscord(Harness.TOKEN).boot();
        h.type("join Alex");
        h.link("Alex");
        h.stopServer();
        h.boot().type("discordlink status");
        h.await("Links: 1, storage: yaml");
        h.type("join Alex");
        h.type("papi Alex %skdiscordlink_discord%");
        h.await("[papi] Bob");
    }

    @Test
    void mysqlLinksReachAnotherServerOnTheSameDatabase() throws Exception {
        // A prefix from System.nanoTime gives each run fresh tables, so links left behind by
        // earlier runs do not change the counts below.
        String prefix = "t" + System.nanoTime() + "_";
        h = mysql(dir.resolve("first"), prefix).boot();
        h.type("join Alex");
        h.link("Alex");
        // close stops both the server and the DiscordStandIn. The next server starts in a new
        // folder, so it can only see the link through the database.
        h.close();

        h = mysql(dir.resolve("second"), prefix).boot();
        h.type("discordlink status");
        h.await("Links: 1, storage: mysql (shared)");
        h.type("join Alex");
        h.type("papi Alex %skdiscordlink_discord%");
        h.await("[papi] Bob");
        // The unlink made on the second server is removed from the database, so the third server
        // counts 0 links.
        h.type("as Alex /unlink");
        h.await("[Alex] [DiscordLink] The link to Bob was removed.");
        h.close();

        h = mysql(dir.resolve("third"), prefix).boot();
        h.type("discordlink status");
        h.await("Links: 0, storage: mysql (shared)");
    }

    @Test
    void unknownTypeOrUnreachableDatabaseFallsBackToYaml() throws Exception {
        // No bot is needed here; the fallback is logged while storage is built.
        h = new Harness(dir).set("settings.yml", "type: yaml", "type: redis").boot();
        h.await("storage.type 'redis' is unknown (yaml or mysql) - using data.yml.");
        h.close();

        h = new Harness(dir.resolve("unreachable")).set("settings.yml", "type: yaml", "type: mysql")
                .set("settings.yml", "port: 3306", "port: 1").boot();
        h.await("storage.type is mysql, but the database cannot be used");
        h.stopServer();
        // withDiscord edits discord.yml only, so the mysql settings with port 1 stay in place and
        // the link goes to the YAML fallback.
        h.withDiscord(Harness.TOKEN).boot();
        h.type("join Alex");
        h.link("Alex");
        h.stopServer();
        // The file is read after stopServer, so it holds whatever the plugin wrote before
        // stopping.
        assertTrue(Files.readString(dir.resolve("unreachable/plugins/SKDiscordLink/data.yml")).contains(Harness.BOB));
    }
}

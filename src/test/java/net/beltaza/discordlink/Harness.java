package net.beltaza.discordlink;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.discordlink.discord.DiscordBot;

import stubs.Output;
import stubs.discord.DiscordStandIn;
import stubs.server.ConsoleServer;

/** The plugin as a server owner runs it: the built classes on the console server, the bot against the Discord stand-in. */
final class Harness implements AutoCloseable {

    static final String TOKEN = "stand.in.token", GUILD = "100000000000000001", BOB = "111111111111111111";
    private static final Pattern CODE = Pattern.compile("code: \\W*([A-Z0-9]+)");

    private final Path dir;
    private DiscordStandIn discord;
    private ConsoleServer server;

    Harness(Path dir) {
        this.dir = dir;
    }

    /** a Discord stand-in with the member Bob, and discord.yml pointed at it with the given token */
    Harness withDiscord(String token) throws Exception {
        discord = new DiscordStandIn(TOKEN, GUILD, 0, 0, new Output(null)).start();
        discord.type("member " + BOB + " Bob");
        set("discord.yml", "token: ''", "token: '" + token + "'");
        set("discord.yml", "guild-id: ''", "guild-id: '" + GUILD + "'");
        set("discord.yml", "api-url: " + DiscordBot.API, "api-url: " + discord.apiUrl());
        set("discord.yml", "linked: ''", "linked: '200000000000000001'");
        return set("discord.yml", "enabled: false", "enabled: true");
    }

    /** replaces text in a config of the data folder, written from the packed one when missing */
    Harness set(String file, String from, String to) throws Exception {
        Path target = dir.resolve("plugins/SKDiscordLink/" + file);
        if (!Files.exists(target)) {
            Files.createDirectories(target.getParent());
            Files.copy(Path.of("target/classes", file), target);
        }
        String text = Files.readString(target);
        if (!text.contains(from)) throw new IllegalArgumentException(file + " has no '" + from + "'");
        Files.writeString(target, text.replace(from, to));
        return this;
    }

    Harness boot() throws Exception {
        server = new ConsoleServer(dir.toFile(), new Output(null));
        server.load(new File("target/classes"));
        server.start();
        if (discord != null && Files.readString(dir.resolve("plugins/SKDiscordLink/discord.yml")).contains("'" + TOKEN + "'")) await("Discord bot online");
        return this;
    }

    /** stops the server alone; boot() starts it again on the same folder */
    void stopServer() {
        server.stop();
    }

    DiscordLinkPlugin plugin() {
        return (DiscordLinkPlugin) server.plugin();
    }

    void type(String line) {
        server.type(line);
    }

    String await(String text) {
        return server.out().await(text);
    }

    boolean seen(String text) {
        return server.out().seen(text);
    }

    void discord(String line) {
        discord.type(line);
    }

    String discordAwait(String text) {
        return discord.out().await(text);
    }

    /** how many lines of the server contain the text */
    long count(String text) {
        return count(server.out(), text);
    }

    long discordCount(String text) {
        return count(discord.out(), text);
    }

    /** how many lines of the server, or of the Discord stand-in, contain the text */
    private static long count(Output out, String text) {
        return out.lines().stream().filter(line -> line.contains(text)).count();
    }

    static String code(String line) {
        Matcher m = CODE.matcher(line);
        if (!m.find()) throw new AssertionError("no code in " + line);
        return m.group(1);
    }

    /** the online player links to Bob from the game side */
    void link(String player) {
        type("as " + player + " /link");
        discord(BOB + " /link " + code(await("[" + player + "] [DiscordLink] Your code:")));
        await("[" + player + "] [DiscordLink] Your account is now linked to Discord as Bob.");
    }

    @Override
    public void close() {
        if (server != null) server.stop();
        if (discord != null) discord.stop();
    }
}

// Stand-in of Discord (an outside service that cannot be had here): one guild with its roles and
// members in memory, the REST calls the plugin's discord/ package makes (under /api/v10) and a
// WebSocket gateway (hello, identify, resume, heartbeat, READY, RESUMED, INTERACTION_CREATE). It
// checks the bot token, sends the slash commands typed at its console as interactions and prints
// every reply, embed, role change and nickname change it receives.
package stubs.discord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import stubs.Output;

public final class DiscordStandIn {

    static final String HELP = """
            Lines the Discord stand-in takes:
              member <id> <name>              a member joins the guild
              role <id> <name> [position]     a role is added to the guild
              members | roles                 lists them
              <member id> /<command> [value] [@member id]   the member runs a registered slash command
              stop""";

    static final long MANAGE_ROLES = 1L << 28, MANAGE_NICKNAMES = 1L << 27;
    static final String BOT_ID = "300000000000000001", BOT_ROLE = "200000000000000009";
    /** the session starts a token has a day */
    static final int SESSION_STARTS = 1000;

    record Role(String id, String name, int position, long permissions) {}

    static final class Member {
        final String id, name;
        volatile String nick;
        final Set<String> roles = ConcurrentHashMap.newKeySet();

        Member(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final String token, guildId;
    private final Output out;
    private final Map<String, Role> roles = new ConcurrentHashMap<>();
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> commands = new CopyOnWriteArrayList<>();
    /** interaction token to the member who ran it */
    private final Map<String, String> interactions = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /**
     * IDs count up from this value one by one rather than being Discord's time-based snowflakes,
     * so they carry no creation time.
     */
    private final AtomicLong ids = new AtomicLong(400000000000000000L);
    /** identifies accepted, each one session start */
    private final AtomicLong identifies = new AtomicLong();
    private final HttpServer http;
    private final Gateway gateway;
    private final CountDownLatch gatewayUp = new CountDownLatch(1);
    private volatile boolean stopRequested;

    /** ports 0 take free ones */
    public DiscordStandIn(String token, String guildId, int port, int gatewayPort, Output out) throws IOException {
        this.token = token;
        this.guildId = guildId;
        this.out = out;
        roles.put(guildId, new Role(guildId, "@everyone", 0, 0));
        roles.put(BOT_ROLE, new Role(BOT_ROLE, "SKDiscordLink", 10, MANAGE_ROLES | MANAGE_NICKNAMES));
        roles.put("200000000000000001", new Role("200000000000000001", "Linked", 1, 0));
        roles.put("200000000000000002", new Role("200000000000000002", "VIP", 2, 0));
        Member bot = new Member(BOT_ID, "SKDiscordLink");
        bot.roles.add(BOT_ROLE);
        members.put(BOT_ID, bot);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/v10/", this::handle);
        gateway = new Gateway(new InetSocketAddress("localhost", gatewayPort));
    }

    public DiscordStandIn start() throws InterruptedException {
        http.start();
        gateway.setReuseAddr(true);
        gateway.start();
        if (!gatewayUp.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("gateway did not start");
        out.print("[Discord] API " + apiUrl() + ", gateway " + gatewayUrl() + ", guild " + guildId);
        return this;
    }

    public void stop() {
        http.stop(0);
        try {
            gateway.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** what bot.api-url in discord.yml is set to */
    public String apiUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/api/v10";
    }

    String gatewayUrl() {
        return "ws://localhost:" + gateway.getPort();
    }

    public Output out() {
        return out;
    }

    public Member member(String id) {
        return members.get(id);
    }

    // -- console ---------------------------------------------------------

    public void type(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) return;
        switch (words[0]) {
            case "help" -> out.print(HELP);
            case "stop" -> stopRequested = true;
            case "member" -> {
                if (words.length != 3) {out.print("[Discord] member <id> <name>"); return;}
                members.put(words[1], new Member(words[1], words[2]));
                out.print("[Discord] " + words[2] + " (" + words[1] + ") joined the guild");
            }
            case "role" -> {
                if (words.length < 3) {out.print("[Discord] role <id> <name> [position]"); return;}
                int position = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                roles.put(words[1], new Role(words[1], words[2], position, 0));
                out.print("[Discord] role " + words[2] + " (" + words[1] + ") at position " + position);
            }
            case "members" -> members.values().forEach(m -> out.print("[Discord] member " + m.id + " " + m.name
                    + " nick=" + m.nick + " roles=" + names(m.roles)));
            case "roles" -> roles.values().forEach(r -> out.print("[Discord] role " + r.id + " " + r.name + " position " + r.position));
            default -> {
                if (words.length >= 2 && words[1].startsWith("/")) runCommand(words);
                else out.print("[Discord] unknown line - type help");
            }
        }
    }

    private void runCommand(String[] words) {
        Member member = members.get(words[0]);
        if (member == null) {out.print("[Discord] no member " + words[0] + " - add one with: member <id> <name>"); return;}
        String name = words[1].substring(1);
        Map<String, Object> command = commands.stream().filter(c -> name.equals(c.get("name"))).findFirst().orElse(null);
        if (command == null) {out.print("[Discord] /" + name + " is not registered in the guild"); return;}
        if (sessions.isEmpty()) {out.print("[Discord] the bot is not connected"); return;}

        // each value goes to the first free option of its kind: @id to a member option, text to a string one
        List<Map<String, Object>> options = new ArrayList<>();
        List<?> declared = command.get("options") instanceof List<?> list ? list : List.of();
        for (int i = 2; i < words.length; i++) {
            boolean user = words[i].startsWith("@");
            for (Object o : declared) {
                Map<?, ?> option = (Map<?, ?>) o;
                boolean taken = options.stream().anyMatch(given -> given.get("name").equals(option.get("name")));
                if (taken || (((Number) option.get("type")).intValue() == 6) != user) continue;
                options.add(map("name", option.get("name"), "type", option.get("type"),
                                "value", user ? words[i].substring(1) : words[i]));
                break;
            }
        }
        String interactionToken = UUID.randomUUID().toString();
        interactions.put(interactionToken, member.id);
        // The interaction lacks the resolved users and members for user options and the member's
        // permissions string, both of which Discord sends with one.
        Map<String, Object> data = map("id", next(), "application_id", BOT_ID, "type", 2, "token", interactionToken,
                "guild_id", guildId, "channel_id", guildId,
                "member", map("user", user(member), "roles", new ArrayList<>(member.roles), "nick", member.nick),
                "data", map("id", command.get("id"), "name", name, "type", 1, "options", options));
        out.print("[Discord] " + member.name + " runs " + String.join(" ", List.of(words).subList(1, words.length)));
        gateway.dispatch("INTERACTION_CREATE", data);
    }

    // -- REST -------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object parsed = body.isBlank() ? null : gson.fromJson(body, Object.class);
            Map<String, Object> json = parsed instanceof Map<?, ?> map ? cast(map) : Map.of();

            // interaction answers carry their own token instead of the bot's
            if (path[0].equals("interactions") && path.length == 4 && method.equals("POST")) {
                // Accepts any number of callbacks at any time; Discord allows one per interaction
                // within 3 seconds and answers an unknown token with 404 Unknown Interaction
                // rather than 204.
                answered(path[2], json);
                send(exchange, 204, null);
                return;
            }
            if (path[0].equals("webhooks") && path.length == 5 && method.equals("PATCH")) {
                // Tokens stay valid for as long as this server runs, while Discord's interaction
                // tokens expire after 15 minutes.
                if (!interactions.containsKey(path[2])) {send(exchange, 404, error(10015, "Unknown Webhook")); return;}
                printAnswer(path[2], json, "edits the answer");
                send(exchange, 200, map("id", next(), "content", json.get("content")));
                return;
            }
            if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error(0, "401: Unauthorized"));
                return;
            }
            // No response carries rate-limit headers and no route answers 429, unlike Discord's
            // API.
            route(exchange, method, path, json, parsed);
        } catch (RuntimeException e) {
            out.print("[Discord] bad request: " + e);
            send(exchange, 400, error(50035, "Invalid Form Body"));
        }
    }

    private void route(HttpExchange exchange, String method, String[] path, Map<String, Object> json, Object parsed) throws IOException {
        String route = method + " " + String.join("/", path);
        if (route.equals("GET users/@me")) {send(exchange, 200, user(members.get(BOT_ID))); return;}
        if (route.equals("GET applications/@me")) {send(exchange, 200, map("id", BOT_ID, "name", "SKDiscordLink")); return;}
        if (route.equals("GET gateway/bot")) {
            // remaining only falls, because identifies is never reset, while Discord refills the
            // session start limit; reset_after is reported as 0 all the same.
            send(exchange, 200, map("url", gatewayUrl(), "shards", 1, "session_start_limit",
                    map("total", SESSION_STARTS, "remaining", Math.max(0, SESSION_STARTS - identifies.get()), "reset_after", 0, "max_concurrency", 1)));
            return;
        }
        if (path[0].equals("applications") && path.length == 5 && method.equals("PUT") && path[2].equals("guilds")) {
            if (!path[3].equals(guildId)) {send(exchange, 403, error(50001, "Missing Access")); return;}
            List<Map<String, Object>> fresh = gson.fromJson(gson.toJson(parsed), new TypeToken<List<Map<String, Object>>>() {}.getType());
            // Every bulk overwrite hands out fresh command IDs; Discord keeps the ID of a command
            // whose name already existed.
            for (Map<String, Object> command : fresh) command.put("id", next());
            commands.clear();
            commands.addAll(fresh);
            out.print("[Discord] guild commands registered: " + String.join(", ", fresh.stream().map(c -> "/" + c.get("name")).toList()));
            send(exchange, 200, fresh);
            return;
        }
        if (!path[0].equals("guilds") || path.length < 2) {send(exchange, 404, error(0, "404: Not Found")); return;}
        if (!path[1].equals(guildId)) {send(exchange, 404, error(10004, "Unknown Guild")); return;}
        if (path.length == 2 && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Role role : roles.values())
                list.add(map("id", role.id, "name", role.name, "position", role.position,
                             "permissions", String.valueOf(role.permissions), "managed", false));
            send(exchange, 200, map("id", guildId, "name", "Stand-in Guild", "roles", list));
            return;
        }
        Member member = path.length >= 4 && path[2].equals("members") ? members.get(path[3]) : null;
        if (member == null) {send(exchange, 404, error(10007, "Unknown Member")); return;}
        if (path.length == 4 && method.equals("GET")) {send(exchange, 200, member(member)); return;}
        if (path.length == 4 && method.equals("PATCH")) {
            // Checks only the permission bit; Discord also refuses to rename the guild owner or a
            // member whose highest role is not below the bot's.
            if (!member.id.equals(BOT_ID) && !allowed(MANAGE_NICKNAMES)) {send(exchange, 403, error(50013, "Missing Permissions")); return;}
            if (json.containsKey("nick")) {
                String nick = (String) json.get("nick");
                member.nick = nick == null || nick.isEmpty() ? null : nick;
                out.print("[Discord] nickname of " + member.name + (member.nick == null ? " reset" : " set to " + member.nick));
            }
            send(exchange, 200, member(member));
            return;
        }
        if (path.length == 6 && path[4].equals("roles") && (method.equals("PUT") || method.equals("DELETE"))) {
            Role role = roles.get(path[5]);
            if (role == null) {send(exchange, 404, error(10011, "Unknown Role")); return;}
            // a bot gives and takes only roles below its own highest one
            if (!allowed(MANAGE_ROLES) || role.position >= top(members.get(BOT_ID))) {send(exchange, 403, error(50013, "Missing Permissions")); return;}
            boolean changed = method.equals("PUT") ? member.roles.add(role.id) : member.roles.remove(role.id);
            if (changed) out.print("[Discord] role " + role.name + (method.equals("PUT") ? " given to " : " taken from ") + member.name);
            send(exchange, 204, null);
            return;
        }
        send(exchange, 404, error(0, "404: Not Found"));
    }

    private boolean allowed(long permission) {
        long bits = roles.get(guildId).permissions;
        for (String id : members.get(BOT_ID).roles) bits |= roles.containsKey(id) ? roles.get(id).permissions : 0;
        return (bits & permission) != 0;
    }

    private int top(Member member) {
        int top = 0;
        for (String id : member.roles) if (roles.containsKey(id)) top = Math.max(top, roles.get(id).position);
        return top;
    }

    private void answered(String interactionToken, Map<String, Object> json) {
        int type = ((Number) json.getOrDefault("type", 0)).intValue();
        if (type == 5) {
            String who = interactions.containsKey(interactionToken) ? members.get(interactions.get(interactionToken)).name : "?";
            out.print("[Discord] " + who + " sees: SKDiscordLink is thinking...");
        } else {
            printAnswer(interactionToken, json.get("data") instanceof Map<?, ?> data ? cast(data) : Map.of(), "answers");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    private void printAnswer(String interactionToken, Map<String, Object> data, String verb) {
        String memberId = interactions.get(interactionToken);
        String who = memberId == null ? "?" : members.get(memberId).name;
        boolean ephemeral = data.get("flags") instanceof Number flags && (flags.intValue() & 64) != 0;
        String to = " " + verb + " " + who + (ephemeral ? " (only they see it): " : ": ");
        if (data.get("content") != null) out.print("[Discord] SKDiscordLink" + to + data.get("content"));
        if (data.get("embeds") instanceof List<?> embeds)
            for (Object o : embeds) {
                Map<?, ?> embed = (Map<?, ?>) o;
                StringBuilder text = new StringBuilder("[Discord] SKDiscordLink" + to + "embed [" + embed.get("title") + "]");
                if (embed.get("description") != null) text.append(" ").append(embed.get("description"));
                if (embed.get("fields") instanceof List<?> fields)
                    for (Object f : fields) text.append(" | ").append(((Map<?, ?>) f).get("name")).append(": ").append(((Map<?, ?>) f).get("value"));
                if (embed.get("footer") instanceof Map<?, ?> footer) text.append(" | ").append(footer.get("text"));
                out.print(text.toString());
            }
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    // -- gateway ----------------------------------------------------------

    private final class Gateway extends WebSocketServer {

        private final AtomicLong seq = new AtomicLong();

        Gateway(InetSocketAddress address) {
            super(address);
        }

        @Override public void onStart() {gatewayUp.countDown();}

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            socket.send(gson.toJson(map("op", 10, "d", map("heartbeat_interval", 41250), "s", null, "t", null)));
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            Map<String, Object> json = gson.fromJson(message, new TypeToken<Map<String, Object>>() {}.getType());
            Map<?, ?> d = json.get("d") instanceof Map<?, ?> map ? map : Map.of();
            switch (((Number) json.get("op")).intValue()) {
                // Only answers heartbeats; Discord also closes a connection whose heartbeats stop,
                // which never happens here.
                case 1 -> socket.send(gson.toJson(map("op", 11)));
                case 2 -> {
                    if (!token.equals(d.get("token"))) {socket.close(4004, "Authentication failed."); return;}
                    identifies.incrementAndGet();
                    String session = UUID.randomUUID().toString();
                    socket.setAttachment(session);
                    sessions.add(session);
                    out.print("[Discord] the bot logged in to the gateway");
                    // The guild is listed as unavailable, as on Discord, but no GUILD_CREATE
                    // follows, so the bot never receives the guild's data over the gateway.
                    send(socket, "READY", map("v", 10, "user", user(members.get(BOT_ID)), "session_id", session,
                            "resume_gateway_url", gatewayUrl(), "application", map("id", BOT_ID),
                            "guilds", List.of(map("id", guildId, "unavailable", true))));
                }
                case 6 -> {
                    if (!token.equals(d.get("token"))) {socket.close(4004, "Authentication failed."); return;}
                    // Since onClose drops a socket's session, resuming after the old connection
                    // has closed gets op 9 here, whereas Discord lets a session be resumed after
                    // its connection drops.
                    if (!sessions.contains(String.valueOf(d.get("session_id")))) {socket.send(gson.toJson(map("op", 9, "d", false))); return;}
                    socket.setAttachment(String.valueOf(d.get("session_id")));
                    // Missed events are not replayed, unlike Discord, which resends those after
                    // the sequence the client gives; seq here is also one counter shared by all
                    // sockets.
                    send(socket, "RESUMED", map());
                }
                default -> {}
            }
        }

        void dispatch(String type, Map<String, Object> data) {
            for (WebSocket socket : getConnections()) if (socket.getAttachment() != null) send(socket, type, data);
        }

        private void send(WebSocket socket, String type, Map<String, Object> data) {
            socket.send(gson.toJson(map("op", 0, "t", type, "s", seq.incrementAndGet(), "d", data)));
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            if (socket.getAttachment() != null) sessions.remove((String) socket.getAttachment());
        }

        @Override public void onError(WebSocket socket, Exception e) {out.print("[Discord] gateway error: " + e);}
    }

    // -- JSON shapes --------------------------------------------------------

    private Map<String, Object> user(Member member) {
        return map("id", member.id, "username", member.name, "global_name", member.name, "bot", member.id.equals(BOT_ID));
    }

    private Map<String, Object> member(Member member) {
        return map("user", user(member), "nick", member.nick, "roles", new ArrayList<>(member.roles));
    }

    private static Map<String, Object> error(int code, String message) {
        return map("message", message, "code", code);
    }

    private String next() {
        return String.valueOf(ids.incrementAndGet());
    }

    private String names(Set<String> ids) {
        Set<String> out = new LinkedHashSet<>();
        for (String id : ids) out.add(roles.containsKey(id) ? roles.get(id).name : id);
        return out.toString();
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** --token T --guild ID --port N --gateway-port N */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--token", "stand.in.token", "--guild", "100000000000000001",
                                                                 "--port", "8090", "--gateway-port", "8091"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        DiscordStandIn discord = new DiscordStandIn(options.get("--token"), options.get("--guild"),
                Integer.parseInt(options.get("--port")), Integer.parseInt(options.get("--gateway-port")), new Output(System.out)).start();
        discord.out.print("[Discord] bot token " + options.get("--token") + " - type help for the lines the stand-in takes");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !discord.stopRequested && (line = in.readLine()) != null; ) {
            try {
                discord.type(line);
            } catch (RuntimeException e) {
                System.out.println("[Discord] " + e);
            }
        }
        discord.stop();
        System.exit(0);
    }
}

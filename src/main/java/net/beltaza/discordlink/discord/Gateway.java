/*
 * Keeps one Discord gateway WebSocket session alive across reconnects. open creates a Connection
 * listener for each attempt and makes it current. Its text frames go to handle, which starts the
 * heartbeat on HELLO, sends IDENTIFY (op 2) or RESUME (op 6), records the sequence number and
 * session, and passes events to Events. Socket errors, close codes, missed heartbeat acks, op 7,
 * op 9 and failed sends all go through drop or dropAfter, which kill the connection and schedule
 * open again on the shared timer; READY and RESUMED reset the failure count. Every callback checks
 * that its Connection is still current and not dead, so frames from a stale socket are ignored.
 */
package net.beltaza.discordlink.discord;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A minimal Discord gateway client: identify or resume, keep the heartbeat going,
 * and reconnect when the connection drops.
 */
final class Gateway {

    // Reconnect delays in milliseconds, by the number of consecutive failures.
    private static final long[] BACKOFF = {1_000, 2_000, 5_000, 10_000, 30_000, 60_000};

    private final HttpClient http;
    private final String token;
    private final Map<String, Object> presence;
    private final Logger log;
    private final Events events;
    private final ScheduledExecutorService timer;

    /**
     * Session state outlives any one Connection: resumeUrl and sessionId come from READY, and seq
     * comes from the last numbered dispatch. Together they decide whether the next open resumes.
     * They are volatile because socket threads and timer threads read and write them.
     */
    private volatile String baseUrl;
    private volatile String resumeUrl;
    private volatile String sessionId;
    private volatile long seq = -1;
    private volatile Connection current;
    private volatile boolean stopped;

    /** Consecutive failed connects: drives the backoff. */
    private int failures;
    /**
     * The single pending reconnect task, guarded by this; schedule cancels the old one before
     * storing a new one.
     */
    private ScheduledFuture<?> reconnect;

    /**
     * Callbacks arrive on socket, HTTP-client or timer threads, not on the thread that called
     * connect.
     */
    interface Events {
        /** IDENTIFY succeeded. {@code ready} is the raw READY payload. */
        void ready(Map<String, Object> ready);

        /** RESUME succeeded. */
        void resumed();

        /** A gateway event other than session housekeeping. */
        void dispatch(String type, Map<String, Object> data);

        /** The connection was dropped; a reconnect follows unless the gateway is stopped. */
        void lost(String reason, int attempts);

        /** Reconnecting cannot help. */
        void fatal(String problem);
    }

    Gateway(HttpClient http, String token, Map<String, Object> presence, Logger log, Events events,
            ScheduledExecutorService timer) {
        this.http = http;
        this.token = token;
        this.presence = presence;
        this.log = log;
        this.events = events;
        this.timer = timer;
    }

    /**
     * baseUrl is kept for every later reconnect that cannot resume; this first open always
     * identifies.
     */
    void connect(String url) {
        this.baseUrl = url;
        open(false);
    }

    /**
     * Synchronized so the stopped check and the swap of current cannot interleave with stop or
     * another open.
     */
    private synchronized void open(boolean resume) {
        if (stopped) {
            return;
        }
        // A resume request without a session id becomes an IDENTIFY, e.g. after close code 4007
        // has cleared sessionId.
        boolean actuallyResume = resume && sessionId != null;
        String url = actuallyResume && resumeUrl != null ? resumeUrl : baseUrl;
        Connection connection = new Connection(actuallyResume);
        // Set before connecting, so frames from the new socket pass the c == current checks and
        // late frames from the old one fail them.
        this.current = connection;

        URI gateway;
        try {
            gateway = URI.create(withQuery(url));
        } catch (IllegalArgumentException e) {
            // The address is reported through events.fatal and no reconnect is scheduled from
            // here.
            events.fatal("Discord sent a gateway address that is not one: " + url);
            return;
        }
        http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .buildAsync(gateway, connection)
                .whenComplete((ws, error) -> {
                    if (error != null) {
                        // A failed handshake counts as a failure, so repeated failures back off
                        // along BACKOFF.
                        drop(connection, "could not connect: " + root(error), true, true);
                    }
                });
    }

    static String withQuery(String url) {
        String base = url;
        // An address without a path gets "/" before the query.
        URI parsed = URI.create(base);
        if (parsed.getPath() == null || parsed.getPath().isEmpty()) {
            int query = base.indexOf('?');
            base = query < 0 ? base + "/" : base.substring(0, query) + "/" + base.substring(query);
        }
        return base + (base.contains("?") ? "&" : "?") + "v=10&encoding=json";
    }

    /** Everything belonging to one physical connection. Once it is replaced or closed it
     *  is dead, so a late frame from a closing socket cannot affect the next one. */
    private final class Connection implements WebSocket.Listener {
        /**
         * buffer joins fragmented text frames. acked is set false when a beat is sent and true on
         * op 11. dead is only ever set to true.
         */
        final boolean resume;
        final StringBuilder buffer = new StringBuilder();
        volatile WebSocket ws;
        volatile boolean acked = true;
        volatile boolean dead;
        ScheduledFuture<?> beat;

        // WebSocket allows one send at a time; frames are serialised through this chain.
        CompletableFuture<Void> sending = CompletableFuture.completedFuture(null);

        Connection(boolean resume) {
            this.resume = resume;
        }

        @Override
        public void onOpen(WebSocket socket) {
            this.ws = socket;
            // The listener receives nothing until it requests a message, so each handler requests
            // the next one.
            socket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                String message = buffer.toString();
                // Cleared so that the next message does not start with this one's text.
                buffer.setLength(0);
                try {
                    handle(this, message);
                } catch (RuntimeException e) {
                    // One malformed message must not take the connection with it.
                    log.log(Level.WARNING,
                            "Could not handle a message from the Discord gateway", e);
                }
            }
            // Requested only after handling, so messages are processed one at a time and in order.
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
            // Binary frames are not read.
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
            // A null reason becomes empty, because closed calls isEmpty on it.
            closed(this, code, reason == null ? "" : reason);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            // Socket errors are treated like a dropped connection: try to resume, counted as a
            // failure.
            drop(this, "connection error: " + root(error), true, true);
        }
    }

    private void handle(Connection c, String raw) {
        if (c != current || c.dead) {
            return;
        }
        Map<String, Object> message = Json.obj(Json.parse(raw));
        // A missing op becomes -1, which falls to the default branch and is ignored.
        int op = (int) Json.num(message.get("op"), -1);
        Object data = message.get("d");

        switch (op) {
            case 10 -> { // HELLO
                // Defaults to 41250 ms when absent; the floor of 1000 ms keeps a zero or tiny
                // interval from flooding the timer.
                long interval = Json.num(Json.obj(data).get("heartbeat_interval"), 41_250);
                startHeartbeat(c, Math.max(1_000, interval));
                if (c.resume) {
                    // RESUME carries the last sequence number seen, or null when no dispatch was
                    // numbered yet.
                    send(c, Json.map("op", 6, "d", Json.map("token", token,
                            "session_id", sessionId, "seq", seq < 0 ? null : seq)));
                } else {
                    Map<String, Object> identify = Json.map("token", token, "intents", 0,
                            "properties", Json.map("os", System.getProperty("os.name", "unknown"),
                                    "browser", "SKDiscordLink", "device", "SKDiscordLink"));
                    // Presence is only sent when one was configured.
                    if (presence != null) {
                        identify.put("presence", presence);
                    }
                    send(c, Json.map("op", 2, "d", identify));
                }
            }
            case 0 -> { // DISPATCH
                // Only dispatches with a sequence number advance seq; later heartbeats and resumes
                // send it.
                long s = Json.num(message.get("s"), -1);
                if (s >= 0) {
                    seq = s;
                }
                String type = Json.str(message.get("t"));
                Map<String, Object> body = Json.obj(data);
                if ("READY".equals(type)) {
                    sessionId = Json.str(body.get("session_id"));
                    resumeUrl = Json.str(body.get("resume_gateway_url"));
                    // A session that reached READY or RESUMED clears the backoff, so the next drop
                    // waits 1000 ms again.
                    resetFailures();
                    events.ready(body);
                } else if ("RESUMED".equals(type)) {
                    resetFailures();
                    events.resumed();
                } else if (type != null) {
                    events.dispatch(type, body);
                }
            }
            // A server-requested heartbeat is answered at once and does not touch acked.
            case 1 -> heartbeat(c);
            case 11 -> c.acked = true;
            // Not a failure: the reconnect resumes after 250 ms and the backoff count stays the
            // same.
            case 7 -> drop(c, "Discord asked for a reconnect", true, false);
            case 9 -> {
                boolean resumable = Boolean.TRUE.equals(data);
                // A d other than true means the session is gone, so the next open identifies
                // instead of resuming.
                if (!resumable) {
                    sessionId = null;
                    seq = -1;
                }
                // Retry after a random delay of one to five seconds.
                dropAfter(c, "session invalidated", resumable, 1_000 + ThreadLocalRandom.current().nextLong(4_000));
            }
            default -> {
            }
        }
    }

    /**
     * Close codes split three ways: codes where reconnecting cannot help stop the gateway, codes
     * that end the session force a fresh IDENTIFY, and every other code resumes.
     */
    private void closed(Connection c, int code, String reason) {
        if (c != current || c.dead) {
            return;
        }
        String detail = "closed with " + code + (reason.isEmpty() ? "" : " (" + reason + ")");
        switch (code) {
            case 4004 -> fatal(c, "Discord rejected the bot token (4004). Reset it in the Developer Portal"
                    + " (Bot > Reset Token), paste it into discord.yml and run /discordlink reload.");
            case 4010, 4011 -> fatal(c, "Discord wants this bot sharded (" + code + ") - it is in too many servers"
                    + " for one connection. SKDiscordLink is made for one bot per Minecraft server.");
            case 4012 -> fatal(c, "Discord no longer accepts gateway version 10 (" + code
                    + "). Update SKDiscordLink.");
            case 4013, 4014 -> fatal(c, "Discord refused the gateway intents (" + code
                    + "). This should not happen with intents 0 - please report it.");
            // Counted as a failure, and with sessionId cleared the reconnect identifies.
            case 4007, 4009 -> {
                // The session is not usable any more.
                sessionId = null;
                seq = -1;
                drop(c, detail, false, true);
            }
            // Every other close is a reason to reconnect.
            default -> drop(c, detail, true, true);
        }
    }

    /**
     * Setting stopped makes later drop, dropAfter, schedule and open calls return without acting.
     */
    private void fatal(Connection c, String message) {
        c.dead = true;
        stopHeartbeat(c);
        stopped = true;
        abort(c);
        events.fatal(message);
    }

    /**
     * The first call for a connection wins; a second report, such as onError followed by onClose,
     * sees dead and returns. Backoff trace: failures 1 waits 1000 ms, 3 waits 5000 ms, and 6 or
     * more wait 60000 ms.
     */
    private void drop(Connection c, String reason, boolean resume, boolean failure) {
        int attempts;
        long delay;
        synchronized (this) {
            if (c != current || c.dead || stopped) {
                return;
            }
            c.dead = true;
            stopHeartbeat(c);
            abort(c);
            attempts = failure ? ++failures : failures;
            delay = failure ? BACKOFF[Math.min(attempts - 1, BACKOFF.length - 1)] : 250;
        }
        // Listener code and scheduling run outside the gateway lock.
        events.lost(reason, attempts);
        schedule(resume, delay);
    }

    /**
     * Like drop, but always counts a failure and uses the caller's delay instead of the BACKOFF
     * table.
     */
    private void dropAfter(Connection c, String reason, boolean resume, long delay) {
        synchronized (this) {
            if (c != current || c.dead || stopped) {
                return;
            }
            c.dead = true;
            stopHeartbeat(c);
            abort(c);
            failures++;
        }
        events.lost(reason, failures);
        schedule(resume, delay);
    }

    /**
     * Checking stopped under the lock means a stop cannot leave a reconnect task behind.
     */
    private synchronized void schedule(boolean resume, long delay) {
        if (stopped) {
            return;
        }
        if (reconnect != null) {
            reconnect.cancel(false);
        }
        reconnect = timer.schedule(() -> open(resume), delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void resetFailures() {
        failures = 0;
    }

    /**
     * Example: an interval of 41250 ms and a random 0.5 give a first beat after 20625 ms, then one
     * every 41250 ms.
     */
    private void startHeartbeat(Connection c, long interval) {
        stopHeartbeat(c);
        // Reset so the first beat does not see a stale false from an earlier HELLO on this
        // connection.
        c.acked = true;
        // First beat at a random point in the interval.
        long first = (long) (interval * ThreadLocalRandom.current().nextDouble());
        c.beat = timer.scheduleAtFixedRate(() -> beat(c), first, interval, TimeUnit.MILLISECONDS);
    }

    private void beat(Connection c) {
        // A beat still scheduled for a replaced connection cancels itself.
        if (c != current || c.dead) {
            stopHeartbeat(c);
            return;
        }
        if (!c.acked) {
            // A whole interval passed without the server answering: the connection is
            // dead in a way TCP has not noticed yet, so close it ourselves.
            drop(c, "no answer to the last heartbeat", true, true);
            return;
        }
        c.acked = false;
        heartbeat(c);
    }

    private void heartbeat(Connection c) {
        send(c, Json.map("op", 1, "d", seq < 0 ? null : seq));
    }

    /**
     * cancel(false) lets a beat already running finish.
     */
    private static void stopHeartbeat(Connection c) {
        ScheduledFuture<?> beat = c.beat;
        if (beat != null) {
            beat.cancel(false);
            c.beat = null;
        }
    }

    private void send(Connection c, Map<String, Object> payload) {
        // Encoded outside the lock; only appending to the send chain needs to hold c.
        String encoded = Json.write(payload);
        synchronized (c) {
            WebSocket socket = c.ws;
            if (socket == null || c.dead) {
                return;
            }
            // handle swallows the previous send's error, so one failed frame does not stop later
            // frames. Each send starts only after the one before it has finished.
            c.sending = c.sending
                    .handle((ignored, error) -> null)
                    .thenCompose(ignored -> socket.sendText(encoded, true))
                    .thenAccept(ignored -> {
                    });
            c.sending.whenComplete((ignored, error) -> {
                if (error != null) {
                    // Any failed send drops the connection; drop's guard makes repeated failures
                    // report only once.
                    drop(c, "could not send: " + root(error), true, true);
                }
            });
        }
    }

    private static void abort(Connection c) {
        WebSocket socket = c.ws;
        if (socket != null) {
            try {
                // The connection is being thrown away, so an error while aborting it is ignored.
                socket.abort();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Closes the connection deliberately, so a clean shutdown is not confused with a
     *  drop and does not start a new session on the way out. */
    void stop() {
        Connection active;
        synchronized (this) {
            stopped = true;
            if (reconnect != null) {
                reconnect.cancel(false);
            }
            active = current;
            // With current cleared, late callbacks from this socket fail their c == current
            // checks.
            current = null;
        }
        if (active == null) {
            return;
        }
        active.dead = true;
        stopHeartbeat(active);
        WebSocket socket = active.ws;
        if (socket == null) {
            return;
        }
        try {
            // A polite close is attempted, but the socket is aborted after it completes or after 2
            // seconds, whichever comes first.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "shutting down")
                    .orTimeout(2, TimeUnit.SECONDS)
                    .whenComplete((ignored, error) -> socket.abort());
        } catch (RuntimeException e) {
            socket.abort();
        }
    }

    /** The class name and message of the deepest cause of a throwable. */
    static String root(Throwable error) {
        Throwable root = error;
        // The self-reference check stops the walk on a throwable that names itself as its cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        // Example: a CompletionException wrapping a ConnectException with message "refused" gives
        // "ConnectException: refused".
        return root.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}

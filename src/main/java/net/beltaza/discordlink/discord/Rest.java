/*
 * Sends the plugin's Discord REST requests. Queued work goes through run and call onto one daemon
 * worker thread in submission order, and call hands each request to callNow; interaction replies
 * go out directly through the HttpClient's async send. The shared notBefore deadline is written by
 * remember after every queued response and read by waitForGate before every queued attempt, so an
 * exhausted rate-limit bucket holds back the next queued request. callNow retries network errors,
 * 5xx responses and 429s with pauses, and turns anything else into a DiscordException. Shutdown
 * fails the futures of queued work that never ran, and later run or call submissions come back as
 * already failed futures.
 */
package net.beltaza.discordlink.discord;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

/** The one place where Discord is reached over HTTPS. It does three jobs:
 *
 *    1. QUEUE requests - on a single daemon thread, in order;
 *    2. STAY honest - a response with "remaining: 0" holds the next request
 *       back until Discord's reset time has passed;
 *    3. RECOVER - a 429 is waited out and tried again, a failing server or
 *       network gets another go, and everything else fails with a
 *       DiscordException that says what.
 *
 *  The plugin talks through {@code run}/{@code call}; only the interaction
 *  replies ({@code direct}) skip the queue. */
final class Rest {

    /**
     * Timeout for each queued attempt; the interaction replies pass their own 5 or 10 seconds to
     * direct instead.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final HttpClient http;
    private final String base;
    private final String auth;
    private final String ua;
    private final Logger log;

    private final ExecutorService worker;
    /** The futures of run and call that have not completed yet; shutdown fails those it drops. */
    private final Set<CompletableFuture<?>> queued = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because callNow may run on the worker or on any caller's thread, and each must see
     * the latest deadline written by remember; there is no lock, so the last write wins.
     */
    private volatile long notBefore;     // the global door: unix ms, 0 = open

    Rest(HttpClient http, String base, String token, String version, Logger log) {
        this.http = http;
        // Strips one trailing slash, because every path passed in starts with '/', so base + path
        // would otherwise contain "//".
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        // Used only by callNow; direct sends no Authorization header and carries the interaction
        // token in the path instead.
        this.auth = "Bot " + token;
        this.ua = "DiscordBot (https://discordlink.example, " + version + ") SKDiscordLink";
        this.log = log;
        // A single thread means queued tasks and calls run strictly one after another, so any
        // sleep inside callNow (gate, 429 wait or retry pause) delays everything queued behind it;
        // daemon status keeps this thread from holding the JVM open.
        this.worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread t = new Thread(runnable, "SKDiscordLink-REST");
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs a task on the queue thread, in order with the Discord calls. */
    CompletableFuture<Void> run(Runnable task) {
        // Once shutdown has run, the executor rejects new work; the catch turns that into a failed
        // future, so callers still get something to chain on instead of an exception.
        try {
            return track(CompletableFuture.runAsync(task, worker));
        } catch (RejectedExecutionException shuttingDown) {
            return CompletableFuture.failedFuture(new DiscordException(0, 0, "the plugin is shutting down"));
        }
    }

    /** A Discord call through the queue. Resolves to the parsed response
     *  (null for an empty body). */
    CompletableFuture<Object> call(String method, String path, Object body, String reason) {
        Supplier<Object> task = () -> callNow(method, path, body, reason);
        // Same rejection handling as run; the supplier runs callNow on the worker, so its
        // DiscordException fails the returned future.
        try {
            return track(CompletableFuture.supplyAsync(task, worker));
        } catch (RejectedExecutionException shuttingDown) {
            return CompletableFuture.failedFuture(new DiscordException(0, 0, "the plugin is shutting down"));
        }
    }

    private <T> CompletableFuture<T> track(CompletableFuture<T> future) {
        queued.add(future);
        future.whenComplete((result, error) -> queued.remove(future));
        return future;
    }

    /** One request plus its retries, on the calling thread.
     *  Rate limits and failing servers are handled here so that every caller
     *  gets either the parsed answer or a DiscordException. */
    Object callNow(String method, String path, Object body, String reason) {
        // Serialised once, outside the loop, so every retry sends the same JSON string.
        String payload = body == null ? null : Json.write(body);
        // The limit for network errors and 5xx responses; 429s use their own cap of four attempts
        // further down.
        final int maxTries = 3;

        for (int tries = 1; ; tries++) {
            // Runs before every attempt, including retries, so a deadline set by the previous
            // response also holds back the retry.
            waitForGate();

            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
                    .timeout(TIMEOUT)
                    .header("Authorization", auth)
                    .header("User-Agent", ua);
            // The reason is cut to 400 characters (plus "..." when longer, with line breaks
            // flattened) and percent-encoded; URLEncoder writes spaces as '+', which is replaced
            // so "ban spam" arrives as "ban%20spam".
            if (reason != null && !reason.isEmpty()) {
                req.header("X-Audit-Log-Reason",
                        URLEncoder.encode(cut(reason, 400), StandardCharsets.UTF_8).replace("+", "%20"));
            }
            if (payload != null) {
                req.header("Content-Type", "application/json");
                req.method(method, HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8));
            } else {
                // Methods without a payload, such as a DELETE, still need an explicit empty
                // publisher for req.method.
                req.method(method, HttpRequest.BodyPublishers.noBody());
            }

            HttpResponse<String> resp;
            try {
                resp = http.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // With maxTries 3 the pauses are 1500 ms after the first IOException and 3000 ms
                // after the second; a third one throws with the method, the path and the cause.
                if (tries < maxTries) {
                    // Network error: one more try after an increasing pause
                    // instead of giving up right away.
                    sleep(1500L * tries);
                    continue;
                }
                throw new DiscordException(0, 0, method + " " + path + ": " + e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before throwing, so code above this call can still
                // see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new DiscordException(0, 0, "interrupted");
            }
            // Every response, whatever its status, updates the gate before the status is examined,
            // so 429s and error responses can shut the door too.
            remember(resp);

            int status = resp.statusCode();
            // Parsed once for all branches below: the success value, the 429 retry_after and the
            // error message all come from it.
            Object parsed = parseQuietly(resp.body());

            if (status == 429) {
                Map<?, ?> err = Json.obj(parsed);
                // The body's retry_after comes first; the Retry-After header and then 1.0 second
                // are the fallbacks passed to Json.dbl.
                double retryAfter = Json.dbl(err.get("retry_after"),
                        Json.dbl(resp.headers().firstValue("Retry-After").orElse(null), 1.0));
                // tries counts every attempt in this loop, so a request that keeps getting 429s is
                // sent four times with three waits before this throws; earlier network or 5xx
                // retries use up the same count.
                if (tries >= 4) {
                    throw new DiscordException(429, 0, "still rate limited after " + tries + " tries");
                }
                // The global flag only adds a log line; the wait is the same, and notBefore is not
                // changed by it.
                if (Boolean.TRUE.equals(err.get("global"))) {
                    log.warning("Discord rate limit (global) - waiting " + retryAfter + " s.");
                }
                // Wait as long as Discord says, plus a small reserve.
                sleep((long) (Math.max(0.05, retryAfter) * 1000) + 50);
                // For the sleep above: a retry_after of 0.3 sleeps 300 + 50 = 350 ms; anything
                // below 0.05 s is raised to 50 ms, so at least 100 ms in total.
                continue;
            }
            // Pauses are 1000 ms after the first 5xx and 2000 ms after the second; a 5xx on the
            // third attempt falls through to the DiscordException below with that status.
            if (status >= 500 && tries < maxTries) {
                sleep(1000L * tries); // server error: retry after an increasing pause
                continue;
            }
            // A 2xx with an empty body, such as a 204, returns null through parseQuietly.
            if (status >= 200 && status < 300) {
                return parsed;
            }

            // Reached by any other status, including 4xx and a 5xx past the retry limit; a
            // non-JSON body was already wrapped by parseQuietly as a "message" entry, so its first
            // 200 characters become the exception text.
            Map<?, ?> err = Json.obj(parsed);
            String message = Json.str(err.get("message"));
            // A missing Discord error code becomes 0, and a missing message becomes "HTTP " plus
            // the status, e.g. "HTTP 403".
            throw new DiscordException(status, (int) Json.num(err.get("code"), 0),
                    message == null ? "HTTP " + status : message);
        }
    }

    /** Answer an interaction. Bypasses the queue on purpose and is sent
     *  asynchronously, never on the thread a stuck API call may be holding. */
    CompletableFuture<Void> interactionCallback(String id, String token, Object body) {
        // Five seconds instead of TIMEOUT, and no queue, so a reply is not stuck behind queued
        // calls that are sleeping.
        return direct("POST", "/interactions/" + id + "/" + token + "/callback", body, 5, "answer");
    }

    /** Write the result onto the answered message. */
    CompletableFuture<Void> interactionEdit(String applicationId, String token, Object body) {
        // Edits the original reply message, with a ten-second timeout.
        return direct("PATCH", "/webhooks/" + applicationId + "/" + token + "/messages/@original", body, 10, "update");
    }

    /** The interaction calls: sent directly (no queue, no rate-limit gate),
     *  with their own short timeout, and a failure that is always logged
     *  instead of vanishing into an unchecked future. */
    private CompletableFuture<Void> direct(String method, String path, Object body, int seconds, String verb) {
        // Completed by the response callback or by the catch below, whichever path runs.
        CompletableFuture<Void> out = new CompletableFuture<>();
        try {
            // Neither waitForGate nor remember is used here, so these responses never read or move
            // notBefore; Json.write runs inside the try, so a failure to serialise fails the
            // future.
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + path))
                    .timeout(Duration.ofSeconds(seconds))
                    .header("User-Agent", ua)
                    .header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(Json.write(body), StandardCharsets.UTF_8))
                    .build();
            http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .whenComplete((resp, err) -> {
                        if (err != null) {
                            log.warning("Could not " + verb + " a Discord command: " + err);
                            out.completeExceptionally(err);
                            return;
                        }
                        // Any status from 300 up counts as a refusal, including redirects; it is
                        // logged first and then fails the future with the Discord code taken from
                        // the body, or 0.
                        if (resp.statusCode() >= 300) {
                            log.warning("Discord refused the " + verb + " to a command: HTTP " + resp.statusCode()
                                    + " " + cut(resp.body(), 200));
                            Map<?, ?> obj = Json.obj(parseQuietly(resp.body()));
                            out.completeExceptionally(new DiscordException(resp.statusCode(),
                                    (int) Json.num(obj.get("code"), 0), cut(resp.body(), 200)));
                            return;
                        }
                        out.complete(null);
                    });
        } catch (RuntimeException e) {
            // Catches synchronous failures such as an invalid URI from URI.create or a
            // serialisation error, so the caller always receives the future rather than an
            // exception.
            out.completeExceptionally(e);
        }
        return out;
    }

    /** The door listens to the bucket. With remaining 0 it stays shut until
     *  the window that was just exhausted is over; requests then wait instead
     *  of running into 429s. */
    private void remember(HttpResponse<String> resp) {
        String remaining = resp.headers().firstValue("X-RateLimit-Remaining").orElse(null);
        String resetAfter = resp.headers().firstValue("X-RateLimit-Reset-After").orElse(null);
        // Only an exact "0" with a reset time moves the door; otherwise notBefore keeps its old
        // value, which may already lie in the past.
        if ("0".equals(remaining) && resetAfter != null) {
            double seconds = Json.dbl(resetAfter, 0);
            // Example: Reset-After "1.25" gives now + 1250 + 25 ms, the 25 ms being a reserve
            // against clock and network skew.
            notBefore = System.currentTimeMillis() + (long) (seconds * 1000) + 25;
        }
    }

    private void waitForGate() {
        // A notBefore of 0 or in the past gives a wait of zero or less, so no sleep happens; the
        // field is never set back to 0.
        long wait = notBefore - System.currentTimeMillis();
        // Example: a deadline 90 s away sleeps only 60 s, and the request then goes out.
        if (wait > 0) {
            // The cap keeps a corrupted reset value from stopping the queue
            // for days - a wrong wait, not a gone plugin.
            sleep(Math.min(wait, 60_000));
        }
    }

    private static Object parseQuietly(String body) {
        // Null or blank bodies give null, which callNow returns as the success value.
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            // Only IllegalArgumentException is treated as "not JSON".
            return Json.parse(body);
        } catch (IllegalArgumentException notJson) {
            // Not JSON (e.g. an HTML error page) - keep the start of it as the message.
            return Map.of("message", cut(body, 200));
        }
    }

    /**
     * shutdownNow interrupts the worker, so a queued call sleeping here ends with an "interrupted"
     * DiscordException instead of finishing its wait.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DiscordException(0, 0, "interrupted");
        }
    }

    /**
     * Flattens CR and LF to spaces so logs and headers stay on one line; the result can be max + 3
     * characters long, e.g. cut("abcdef", 4) gives "abcd...".
     */
    static String cut(String text, int max) {
        if (text == null) {
            // Null becomes an empty string, so callers can concatenate the result without checks.
            return "";
        }
        String flat = text.replace('\n', ' ').replace('\r', ' ');
        return flat.length() <= max ? flat : flat.substring(0, max) + "...";
    }

    void shutdown() {
        // Interrupts the running task and drops tasks that have not started, then waits up to two
        // seconds for the thread to end; the outcome of the wait is not checked. The futures still
        // open then fail, so nothing waits on a dropped task forever.
        worker.shutdownNow();
        try {
            worker.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (CompletableFuture<?> future : queued) {
            future.completeExceptionally(new DiscordException(0, 0, "the plugin is shutting down"));
        }
    }
}

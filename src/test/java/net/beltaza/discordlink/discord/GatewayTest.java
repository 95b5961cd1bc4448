/*
 * Fetches the gateway URL from the DiscordStandIn's /gateway/bot endpoint, then opens Gateway
 * twice with that URL. A wrong token must end fatally with close code 4004, and the right token
 * must reach ready. open() turns the Gateway.Events callbacks into a future that holds whichever
 * of ready, lost or fatal comes first; later calls to complete do nothing once it is done. Each
 * gateway is stopped when its future completes.
 */
package net.beltaza.discordlink.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import stubs.Output;
import stubs.discord.DiscordStandIn;

/** The gateway's answer to Discord's close codes, against the Discord stand-in. */
class GatewayTest {

    @Test
    void aWrongTokenEndsTheGatewayForGoodAndTheRightOneIdentifies() throws Exception {
        DiscordStandIn discord = new DiscordStandIn("stand.in.token", "100000000000000001", 0, 0, new Output(null)).start();
        HttpClient http = HttpClient.newHttpClient();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        try {
            // The REST call authenticates with the header "Bot " followed by the token, and the
            // url field of the JSON answer is the gateway address.
            String url = Json.str(Json.obj(Json.parse(http.send(HttpRequest.newBuilder(URI.create(discord.apiUrl() + "/gateway/bot"))
                    .header("Authorization", "Bot stand.in.token").build(), HttpResponse.BodyHandlers.ofString()).body())).get("url"));
            // The 20-second bound makes a gateway that never reports fail the test instead of
            // hanging it.
            assertTrue(open(http, timer, url, "wrong.to.ken").get(20, TimeUnit.SECONDS).startsWith("fatal: Discord rejected the bot token (4004)"));
            assertEquals("ready", open(http, timer, url, "stand.in.token").get(20, TimeUnit.SECONDS));
        } finally {
            // Runs even when an assertion fails, so the timer thread and the DiscordStandIn do not
            // outlive the test.
            timer.shutdownNow();
            discord.stop();
        }
    }

    /** the first of ready, lost or fatal that the gateway reports */
    private static CompletableFuture<String> open(HttpClient http, ScheduledExecutorService timer, String url, String token) {
        CompletableFuture<String> first = new CompletableFuture<>();
        Gateway gateway = new Gateway(http, token, Map.of(), Logger.getAnonymousLogger(), new Gateway.Events() {
            @Override public void ready(Map<String, Object> ready) {first.complete("ready");}
            @Override public void resumed() {}
            @Override public void dispatch(String type, Map<String, Object> data) {}
            @Override public void lost(String reason, int attempts) {first.complete("lost: " + reason);}
            @Override public void fatal(String problem) {first.complete("fatal: " + problem);}
        }, timer);
        gateway.connect(url);
        // whenComplete returns a new future that completes only after gateway.stop() has run, so
        // get() returns with the gateway already stopped.
        return first.whenComplete((result, error) -> gateway.stop());
    }
}

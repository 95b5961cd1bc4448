/*
 * Checks that a call made after a long task is handed to Rest.run fails with a DiscordException
 * once shutdown is called, instead of staying pending.
 */
package net.beltaza.discordlink.discord;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.http.HttpClient;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** The REST queue when the bot stops. */
class RestTest {

    @Test
    void shutdownFailsTheCallsStillQueued() {
        Rest rest = new Rest(HttpClient.newHttpClient(), "http://localhost:1", "token", "1.0", Logger.getLogger("test"));
        rest.run(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException stopped) {
                // Restores the interrupt flag so the thread's owner can still see that the sleep
                // was cut short.
                Thread.currentThread().interrupt();
            }
        });
        CompletableFuture<Object> queued = rest.call("GET", "/users/@me", null, null);
        rest.shutdown();
        // get waits at most 5 seconds, so a future left pending makes get throw TimeoutException
        // and the assertion fail instead of the test hanging.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> queued.get(5, TimeUnit.SECONDS));
        assertInstanceOf(DiscordException.class, failed.getCause());
    }
}

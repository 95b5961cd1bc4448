/*
 * Stands in for the Discord connection while no bot runs. start, stop and diagnose do nothing,
 * status and detail return what the constructor was given, and every call that would reach Discord
 * returns an already failed future carrying the stored reason. Only commands() still gives real
 * data, the list passed in at construction.
 */
package net.beltaza.discordlink.discord;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** The {@link DiscordApi} while there is no bot: it keeps a status, the reason and the command names. */
public final class NoBot implements DiscordApi {

    private final Status status;
    private final String reason;
    private final List<CommandSpec> commands;

    public NoBot(Status status, String reason, List<CommandSpec> commands) {
        this.status = status;
        this.reason = reason;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // show; it throws on a null list or a null element.
        this.commands = List.copyOf(commands);
    }

    @Override public void start(Handler handler) {}

    @Override public void stop() {}

    @Override public Status status() {return status;}

    @Override public String detail() {return reason;}

    @Override public void diagnose(Set<String> managedRoleIds, boolean manageNicknames) {}

    private <T> CompletableFuture<T> refused() {
        // Callers see the refusal when they join or chain on the future, not as an exception
        // thrown by the call itself.
        return CompletableFuture.failedFuture(new DiscordException(0, 0, reason));
    }

    @Override public CompletableFuture<Member> member(String discordId) {return refused();}

    /**
     * The reason parameter shadows the field, but refused() still reads the field, so the failure
     * carries the stored reason.
     */
    @Override public CompletableFuture<Void> addRole(String discordId, String roleId, String reason) {return refused();}

    @Override public CompletableFuture<Void> removeRole(String discordId, String roleId, String reason) {return refused();}

    @Override public CompletableFuture<Void> nickname(String discordId, String nickname, String reason) {return refused();}

    @Override public List<CommandSpec> commands() {return commands;}
}

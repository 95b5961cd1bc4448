package net.beltaza.discordlink.discord;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Everything the plugin needs from Discord, behind an interface. All Discord I/O is asynchronous; failed futures complete
 * exceptionally with a {@link DiscordException}.
 */
public interface DiscordApi {

    /** Starts the gateway and, once everything checks out, registers the slash commands. Asynchronous. */
    void start(Handler handler);

    /** Closes the gateway and stops the HTTP layer's threads. */
    void stop();

    /**
     * Reflects the latest transition. In DiscordBot, READY is reached only once the slash commands
     * are registered.
     */
    Status status();

    /** Human-readable current state. */
    String detail();

    /** Re-checks the roles / nickname permission - asynchronous, only warnings. */
    void diagnose(Set<String> managedRoleIds, boolean manageNicknames);

    /** The server's current view of one Discord member, or {@code null} if not in the server. */
    CompletableFuture<Member> member(String discordId);

    /**
     * Each of these futures completes with null on success. Failures carry a DiscordException that
     * callers can test with missingPermissions() or unknownRole().
     */
    CompletableFuture<Void> addRole(String discordId, String roleId, String reason);

    CompletableFuture<Void> removeRole(String discordId, String roleId, String reason);

    CompletableFuture<Void> nickname(String discordId, String nickname, String reason);

    /** The slash commands as configured. */
    List<CommandSpec> commands();

    /**
     * One configured slash command. {@code key} identifies the action; the rest is what Discord needs to build the command.
     *
     * <p>{@code optionName} is an optional string argument, {@code userOptionName} an optional user argument; either may be
     * null or empty when the command has none.
     */
    record CommandSpec(String key, String name, String description, String optionName, String optionDescription,
            String userOptionName, String userOptionDescription) {

        /**
         * Shorthand for a command that has no user argument.
         */
        public CommandSpec(String key, String name, String description, String optionName, String optionDescription) {
            this(key, name, description, optionName, optionDescription, null, null);
        }

        public boolean hasOption() {
            return optionName != null && !optionName.isEmpty();
        }

        public boolean hasUserOption() {
            return userOptionName != null && !userOptionName.isEmpty();
        }
    }

    /**
     * In DiscordBot, FAILED survives connection drops. It is left only when a session comes
     * online.
     */
    enum Status { OFF, STARTING, READY, RECONNECTING, FAILED }

    /** A member as needed for role sync. */
    record Member(String id, String username, String globalName, String nick, Set<String> roles) {

        /** The name to put on the player: the display name when there is one, the login name otherwise. */
        public String displayName() {
            // An empty global name counts as none, so the login name is used instead.
            return (globalName != null && !globalName.isEmpty()) ? globalName : username;
        }
    }

    /**
     * DiscordBot calls this from its gateway event handling. A RuntimeException thrown here is
     * logged, and the user gets a generic reply.
     */
    interface Handler {

        /** A slash command was pressed. */
        void command(SlashCommand interaction);
    }
}

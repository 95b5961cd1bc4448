package net.beltaza.discordlink.discord;

/**
 * One slash command as the plugin sees it: who pressed it where, the values given, and the ways
 * to answer. Only the first answer counts.
 */
public interface SlashCommand {

    /** The {@link DiscordApi.CommandSpec#key()} of the command, or null for an unknown one. */
    String key();

    /** The string option, or null. */
    String option();

    /** The id of the member given in the user option, or null. */
    String userOption();

    String userId();

    String userName();

    String guildId();

    /** Tells Discord an answer follows; ephemeral shows it to the caller only. */
    void defer(boolean ephemeral);

    /** A text answer only the caller sees. */
    void reply(String text);

    void replyEmbed(Embed embed, boolean ephemeral);
}

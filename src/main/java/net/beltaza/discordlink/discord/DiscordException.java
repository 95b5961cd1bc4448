package net.beltaza.discordlink.discord;

/** A Discord API call's error, with the role-sync-relevant kinds recognisable: 404 (no longer on the server) and 403 (a permission problem). */
public final class DiscordException extends RuntimeException {

    private final int status;
    private final int code;

    public DiscordException(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** HTTP status (0 = Discord was not reachable). */
    public int status() {
        return status;
    }

    /** Discord's own error code (0 if none). */
    public int code() {
        return code;
    }

    public boolean unauthorized() {
        return status == 401;
    }

    /** 404 + 10007 (Unknown Member) - the user is not in the server. */
    public boolean unknownMember() {
        return status == 404 && code == 10007;
    }

    /** 404 + 10011 (Unknown Role) - the role does not exist in the server. */
    public boolean unknownRole() {
        return status == 404 && code == 10011;
    }

    /** 403 + 50013 (Missing Permissions) - the bot lacks a permission, or the role stands above the bot's own highest one. */
    public boolean missingPermissions() {
        return status == 403 && code == 50013;
    }

    /** 403 + 50001 (Missing Access). */
    public boolean missingAccess() {
        return status == 403 && code == 50001;
    }

    @Override
    public String toString() {
        // For example, "Discord 403/50013: ...", "Discord 404: ..." or "Discord unreachable: ...".
        return "Discord " + (status == 0 ? "unreachable" : status + (code == 0 ? "" : "/" + code)) + ": " + getMessage();
    }

    /** Any throwable as a {@link DiscordException}, found in its cause chain or wrapped. */
    public static DiscordException of(Throwable error) {
        // Walks the cause chain, so a DiscordException wrapped by CompletableFuture is still
        // found.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof DiscordException de) {
                return de;
            }
        }
        // Anything else becomes status 0 and code 0, which callers treat like an unreachable
        // Discord. A null error reads "unknown".
        return new DiscordException(0, 0, String.valueOf(error == null ? "unknown" : error));
    }
}

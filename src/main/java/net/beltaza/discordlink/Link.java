/*
 * One immutable player–Discord pairing; changes produce copies through the with methods.
 */
package net.beltaza.discordlink;

import java.util.UUID;

/** One pairing. */
record Link(UUID player, String name, String discordId, String discordName,
            long linkedAt, Reward reward) {

    /** Where the reward for linking stands. */
    enum Reward { NONE, PENDING, GIVEN }

    /**
     * Copy with only the reward state changed; linkedAt is kept.
     */
    Link withReward(Reward reward) {
        return new Link(player, name, discordId, discordName, linkedAt, reward);
    }

    /**
     * Copy with a new player name; the UUID and the Discord fields stay.
     */
    Link withName(String name) {
        return new Link(player, name, discordId, discordName, linkedAt, reward);
    }
}

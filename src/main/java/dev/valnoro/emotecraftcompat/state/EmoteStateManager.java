/*
 * Keeps a concurrent set of emoting player UUIDs: Emotecraft's play event adds the user, its stop
 * event removes it, and isEmoteActive reads the set.
 */
package dev.valnoro.emotecraftcompat.state;

import io.github.kosmx.emotes.api.events.client.ClientEmoteEvents;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which players are emoting, by UUID, as Emotecraft reports it.
 */
public final class EmoteStateManager {
    /**
     * A second play for the same UUID changes nothing, and a single stop clears it.
     */
    private static final Set<UUID> EMOTING_PLAYERS = ConcurrentHashMap.newKeySet();

    private EmoteStateManager() {}

    public static void register() {
        ClientEmoteEvents.EMOTE_PLAY.register(
                (emoteData, tick, userID) -> EMOTING_PLAYERS.add(userID));
        ClientEmoteEvents.EMOTE_STOP.register((emoteID, userID) -> EMOTING_PLAYERS.remove(userID));
    }

    public static boolean isEmoteActive(UUID userID) {
        // Null is answered with false before contains, because a ConcurrentHashMap key set throws
        // on a null lookup.
        return userID != null && EMOTING_PLAYERS.contains(userID);
    }
}

// Stand-in for Emotecraft's client emote events; Emotecraft's own class is used in play.
package io.github.kosmx.emotes.api.events.client;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.api.events.impl.Event;

import java.util.UUID;

public final class ClientEmoteEvents {
    public static final Event<EmotePlayEvent> EMOTE_PLAY = new Event<>(listeners ->
            (emoteData, tick, userID) -> listeners.forEach(listener -> listener.onEmotePlay(emoteData, tick, userID)));
    public static final Event<EmoteStopEvent> EMOTE_STOP = new Event<>(listeners ->
            (emoteID, userID) -> listeners.forEach(listener -> listener.onEmoteStop(emoteID, userID)));

    public interface EmotePlayEvent {
        void onEmotePlay(KeyframeAnimation emoteData, float tick, UUID userID);
    }

    public interface EmoteStopEvent {
        void onEmoteStop(UUID emoteID, UUID userID);
    }
}

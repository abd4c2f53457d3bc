/*
 * Checks, through the full client initializer, that play and stop events mark and clear only the
 * named UUID, and that a null UUID reads as not emoting.
 */
package dev.valnoro.emotecraftcompat.state;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnoro.emotecraftcompat.EmotecraftCompatMod;

import io.github.kosmx.emotes.api.events.client.ClientEmoteEvents;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class EmoteStateManagerTest {

    @Test
    void playAndStopAreTrackedPerPlayer() {
        // The full initializer registers the listeners along the same path the game uses.
        new EmotecraftCompatMod().onInitializeClient();
        UUID emoting = UUID.randomUUID();
        UUID other = UUID.randomUUID();

        ClientEmoteEvents.EMOTE_PLAY.invoker().onEmotePlay(null, 0.0F, emoting);
        assertTrue(EmoteStateManager.isEmoteActive(emoting));
        assertFalse(EmoteStateManager.isEmoteActive(other));
        assertFalse(EmoteStateManager.isEmoteActive(null));

        // The emote ID is random because only the user ID decides what is removed.
        ClientEmoteEvents.EMOTE_STOP.invoker().onEmoteStop(UUID.randomUUID(), emoting);
        assertFalse(EmoteStateManager.isEmoteActive(emoting));
    }
}

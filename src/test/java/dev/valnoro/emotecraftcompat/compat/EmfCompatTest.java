/*
 * Checks EmfCompat against EMF's animation API. The conditions answer only for the emoting player,
 * play and stop lock and pause and then release the level's player, and the bridge behaves when
 * the EMF classes are missing. Registration happens once for the class, so all tests share the
 * static emote set and listeners.
 */
package dev.valnoro.emotecraftcompat.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.valnoro.emotecraftcompat.state.EmoteStateManager;

import io.github.kosmx.emotes.api.events.client.ClientEmoteEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import traben.entity_model_features.EMFAnimationApi;

class EmfCompatTest {

    @BeforeAll
    static void register() {
        EmoteStateManager.register();
        // Emote tracking is registered first, since EmfCompat's conditions read the set it fills.
        EmfCompat.register();
    }

    @Test
    void conditionsHoldOnlyForTheEmotingPlayerWhileItEmotes() {
        RemotePlayer emoting = new RemotePlayer();
        // The emote data is null because only the user ID is read; this test checks the
        // conditions, which depend on the emote set rather than the level lookup.
        ClientEmoteEvents.EMOTE_PLAY.invoker().onEmotePlay(null, 0.0F, emoting.getUUID());

        // Both conditions hold for the emoting player, while any other player keeps its custom
        // animation.
        assertEquals("vanilla model, paused", EMFAnimationApi.animate(emoting));
        assertEquals("custom animation", EMFAnimationApi.animate(new RemotePlayer()));
        ClientEmoteEvents.EMOTE_STOP.invoker().onEmoteStop(null, emoting.getUUID());
        assertEquals("custom animation", EMFAnimationApi.animate(emoting));
    }

    @Test
    void playLocksAndPausesTheLevelsPlayerAndStopUndoesIt() {
        RemotePlayer player = new RemotePlayer();
        Minecraft.getInstance().level = new ClientLevel();
        Minecraft.getInstance().level.players().add(player);

        ClientEmoteEvents.EMOTE_PLAY.invoker().onEmotePlay(null, 0.0F, player.getUUID());
        // False: already locked and paused.
        assertFalse(EMFAnimationApi.lockEntityToVanillaModel(player));
        assertFalse(EMFAnimationApi.pauseAllCustomAnimationsForEntity(player));
        ClientEmoteEvents.EMOTE_STOP.invoker().onEmoteStop(null, player.getUUID());
        assertEquals("custom animation", EMFAnimationApi.animate(player));
    }

    @Test
    void bridgeWithoutEmfThrowsAndTheUnavailableOneDoesNothing() throws ReflectiveOperationException {
        // The platform class loader cannot see the EMF classes, so resolve throws
        // ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> EmfApiBridge.resolve(ClassLoader.getPlatformClassLoader()));

        EmfApiBridge unavailable = EmfApiBridge.unavailable();
        // The unavailable bridge's lock returns false, and both registrations are null, so
        // registerCondition skips them.
        assertFalse(unavailable.lockVanillaModel(new RemotePlayer()));
        assertNull(unavailable.pauseConditionRegistration());
        assertNull(unavailable.vanillaModelConditionRegistration());
    }
}

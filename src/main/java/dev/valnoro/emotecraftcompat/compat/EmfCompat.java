/*
 * Ties Entity Model Features to the emote state in two ways. Two conditions, registered by
 * reflection through the bridge, report whether the player EMF is currently animating is emoting.
 * Emotecraft's play and stop events lock that player to the vanilla model and pause its custom
 * animations, then undo both. The bridge starts as the unavailable one and is replaced only when
 * resolve succeeds in register(). The unavailable bridge returns null registrations, which
 * registerCondition skips.
 */
package dev.valnoro.emotecraftcompat.compat;

import dev.valnoro.emotecraftcompat.EmotecraftCompatMod;
import dev.valnoro.emotecraftcompat.state.EmoteStateManager;

import io.github.kosmx.emotes.api.events.client.ClientEmoteEvents;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps Entity Model Features from animating or replacing a player's model while it emotes.
 */
public final class EmfCompat {
    /**
     * Read again by updateEntity on every play and stop event, so after a failed resolve those
     * events go to the unavailable bridge.
     */
    private static EmfApiBridge bridge = EmfApiBridge.unavailable();

    private EmfCompat() {}

    public static void register() {
        try {
            // Resolve throws if the EMF classes or methods cannot be found; the warning is logged
            // and registration continues.
            bridge = EmfApiBridge.resolve(EmfCompat.class.getClassLoader());
        } catch (ReflectiveOperationException | LinkageError exception) {
            EmotecraftCompatMod.LOGGER.warn("Failed to resolve the EMF animation API", exception);
        }

        // EMF passes a different argument between its versions, so the player comes from its
        // animation context instead.
        Function<Object, Boolean> emoting = ignored -> {
            // Null when EMF is not animating a player, which makes the condition false.
            Player player = EmfApiBridge.currentAnimatedPlayer();
            return player != null && EmoteStateManager.isEmoteActive(player.getUUID());
        };
        // The same condition is given to both hooks, so pausing and the vanilla-model lock hold
        // for the same players.
        registerCondition(bridge.pauseConditionRegistration(), emoting);
        registerCondition(bridge.vanillaModelConditionRegistration(), emoting);

        ClientEmoteEvents.EMOTE_PLAY.register((emoteData, tick, userID) -> updateEntity(userID, true));
        ClientEmoteEvents.EMOTE_STOP.register((emoteID, userID) -> updateEntity(userID, false));
    }

    /**
     * A null registration is skipped without logging; a failed invoke is only logged, and the
     * caller goes on to the next registration.
     */
    private static void registerCondition(Method registration, Function<Object, Boolean> condition) {
        if (registration == null) {
            return;
        }
        try {
            // Invoked with a null receiver, so the registration method must be static.
            registration.invoke(null, condition);
        } catch (ReflectiveOperationException exception) {
            EmotecraftCompatMod.LOGGER.warn("Failed to register an EMF emote condition", exception);
        }
    }

    /**
     * Looks the player up in the current client level by UUID. With no level, or a player who is
     * not in it, the event is ignored, so that player is not locked or paused here, although the
     * conditions still see the emote.
     */
    private static void updateEntity(UUID userID, boolean emoting) {
        ClientLevel level = Minecraft.getInstance().level;
        Player player = level == null ? null : level.getPlayerByUUID(userID);
        if (player == null) {
            return;
        }
        try {
            if (emoting) {
                bridge.lockVanillaModel(player);
                bridge.pauseAnimations(player);
            } else {
                bridge.unlockVanillaModel(player);
                bridge.resumeAnimations(player);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            EmotecraftCompatMod.LOGGER.warn("Failed to update EMF for an emoting player", exception);
        }
    }
}

/*
 * Client entry point: it starts the shared emote tracking first, then registers each optional
 * integration only when Fabric reports that integration's mod as loaded. The EMF integration's
 * conditions read the emote set that the tracking fills.
 */
package dev.valnoro.emotecraftcompat;

import dev.valnoro.emotecraftcompat.compat.EmfCompat;
import dev.valnoro.emotecraftcompat.compat.SkinLayersBendCompat;
import dev.valnoro.emotecraftcompat.state.EmoteStateManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmotecraftCompatMod implements ClientModInitializer {
    public static final String MOD_ID = "emotecraftcompat";
    /**
     * Shared by the integrations, which log failures here as warnings instead of throwing.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        EmoteStateManager.register();
        // Each integration class links against its mod, so it is loaded only when that mod is.
        if (FabricLoader.getInstance().isModLoaded("skinlayers3d")) {
            SkinLayersBendCompat.register();
        }
        if (FabricLoader.getInstance().isModLoaded("entity_model_features")) {
            EmfCompat.register();
        }
    }
}

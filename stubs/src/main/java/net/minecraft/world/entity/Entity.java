// Stand-in for Minecraft's Entity, with the EMFEntity marker that EMF mixes into every entity in
// play; the game's own class is used there.
package net.minecraft.world.entity;

import java.util.UUID;

import traben.entity_model_features.utils.EMFEntity;

public abstract class Entity implements EMFEntity {
    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }
}

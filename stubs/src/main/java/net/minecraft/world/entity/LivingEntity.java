// Stand-in for Minecraft's LivingEntity; the game's own class is used in play.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {}

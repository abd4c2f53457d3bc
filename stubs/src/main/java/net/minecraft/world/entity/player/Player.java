// Stand-in for Minecraft's Player; the game's own class is used in play.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {}

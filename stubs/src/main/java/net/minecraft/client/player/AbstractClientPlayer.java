// Stand-in for Minecraft's AbstractClientPlayer; the game's own class is used in play.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {}

// Stand-in for Minecraft's Direction; the game's own enum is used in play.
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP
}

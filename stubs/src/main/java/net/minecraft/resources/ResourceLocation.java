// Stand-in for Minecraft's ResourceLocation; only its name is used here.
package net.minecraft.resources;

public class ResourceLocation {}

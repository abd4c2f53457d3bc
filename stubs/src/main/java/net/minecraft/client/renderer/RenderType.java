// Stand-in for Minecraft's RenderType; only its name is used here.
package net.minecraft.client.renderer;

public class RenderType {}

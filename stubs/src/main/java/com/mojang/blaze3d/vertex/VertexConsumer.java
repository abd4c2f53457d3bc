// Stand-in for Minecraft's VertexConsumer; the game's own class is used in play.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
}

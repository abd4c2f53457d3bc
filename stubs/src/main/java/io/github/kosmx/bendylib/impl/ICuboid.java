// Stand-in for bendy-lib's ICuboid; bendy-lib's own interface is used in play.
package io.github.kosmx.bendylib.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface ICuboid {
    void render(PoseStack.Pose pose, VertexConsumer vertexConsumer, int light, int overlay, int color);

    void copyState(ICuboid other);

    boolean disableAfterDraw();
}

// Stand-in for Player Animator's IBendHelper; Player Animator's own one is used in play.
package dev.kosmx.playerAnim.impl.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.core.util.Pair;

import org.joml.Quaternionf;

public interface IBendHelper {
    float BEND_POINT = 0.375F;

    static void rotateMatrixStack(PoseStack poseStack, Pair<Float, Float> bend) {
        float axis = bend.getLeft();
        poseStack.translate(0.0F, BEND_POINT, 0.0F);
        poseStack.mulPose(new Quaternionf().rotateAxis(
                bend.getRight(), (float) Math.cos(axis), 0.0F, (float) Math.sin(axis)));
        poseStack.translate(0.0F, -BEND_POINT, 0.0F);
    }
}

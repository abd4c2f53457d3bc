// Stand-in for Minecraft's PoseStack; the game's own class is used in play.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Pose pose = new Pose(new Matrix4f());

    public Pose last() {
        return pose;
    }

    public void translate(float x, float y, float z) {
        pose.pose().translate(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        pose.pose().rotate(rotation);
    }

    public record Pose(Matrix4f pose) {}
}

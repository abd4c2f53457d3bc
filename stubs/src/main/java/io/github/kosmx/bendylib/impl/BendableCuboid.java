// Stand-in for bendy-lib's BendableCuboid: a box bent at its middle plane; bendy-lib's own class,
// which bends its faces smoothly, is used in play.
package io.github.kosmx.bendylib.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.ICuboidBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BendableCuboid implements ICuboid {
    public final float minX;
    public final float minY;
    public final float minZ;
    public final float maxX;
    public final float maxY;
    public final float maxZ;
    private final Direction bendDirection;
    private final List<RememberingPos> corners = new ArrayList<>();
    private float bendAxis;
    private float bend;

    private BendableCuboid(ICuboidBuilder.Data data, Direction bendDirection) {
        minX = data.x();
        minY = data.y();
        minZ = data.z();
        maxX = minX + data.sizeX();
        maxY = minY + data.sizeY();
        maxZ = minZ + data.sizeZ();
        this.bendDirection = bendDirection;
        for (int i = 0; i < 8; i++) {
            corners.add(new RememberingPos(
                    (i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ));
        }
    }

    public Direction getBendDirection() {
        return bendDirection;
    }

    public float getBendAxis() {
        return bendAxis;
    }

    public float getBend() {
        return bend;
    }

    public void iteratePositions(Consumer<RememberingPos> consumer) {
        corners.forEach(consumer);
    }

    public void applyBend(float bendAxis, float bend, Consumer<Consumer<RememberingPos>> positions) {
        this.bendAxis = bendAxis;
        this.bend = bend;
        float middle = (minY + maxY) / 2.0F;
        Vector3f centre = new Vector3f((minX + maxX) / 2.0F, middle, (minZ + maxZ) / 2.0F);
        Quaternionf rotation = new Quaternionf().rotateAxis(
                bend, (float) Math.cos(bendAxis), 0.0F, (float) Math.sin(bendAxis));
        positions.accept(position -> {
            Vector3f original = new Vector3f(position.getOriginalPos());
            // UP keeps the upper half (smaller y), DOWN the lower half.
            boolean moving = bendDirection == Direction.UP ? original.y > middle : original.y < middle;
            position.setPos(moving ? rotation.transform(original.sub(centre)).add(centre) : original);
        });
    }

    /**
     * Unlike bendy-lib's, this render ignores light, overlay and color and passes only the eight
     * corner positions to the vertex consumer, with no faces, UVs or normals.
     */
    @Override
    public void render(PoseStack.Pose pose, VertexConsumer vertexConsumer, int light, int overlay, int color) {
        iteratePositions(position -> {
            Vector3f vertex = pose.pose().transformPosition(new Vector3f(position.getPos()));
            vertexConsumer.addVertex(vertex.x, vertex.y, vertex.z);
        });
    }

    @Override
    public void copyState(ICuboid other) {
        if (other instanceof BendableCuboid source) {
            applyBend(source.bendAxis, source.bend, this::iteratePositions);
        }
    }

    @Override
    public boolean disableAfterDraw() {
        return false;
    }

    public static class Builder {
        private Direction direction;

        public Builder setDirection(Direction direction) {
            this.direction = direction;
            return this;
        }

        public BendableCuboid build(ICuboidBuilder.Data data) {
            return new BendableCuboid(data, direction);
        }
    }
}

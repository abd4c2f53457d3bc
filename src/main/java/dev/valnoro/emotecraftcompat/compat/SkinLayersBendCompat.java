/*
 * Makes 3D Skin Layers' voxel layer meshes follow the limb and body bends that Player Animator
 * applies through BendyLib while a player is emoting. The register method installs two hooks. One
 * is a layer transformer that records on the current thread whether the rendered player is emoting
 * and tilts upper layer parts by the body bend. The other is a mesh transformer provider that
 * reads and clears that flag, so the layer transformer has to run first for a render to count as
 * emoting. The provider finds the active BendableCuboid and returns a transformer: mesh vertices
 * are mapped into vanilla pixel space, bent, mapped back and given a fresh face normal, while
 * fast-render cubes get a named BendyLib mutator that is switched on during emotes and off again
 * afterwards.
 */
package dev.valnoro.emotecraftcompat.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.valnoro.emotecraftcompat.EmotecraftCompatMod;
import dev.valnoro.emotecraftcompat.state.EmoteStateManager;
import dev.tr7zw.skinlayers.SkinLayersModBase;
import dev.tr7zw.skinlayers.api.LayerFeatureTransformerAPI;
import dev.tr7zw.skinlayers.api.MeshTransformer;
import dev.tr7zw.skinlayers.api.MeshTransformerProvider;
import dev.tr7zw.skinlayers.api.SkinLayersAPI;

import io.github.kosmx.bendylib.ICuboidBuilder;
import io.github.kosmx.bendylib.ModelPartAccessor;
import io.github.kosmx.bendylib.MutableCuboid;
import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.ICuboid;
import io.github.kosmx.bendylib.impl.RememberingPos;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
import net.minecraft.util.Tuple;

import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SkinLayersBendCompat {

    /**
     * Mesh vertices are multiplied by this before the pixel-space transform and divided by it
     * afterwards, so the bend works on the same pixel units as a vanilla cuboid.
     */
    private static final float MODEL_UNIT_SCALE = 16.0F;
    /**
     * Vertical scale for every layer mesh; unlike width and depth it is not read from the 3D Skin
     * Layers config.
     */
    private static final float LAYER_HEIGHT_SCALE = 1.035F;
    private static final float NORMAL_EPSILON = 1.0E-6F;
    private static final float ORIENTATION_EPSILON = 1.0E-6F;
    /**
     * Key of the mutator registered on cubes; resetting only switches off a mutator with this
     * exact name, so any other active mutator on the cube is left alone.
     */
    private static final String FAST_RENDER_BEND_MUTATOR = "emotecraft_3d_skin_layer_bend";
    /**
     * Returned whenever no bend should apply: mesh vertices are left as they are, and a cube only
     * has this class's mutator switched off if that mutator is active.
     */
    private static final MeshTransformer RESET_FAST_RENDER_BEND =
            new MeshTransformer() {
                @Override
                public void transform(Vector3f normal, Vector4f[] vertices) {}

                @Override
                public void transform(ModelPart.Cube cube) {
                    resetFastRenderBend((MutableCuboid) cube);
                }
            };
    /**
     * Holds the emote flag from the layer transformer until prepareTransformer reads and removes
     * it; null means no layer transformer has run on this thread since the last read.
     */
    private static final ThreadLocal<Boolean> EMOTE_RENDER_SCOPE = new ThreadLocal<>();
    /**
     * Shared by both warnings in prepareTransformer, so at most one of them is ever logged while
     * this class is loaded.
     */
    private static boolean missingBendLogged;

    private SkinLayersBendCompat() {}

    public static void register() {
        try {
            // Only takes over when no other provider is installed; in that case neither hook is
            // registered and the other integration stays in charge.
            if (SkinLayersAPI.getMeshTransformerProvider()
                    != MeshTransformerProvider.EMPTY_PROVIDER) {
                EmotecraftCompatMod.LOGGER.info(
                        "3D Skin Layers already has a mesh transformer provider;"
                                + " keeping the existing integration");
                return;
            }

            SkinLayersAPI.setupMeshTransformerProvider(SkinLayersBendCompat::prepareTransformer);

            // Records whether the player is emoting so the mesh transformer provider can read it.
            LayerFeatureTransformerAPI.LayerTransformer existingTransformer =
                    LayerFeatureTransformerAPI.getTransformer();
            LayerFeatureTransformerAPI.setLayerTransformer(
                    (player, poseStack, modelPart) -> {
                        // The previous transformer runs first, so its pose changes are already in
                        // place before the body bend rotation below.
                        existingTransformer.transform(player, poseStack, modelPart);

                        boolean emoteActive = EmoteStateManager.isEmoteActive(player.getUUID());
                        // Written for every part, including false, so a true left by an earlier
                        // emoting player cannot carry over into this part's provider call.
                        EMOTE_RENDER_SCOPE.set(emoteActive);
                        // Only upper parts get the body bend rotation, so they tilt with the upper
                        // torso while other parts keep the unbent pose.
                        if (!emoteActive || !((IUpperPartHelper) modelPart).isUpperPart()) {
                            return;
                        }
                        if (!(player instanceof IAnimatedPlayer animatedPlayer)) {
                            return;
                        }

                        AnimationApplier animation = animatedPlayer.playerAnimator_getAnimation();
                        if (animation.isActive()) {
                            IBendHelper.rotateMatrixStack(poseStack, animation.getBend("body"));
                        }
                    });

            EmotecraftCompatMod.LOGGER.info(
                    "Registered Player Animator bend support for 3D Skin Layers");
        } catch (LinkageError | RuntimeException exception) {
            EmotecraftCompatMod.LOGGER.warn(
                    "Failed to register 3D Skin Layers bend compatibility", exception);
        }
    }

    /**
     * The thread flag is read and removed before the null check, so it is consumed on every call
     * and never reaches the next part. A registered layer source makes the render count as emoting
     * even without the flag. Example: flag false and no layer source gives RESET_FAST_RENDER_BEND.
     */
    static MeshTransformer prepareTransformer(ModelPart modelPart) {
        // Emote state recorded by the layer transformer; consumed once per provider call.
        PlayerAnimatorBendCompat.LayerSource layerSource =
                PlayerAnimatorBendCompat.getLayerSource(modelPart);
        boolean emoteActive = Boolean.TRUE.equals(EMOTE_RENDER_SCOPE.get()) || layerSource != null;
        EMOTE_RENDER_SCOPE.remove();
        if (modelPart == null) {
            return MeshTransformer.EMPTY_TRANSFORMER;
        }
        if (!emoteActive) {
            // Clear any mutator left by a prior animated render.
            return RESET_FAST_RENDER_BEND;
        }

        try {
            // The part's own cuboid is tried first; the layer source's model part is only a
            // fallback when the part carries no bend itself.
            BendableCuboid bend = findActiveBend(modelPart);
            if (bend == null && layerSource != null) {
                bend = findActiveBend(layerSource.modelPart());
            }
            if (bend == null) {
                if (!missingBendLogged) {
                    missingBendLogged = true;
                    EmotecraftCompatMod.LOGGER.warn(
                            "3D Skin Layers reached an active Emotecraft render without an"
                                    + " active BendyLib mutator");
                }
                return RESET_FAST_RENDER_BEND;
            }

            // A zero offset makes createTransformer work out the arm offset from the cuboid width
            // and side.
            float armOffset = layerSource == null ? 0.0F : layerSource.armOffset();
            return createTransformer(modelPart, bend, armOffset);
        } catch (RuntimeException exception) {
            if (!missingBendLogged) {
                missingBendLogged = true;
                EmotecraftCompatMod.LOGGER.warn(
                        "3D Skin Layers could not read the active BendyLib mutator", exception);
            }
            return RESET_FAST_RENDER_BEND;
        }
    }

    /**
     * Looks only at the cuboid at index 0 and returns null if that cuboid is missing, has no
     * active mutator, or its mutator is not a BendableCuboid.
     */
    private static BendableCuboid findActiveBend(ModelPart modelPart) {
        return ModelPartAccessor.optionalGetCuboid(modelPart, 0)
                .map(cuboid -> cuboid.getActiveMutator())
                .map(Tuple::getB)
                .filter(BendableCuboid.class::isInstance)
                .map(BendableCuboid.class::cast)
                .orElse(null);
    }

    /**
     * A bend pointing DOWN marks the body; any other bend on an upper part is treated as an arm.
     * Body parts keep yOffset -0.2 and use bodyVoxelWidthSize for width, while arms use -0.1 and
     * baseVoxelSize. Other parts keep xOffset 0.
     */
    private static MeshTransformer createTransformer(
            ModelPart modelPart, BendableCuboid bendableCuboid, float registeredArmOffset) {
        // Apply the BendyLib mutator in vanilla pixel space rather than in the normalized
        // layer mesh space.
        float xOffset = 0.0F;
        float yOffset = -0.2F;

        boolean bodyPart = bendableCuboid.getBendDirection() == Direction.DOWN;
        boolean armPart = !bodyPart && ((IUpperPartHelper) modelPart).isUpperPart();
        if (armPart) {
            yOffset = -0.1F;
            if (registeredArmOffset != 0.0F) {
                xOffset = registeredArmOffset;
            } else {
                float width = Math.abs(bendableCuboid.maxX - bendableCuboid.minX);
                // Without a registered offset, tell slim from wide arms by the cuboid width.
                float armOffset = width < 3.5F ? 0.499F : 0.998F;
                // The sign follows the part's side: a part at x = -5 gets -0.499 for a narrow arm.
                xOffset = modelPart.x < 0.0F ? -armOffset : armOffset;
            }
        }

        float widthScale = bodyPart
                ? SkinLayersModBase.config.bodyVoxelWidthSize
                : SkinLayersModBase.config.baseVoxelSize;
        float depthScale = SkinLayersModBase.config.baseVoxelSize;
        return new SkinLayersBendTransformer(
                bendableCuboid,
                new TransformSpace(
                        widthScale, LAYER_HEIGHT_SCALE, depthScale, xOffset, yOffset, 0.0F));
    }

    /**
     * Lets callers pass an explicit transform space instead of the one derived from the model part
     * and config.
     */
    static MeshTransformer createTransformer(
            BendableCuboid bendableCuboid,
            float xScale,
            float yScale,
            float zScale,
            float xOffset,
            float yOffset,
            float zOffset) {
        return new SkinLayersBendTransformer(
                bendableCuboid,
                new TransformSpace(xScale, yScale, zScale, xOffset, yOffset, zOffset));
    }

    /**
     * Created anew on each provider call, holding the bend that was active at that moment and the
     * space it is applied in.
     */
    private static final class SkinLayersBendTransformer implements MeshTransformer {

        private final BendableCuboid bendableCuboid;
        private final TransformSpace transformSpace;

        private SkinLayersBendTransformer(
                BendableCuboid bendableCuboid, TransformSpace transformSpace) {
            this.bendableCuboid = bendableCuboid;
            this.transformSpace = transformSpace;
        }

        @Override
        public void transform(Vector3f normal, Vector4f[] vertices) {
            // Worked out before any vertex moves, so the supplied normal is compared against the
            // unbent winding.
            float normalOrientation = normalOrientation(normal, vertices);

            // Convert the mesh vertices into vanilla pixel space before bending.
            RememberingPos[] positions = new RememberingPos[vertices.length];
            for (int i = 0; i < vertices.length; i++) {
                Vector4f vertex = vertices[i];
                positions[i] =
                        new RememberingPos(
                                transformSpace.toVanillaX(vertex.x() * MODEL_UNIT_SCALE),
                                transformSpace.toVanillaY(vertex.y() * MODEL_UNIT_SCALE),
                                transformSpace.toVanillaZ(vertex.z() * MODEL_UNIT_SCALE));
            }

            // All positions go through a single consumer, so the whole face is bent with the
            // cuboid's current axis and angle in one pass.
            bendableCuboid.applyBend(
                    bendableCuboid.getBendAxis(),
                    bendableCuboid.getBend(),
                    consumer -> {
                        for (RememberingPos position : positions) {
                            consumer.accept(position);
                        }
                    });

            for (int i = 0; i < vertices.length; i++) {
                Vector3f position = positions[i].getPos();
                // The w component is set back to 1 because the result is a position.
                vertices[i].set(
                        transformSpace.fromVanillaX(position.x()) / MODEL_UNIT_SCALE,
                        transformSpace.fromVanillaY(position.y()) / MODEL_UNIT_SCALE,
                        transformSpace.fromVanillaZ(position.z()) / MODEL_UNIT_SCALE,
                        1.0F);
            }
            updateNormal(normal, vertices, normalOrientation);
        }

        @Override
        public void transform(ModelPart.Cube cube) {
            // Used for cube-based fast rendering, where the cube's own geometry is bent instead of
            // a voxel mesh.
            applyFastRenderBend((MutableCuboid) cube, bendableCuboid, transformSpace);
        }
    }

    /**
     * Identity space: scale 1 and offset 0, so the bend works directly on the cube's own
     * coordinates.
     */
    static boolean applyFastRenderBend(MutableCuboid mutableCube, BendableCuboid sourceBend) {
        return applyFastRenderBend(
                mutableCube, sourceBend, new TransformSpace(1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F));
    }

    static boolean applyFastRenderBend(
            MutableCuboid mutableCube,
            BendableCuboid sourceBend,
            float xScale,
            float yScale,
            float zScale,
            float xOffset,
            float yOffset,
            float zOffset) {
        return applyFastRenderBend(
                mutableCube,
                sourceBend,
                new TransformSpace(xScale, yScale, zScale, xOffset, yOffset, zOffset));
    }

    /**
     * The mutator is registered once per cube, so its bend direction stays the one seen at the
     * first call. The method returns true only when the activated mutator is a
     * TransformSpaceCuboid that was just bent.
     */
    private static boolean applyFastRenderBend(
            MutableCuboid mutableCube, BendableCuboid sourceBend, TransformSpace transformSpace) {
        if (!mutableCube.hasMutator(FAST_RENDER_BEND_MUTATOR)) {
            mutableCube.registerMutator(
                    FAST_RENDER_BEND_MUTATOR,
                    data -> new TransformSpaceCuboid(data, sourceBend.getBendDirection()));
        }

        if (mutableCube.getAndActivateMutator(FAST_RENDER_BEND_MUTATOR)
                instanceof TransformSpaceCuboid cubeBend) {
            cubeBend.applyBend(sourceBend, transformSpace);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when this class's mutator was the active one and has now been switched
     * off.
     */
    static boolean resetFastRenderBend(MutableCuboid mutableCube) {
        Tuple<String, ?> activeMutator = mutableCube.getActiveMutator();
        if (activeMutator != null && FAST_RENDER_BEND_MUTATOR.equals(activeMutator.getA())) {
            mutableCube.getAndActivateMutator(null);
            return true;
        }
        return false;
    }

    /**
     * Gives +1 when the supplied normal points the same way as the winding normal, -1 when it
     * points the other way, and 0 when either normal is too small or not finite. Example: normal
     * (0,0,1) against winding normal (0,0,2) gives alignment 1, so the result is +1.
     */
    private static float normalOrientation(Vector3f normal, Vector4f[] vertices) {
        if (!isFinite(normal)) {
            return 0.0F;
        }

        float normalLengthSquared = normal.lengthSquared();
        Vector3f geometricNormal = geometricNormal(vertices);
        if (normalLengthSquared < NORMAL_EPSILON || geometricNormal == null) {
            // Leave the model-provided normal untouched.
            return 0.0F;
        }

        float denominator =
                (float) Math.sqrt(normalLengthSquared * geometricNormal.lengthSquared());
        float alignment = normal.dot(geometricNormal) / denominator;
        if (!Float.isFinite(alignment) || Math.abs(alignment) <= ORIENTATION_EPSILON) {
            return 0.0F;
        }
        return Math.copySign(1.0F, alignment);
    }

    /**
     * An orientation of 0 keeps the normal as supplied. Otherwise the normal becomes the unit
     * winding normal of the bent vertices, flipped by the orientation, so faces keep their
     * original side after bending.
     */
    private static void updateNormal(Vector3f normal, Vector4f[] vertices, float normalOrientation) {
        if (normalOrientation == 0.0F) {
            return;
        }

        Vector3f transformedNormal = geometricNormal(vertices);
        if (transformedNormal == null) {
            return;
        }

        normal.set(transformedNormal.normalize().mul(normalOrientation));
    }

    /**
     * Cross product of the edges from vertex 0 to vertices 1 and 2, not normalized. If that
     * triangle is degenerate and a fourth vertex exists, vertices 0, 2 and 3 are used. A result
     * with squared length under NORMAL_EPSILON counts as none.
     */
    private static Vector3f geometricNormal(Vector4f[] vertices) {
        if (vertices == null || vertices.length < 3) {
            return null;
        }

        Vector3f firstEdge = subtract(vertices[1], vertices[0]);
        Vector3f secondEdge = subtract(vertices[2], vertices[0]);
        Vector3f normal = firstEdge.cross(secondEdge);
        if ((!isFinite(normal) || normal.lengthSquared() < NORMAL_EPSILON)
                && vertices.length > 3) {
            // Fall back to the other triangle of a quad.
            firstEdge = subtract(vertices[2], vertices[0]);
            secondEdge = subtract(vertices[3], vertices[0]);
            normal = firstEdge.cross(secondEdge);
        }

        return isFinite(normal) && normal.lengthSquared() >= NORMAL_EPSILON ? normal : null;
    }

    private static boolean isFinite(Vector3f vector) {
        return Float.isFinite(vector.x())
                && Float.isFinite(vector.y())
                && Float.isFinite(vector.z());
    }

    /**
     * Bends its own cube geometry using a source bend applied in the given transform space.
     */
    private static final class TransformSpaceCuboid implements ICuboid {

        /**
         * A BendableCuboid built from the cube's own data, so bending changes this cube's vertices
         * instead of the source cuboid's.
         */
        private final BendableCuboid delegate;

        private TransformSpaceCuboid(ICuboidBuilder.Data data, Direction bendDirection) {
            this.delegate = new BendableCuboid.Builder().setDirection(bendDirection).build(data);
        }

        /**
         * Each position starts again from its original, unbent location, so calling this every
         * frame does not pile bends on top of each other. The source cuboid only supplies the axis
         * and angle.
         */
        private void applyBend(BendableCuboid sourceBend, TransformSpace transformSpace) {
            delegate.iteratePositions(
                    position -> {
                        Vector3f original = position.getOriginalPos();
                        RememberingPos transformed =
                                new RememberingPos(
                                        transformSpace.toVanillaX(original.x()),
                                        transformSpace.toVanillaY(original.y()),
                                        transformSpace.toVanillaZ(original.z()));
                        sourceBend.applyBend(
                                sourceBend.getBendAxis(),
                                sourceBend.getBend(),
                                consumer -> consumer.accept(transformed));
                        Vector3f result = transformed.getPos();
                        position.setPos(
                                new Vector3f(
                                        transformSpace.fromVanillaX(result.x()),
                                        transformSpace.fromVanillaY(result.y()),
                                        transformSpace.fromVanillaZ(result.z())));
                    });
        }

        @Override
        public void render(
                PoseStack.Pose pose, VertexConsumer vertexConsumer, int light, int overlay, int color) {
            delegate.render(pose, vertexConsumer, light, overlay, color);
        }

        @Override
        public void copyState(ICuboid other) {
            // Passes the other delegate's state when both sides are this wrapper type, since the
            // wrapper itself holds no other state.
            if (other instanceof TransformSpaceCuboid transformSpaceCuboid) {
                delegate.copyState(transformSpaceCuboid.delegate);
            } else {
                delegate.copyState(other);
            }
        }

        @Override
        public boolean disableAfterDraw() {
            return delegate.disableAfterDraw();
        }
    }

    private static Vector3f subtract(Vector4f left, Vector4f right) {
        return new Vector3f(left.x() - right.x(), left.y() - right.y(), left.z() - right.z());
    }

    /**
     * toVanilla adds the offset and then scales; fromVanilla divides and then subtracts, so with a
     * nonzero scale one undoes the other. Example: x = 2, offset 0.998, scale 1.1 gives 3.2978,
     * and 3.2978 / 1.1 - 0.998 gives 2 again.
     */
    private record TransformSpace(
            float xScale,
            float yScale,
            float zScale,
            float xOffset,
            float yOffset,
            float zOffset) {
        private float toVanillaX(float value) {
            return (value + xOffset) * xScale;
        }

        private float toVanillaY(float value) {
            return (value + yOffset) * yScale;
        }

        private float toVanillaZ(float value) {
            return (value + zOffset) * zScale;
        }

        private float fromVanillaX(float value) {
            return value / xScale - xOffset;
        }

        private float fromVanillaY(float value) {
            return value / yScale - yOffset;
        }

        private float fromVanillaZ(float value) {
            return value / zScale - zOffset;
        }
    }
}

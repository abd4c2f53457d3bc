/*
 * Tests SkinLayersBendCompat's hooks into 3D Skin Layers. One hook is the mesh transformer
 * provider, which bends a layer's voxel faces and vanilla cube while its player emotes; the other
 * is the layer transformer, which rotates upper parts. Before each test, the empty provider and a
 * recording layer transformer are installed, register() runs over them, and a fresh wide model is
 * built. render() follows 3D Skin Layers' call order, and bendsFace reports whether a face moved.
 */
package dev.valnoro.emotecraftcompat.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.tr7zw.skinlayers.api.LayerFeatureTransformerAPI;
import dev.tr7zw.skinlayers.api.MeshTransformer;
import dev.tr7zw.skinlayers.api.MeshTransformerProvider;
import dev.tr7zw.skinlayers.api.SkinLayersAPI;
import dev.valnoro.emotecraftcompat.ExampleClient;
import dev.valnoro.emotecraftcompat.mixin.PlayerModelLayerBendMixin;
import dev.valnoro.emotecraftcompat.state.EmoteStateManager;

import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.emotes.api.events.client.ClientEmoteEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SkinLayersBendCompatTest {
    /**
     * Parts the previously installed layer transformer saw, in order; they show that the
     * registered transformer still calls it.
     */
    private final List<ModelPart> previousTransformerParts = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test, so each test gets a new player and UUID.
     */
    private final RemotePlayer player = new RemotePlayer();
    private PlayerModelLayerBendMixin<LivingEntity> model;

    @BeforeAll
    static void trackEmotes() {
        EmoteStateManager.register();
    }

    @BeforeEach
    void register() throws ReflectiveOperationException {
        SkinLayersAPI.setupMeshTransformerProvider(MeshTransformerProvider.EMPTY_PROVIDER);
        LayerFeatureTransformerAPI.setLayerTransformer((player, pose, part) -> previousTransformerParts.add(part));
        // Runs again for every test, after the provider and layer transformer have been reset.
        SkinLayersBendCompat.register();
        model = ExampleClient.playerModel(false);
    }

    /**
     * Fires the event, sets a body bend of 0.6 only while playing, then runs setupAnim so layer
     * sources are set or cleared.
     */
    private void emote(boolean playing) throws ReflectiveOperationException {
        if (playing) {
            ClientEmoteEvents.EMOTE_PLAY.invoker().onEmotePlay(null, 0.0F, player.getUUID());
        } else {
            ClientEmoteEvents.EMOTE_STOP.invoker().onEmoteStop(null, player.getUUID());
        }
        // An empty map makes the animation inactive.
        player.playerAnimator_getAnimation().setBends(playing ? Map.of("body", new Pair<>(0.0F, 0.6F)) : Map.of());
        ExampleClient.setupAnim(model, player);
    }

    // 3D Skin Layers' order: the layer transformer, then the provider.
    private MeshTransformer render(ModelPart layer, PoseStack poseStack) {
        LayerFeatureTransformerAPI.getTransformer().transform(player, poseStack, layer);
        return SkinLayersAPI.getMeshTransformerProvider().prepareTransformer(layer);
    }

    // Whether the face moved; its normal stays unit length on the same side either way.
    private static boolean bendsFace(MeshTransformer transformer) {
        Vector4f[] face = ExampleClient.voxelFace(-1.0F, 1.0F);
        Vector3f normal = new Vector3f(0.0F, 0.0F, -1.0F);
        transformer.transform(normal, face);
        // The normal must stay unit length within 1e-5 and keep pointing to -z.
        assertEquals(1.0F, normal.length(), 1.0E-5F);
        assertTrue(normal.z < -0.5F);
        // Vector4f equality is exact, so any moved corner counts as a bend.
        return !Arrays.equals(ExampleClient.voxelFace(-1.0F, 1.0F), face);
    }

    @Test
    void emotingLayerBendsByItsOwnBendAlsoOnTheFastRenderPath() {
        // setupAnim is not run here; the jacket is given its own bend mutator and bent by 0.6
        // directly, so its own bend is the active one.
        ClientEmoteEvents.EMOTE_PLAY.invoker().onEmotePlay(null, 0.0F, player.getUUID());
        PlayerAnimatorBendCompat.ensureBendMutator("jacket", model.jacket);
        BendableCuboid ownBend = (BendableCuboid) model.jacket.cubes.get(0).getAndActivateMutator("bend");
        ownBend.applyBend(0.0F, 0.6F, ownBend::iteratePositions);

        MeshTransformer transformer = render(model.jacket, new PoseStack());
        assertTrue(bendsFace(transformer));
        transformer.transform(model.jacket.cubes.get(0));
        // On the cube path, the jacket's active mutator becomes the compat's own named one.
        assertEquals("emotecraft_3d_skin_layer_bend", model.jacket.cubes.get(0).getActiveMutator().getA());
    }

    @Test
    void layerWithoutItsOwnBendFollowsItsSourcesBend() throws ReflectiveOperationException {
        emote(true);
        // The jacket has no active bend of its own; once the body is bent, the provider uses the
        // body's bend, because setupAnim recorded the body as the jacket's source.
        ExampleClient.bendLimbs(model, player);
        assertTrue(bendsFace(SkinLayersAPI.getMeshTransformerProvider().prepareTransformer(model.jacket)));
    }

    @Test
    void resetTransformerStraightensOnlyTheFastRenderBend() throws ReflectiveOperationException {
        emote(true);
        // The player emotes, but the body's bend is not active yet, so the face does not move.
        assertFalse(bendsFace(render(model.jacket, new PoseStack())), "emoting without an active bend");
        ExampleClient.bendLimbs(model, player);
        // The jacket cube is switched to the compat mutator while emoting.
        render(model.jacket, new PoseStack()).transform(model.jacket.cubes.get(0));
        ModelPart.Cube otherCube = model.rightSleeve.cubes.get(0);
        // The sleeve's plain "bend" is activated as a control: the reset must leave it alone.
        otherCube.getAndActivateMutator("bend");
        // The stop clears the layer sources for the renders that follow.
        emote(false);

        MeshTransformer reset = render(model.jacket, new PoseStack());
        assertFalse(bendsFace(reset));
        reset.transform(model.jacket.cubes.get(0));
        // After the stop, the jacket cube has no active mutator, so the compat bend is gone.
        assertNull(model.jacket.cubes.get(0).getActiveMutator());
        render(model.rightSleeve, new PoseStack()).transform(otherCube);
        assertEquals("bend", otherCube.getActiveMutator().getA());
    }

    @Test
    void nullPartGetsTheEmptyTransformerAndAnotherProviderIsKept() {
        // A null part gets the shared empty transformer.
        assertSame(MeshTransformer.EMPTY_TRANSFORMER, SkinLayersAPI.getMeshTransformerProvider().prepareTransformer(null));

        MeshTransformerProvider other = part -> MeshTransformer.EMPTY_TRANSFORMER;
        // A provider other than the empty one is installed first, and register() must keep it in
        // place.
        SkinLayersAPI.setupMeshTransformerProvider(other);
        SkinLayersBendCompat.register();
        assertSame(other, SkinLayersAPI.getMeshTransformerProvider());
    }

    @Test
    void layerTransformerRotatesOnlyUpperPartsByTheBodysBend() throws ReflectiveOperationException {
        emote(true);
        PoseStack sleevePose = new PoseStack();
        PoseStack jacketPose = new PoseStack();
        render(model.rightSleeve, sleevePose);
        render(model.jacket, jacketPose);

        // Both parts still reach the previous layer transformer, in render order.
        assertEquals(List.of(model.rightSleeve, model.jacket), previousTransformerParts);
        // The sleeve is an upper part and is rotated by the body's bend; the jacket's pose stays
        // identity.
        assertFalse(sleevePose.last().pose().equals(new Matrix4f(), 1.0E-6F));
        assertTrue(jacketPose.last().pose().equals(new Matrix4f(), 1.0E-6F));
    }
}

/*
 * Runs the mod end to end. The program declares three mods installed, finds the client entrypoint
 * in fabric.mod.json, runs it, and then puts one remote player in a fresh level. It renders four
 * frames around an emote play and stop. Each frame runs the layer mixin's setupAnim handler and
 * Player Animator's limb bending, then prints the emote state, EMF's answer, each outer layer's
 * source, arm offset and bend mutator, and 3D Skin Layers' transform of a jacket face and a sleeve
 * face. The tests reuse playerModel, setupAnim, bendLimbs and voxelFace.
 */
package dev.valnoro.emotecraftcompat;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.tr7zw.skinlayers.api.LayerFeatureTransformerAPI;
import dev.tr7zw.skinlayers.api.MeshTransformer;
import dev.tr7zw.skinlayers.api.SkinLayersAPI;
import dev.valnoro.emotecraftcompat.compat.PlayerAnimatorBendCompat;
import dev.valnoro.emotecraftcompat.mixin.PlayerModelLayerBendMixin;
import dev.valnoro.emotecraftcompat.state.EmoteStateManager;

import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.ICuboid;
import io.github.kosmx.emotes.api.events.client.ClientEmoteEvents;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.Direction;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import traben.entity_model_features.EMFAnimationApi;

/**
 * Plays the host's part, since no game runs here: Fabric, Emotecraft, Player Animator, 3D Skin
 * Layers and EMF.
 */
public final class ExampleClient {
    /**
     * Filled by part() with a label for every part it creates, so printouts can name sources and
     * layers; nothing removes entries.
     */
    private static final Map<ModelPart, String> NAMES = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // These are declared before the entrypoint runs, because onInitializeClient checks
        // isModLoaded for skinlayers3d and entity_model_features to decide which integrations to
        // register.
        for (String mod : List.of("emotecraft", "skinlayers3d", "entity_model_features")) {
            FabricLoader.getInstance().declareInstalled(mod);
        }
        String modJson = new String(ExampleClient.class.getResourceAsStream("/fabric.mod.json").readAllBytes());
        // Captures the first class name in the "client" array; for example, "client": ["a.b.C"]
        // gives a.b.C. If nothing matches, group(1) throws IllegalStateException.
        Matcher entrypoint = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(modJson);
        entrypoint.find();
        ((ClientModInitializer) Class.forName(entrypoint.group(1)).getConstructor().newInstance())
                .onInitializeClient();

        // The player must be in the level because EmfCompat.updateEntity finds it through
        // getPlayerByUUID; otherwise the play event would neither lock nor pause it.
        RemotePlayer player = new RemotePlayer();
        Minecraft.getInstance().level = new ClientLevel();
        Minecraft.getInstance().level.players().add(player);
        PlayerModelLayerBendMixin<LivingEntity> wideModel = playerModel(false);

        frame("before the emote, wide model", wideModel, player);
        // The event fires before the bends are set, and bendLimbs reads them on the next frame;
        // isActive is true only while the bends map is non-empty.
        ClientEmoteEvents.EMOTE_PLAY.invoker().onEmotePlay(new KeyframeAnimation(), 0.0F, player.getUUID());
        // Each pair becomes the two arguments of applyBend for that part; parts without an entry
        // get (0, 0) from getBend.
        player.playerAnimator_getAnimation().setBends(Map.of("body", new Pair<>(0.0F, 0.6F),
                "right_arm", new Pair<>(0.0F, -0.8F), "left_arm", new Pair<>(0.0F, -0.8F)));
        frame("emoting, wide model", wideModel, player);
        // A fresh slim model shows the narrower arm offsets next to the wide one.
        frame("emoting, slim model", playerModel(true), player);
        // The emote ID is random because the listeners shown only read the user ID.
        ClientEmoteEvents.EMOTE_STOP.invoker().onEmoteStop(UUID.randomUUID(), player.getUUID());
        // The empty map makes isActive false, so bendLimbs activates no bend on the next frame.
        player.playerAnimator_getAnimation().setBends(Map.of());
        frame("after the stop, wide model", wideModel, player);
    }

    private static void frame(String title, PlayerModelLayerBendMixin<LivingEntity> model, RemotePlayer player)
            throws ReflectiveOperationException {
        // setupAnim runs first so layer sources and bend mutators exist before the limbs are bent
        // and the layers are printed.
        setupAnim(model, player);
        bendLimbs(model, player);
        System.out.printf("%n== %s: emoting %b, EMF %s%n",
                title, EmoteStateManager.isEmoteActive(player.getUUID()), EMFAnimationApi.animate(player));
        for (ModelPart layer : List.of(model.jacket, model.rightSleeve, model.leftSleeve, model.rightPants, model.leftPants)) {
            PlayerAnimatorBendCompat.LayerSource source = PlayerAnimatorBendCompat.getLayerSource(layer);
            // A layer without a source prints "none" and "-".
            System.out.printf("  %-11s source %-8s arm offset %-6s bend mutator %b%n", NAMES.get(layer),
                    source == null ? "none" : NAMES.get(source.modelPart()), source == null ? "-" : source.armOffset(),
                    layer.cubes.get(0).hasMutator("bend"));
        }
        // Jacket voxel at pixel (-1, 1) gives corners starting at (-0.0625, 0.0625, -0.140625);
        // the sleeve voxel sits at (-2, 8).
        renderLayer(model.jacket, player, voxelFace(-1.0F, 1.0F));
        renderLayer(model.rightSleeve, player, voxelFace(-2.0F, 8.0F));
    }

    // 3D Skin Layers: the layer transformer poses the layer, then the provider's transformer bends
    // one face of its 3D mesh and its vanilla cube (the fast-render path).
    private static void renderLayer(ModelPart layer, RemotePlayer player, Vector4f[] face) {
        // A new identity pose, so the printed angle is only the rotation the layer transformer
        // added; no rotation prints 0.0.
        PoseStack poseStack = new PoseStack();
        LayerFeatureTransformerAPI.getTransformer().transform(player, poseStack, layer);
        MeshTransformer transformer = SkinLayersAPI.getMeshTransformerProvider().prepareTransformer(layer);
        // Points toward -z, the side the voxel face is on.
        Vector3f normal = new Vector3f(0.0F, 0.0F, -1.0F);
        // Captured first because transform overwrites the face and the normal in place.
        String before = format(face) + " normal " + format(normal);
        transformer.transform(normal, face);
        // The cube path can switch the cube's active mutator, which is read right after.
        transformer.transform(layer.cubes.get(0));
        Tuple<String, ICuboid> mutator = layer.cubes.get(0).getActiveMutator();
        System.out.printf("  3D %s: pose rotated %.1f deg%n    face %s%n      -> %s normal %s%n    cube mutator %s%n",
                NAMES.get(layer), Math.toDegrees(poseStack.last().pose().getNormalizedRotation(new Quaternionf()).angle()),
                before, format(face), format(normal),
                mutator == null ? "none" : mutator.getA() + ", corners 0 and 7 " + corners(mutator.getB()));
    }

    /**
     * Renders the cuboid through an identity pose and collects each emitted vertex in order; fewer
     * than eight vertices would make get(7) throw.
     */
    private static String corners(ICuboid cuboid) {
        List<Vector4f> corners = new ArrayList<>();
        cuboid.render(new PoseStack().last(), (x, y, z) -> {
            corners.add(new Vector4f(x, y, z, 1.0F));
            return null;
        }, 0, 0, 0);
        return format(corners.get(0), corners.get(7));
    }

    /**
     * Each vertex drops its w; the trim removes the trailing space.
     */
    private static String format(Vector4f... vertices) {
        StringBuilder text = new StringBuilder();
        for (Vector4f v : vertices) {
            text.append(format(new Vector3f(v.x, v.y, v.z))).append(' ');
        }
        return text.toString().trim();
    }

    private static String format(Vector3f v) {
        // Three decimals, for example (-0.063, 0.063, -0.141) for the jacket voxel's first corner.
        return String.format("(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }

    /** The front face of one 3D voxel at pixel (x, y) of a layer, in mesh units. */
    public static Vector4f[] voxelFace(float x, float y) {
        // -2.25 is the front z of a layer cube in part(): -2 minus the 0.25 grow, divided by 16
        // for mesh units, giving -0.140625.
        float z = -2.25F / 16.0F;
        // Corners in order (x, y), (x+1, y), (x+1, y+1), (x, y+1).
        return new Vector4f[] {new Vector4f(x / 16.0F, y / 16.0F, z, 1.0F),
            new Vector4f((x + 1.0F) / 16.0F, y / 16.0F, z, 1.0F),
            new Vector4f((x + 1.0F) / 16.0F, (y + 1.0F) / 16.0F, z, 1.0F),
            new Vector4f(x / 16.0F, (y + 1.0F) / 16.0F, z, 1.0F)};
    }

    /** A player model with Minecraft's sizes; each layer grows 0.25 past its limb. */
    public static PlayerModelLayerBendMixin<LivingEntity> playerModel(boolean slim)
            throws ReflectiveOperationException {
        // A right-arm minX of 1 - arm gives -3 for wide arms (spanning -3 to 1) and -2 for slim
        // arms (spanning -2 to 1); the left arm starts at -1.
        float arm = slim ? 3.0F : 4.0F;
        // The arguments of part() are minX, minY, width, grow and pivot x: body at 0, arms at -5
        // and 5, legs at -1.9 and 1.9. The model's limb fields are not assigned below, so they
        // come from these children.
        ModelPart root = new ModelPart(List.of(), Map.of("body", part("body", -4.0F, 0.0F, 8.0F, 0.0F, 0.0F),
                "right_arm", part("rightArm", 1.0F - arm, -2.0F, arm, 0.0F, -5.0F),
                "left_arm", part("leftArm", -1.0F, -2.0F, arm, 0.0F, 5.0F),
                "right_leg", part("rightLeg", -2.0F, 0.0F, 4.0F, 0.0F, -1.9F),
                "left_leg", part("leftLeg", -2.0F, 0.0F, 4.0F, 0.0F, 1.9F)));
        PlayerModelLayerBendMixin<LivingEntity> model = new PlayerModelLayerBendMixin<LivingEntity>(root, null) {};
        // Each layer repeats its limb's box and pivot, grown by 0.25 on every side.
        model.jacket = part("jacket", -4.0F, 0.0F, 8.0F, 0.25F, 0.0F);
        model.rightSleeve = part("rightSleeve", 1.0F - arm, -2.0F, arm, 0.25F, -5.0F);
        model.leftSleeve = part("leftSleeve", -1.0F, -2.0F, arm, 0.25F, 5.0F);
        model.rightPants = part("rightPants", -2.0F, 0.0F, 4.0F, 0.25F, -1.9F);
        model.leftPants = part("leftPants", -2.0F, 0.0F, 4.0F, 0.25F, 1.9F);
        // The private slim flag decides the arm offset later recorded in layer sources: 0.998 when
        // wide and 0.499 when slim, as the mixin test expects.
        Field slimField = PlayerModelLayerBendMixin.class.getDeclaredField("slim");
        slimField.setAccessible(true);
        slimField.setBoolean(model, slim);
        // Player Animator marks what follows the chest as upper parts.
        for (ModelPart part : List.of(model.rightArm, model.leftArm, model.rightSleeve, model.leftSleeve)) {
            // Body, legs, jacket and pants stay lower parts; the skin-layers test expects only
            // upper parts to be rotated by the body's bend.
            part.setUpperPart(true);
        }
        return model;
    }

    /**
     * For the jacket, the cube starts at (-4.25, -0.25, -2.25) and measures 8.5 by 12.5 by 4.5.
     */
    private static ModelPart part(String name, float minX, float minY, float width, float grow, float x) {
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(
                minX - grow, minY - grow, -2.0F - grow, width + 2 * grow, 12.0F + 2 * grow, 4.0F + 2 * grow)), Map.of());
        // Only pivot x is set; y and z keep their defaults.
        part.x = x;
        NAMES.put(part, name);
        return part;
    }

    /** Calls the mixin's handler at the start of setupAnim, as Mixin does in play. */
    public static void setupAnim(PlayerModelLayerBendMixin<LivingEntity> model, LivingEntity entity)
            throws ReflectiveOperationException {
        // The handler is looked up by its exact parameter list, so a signature change in the mixin
        // fails here with NoSuchMethodException.
        Method handler = PlayerModelLayerBendMixin.class.getDeclaredMethod("emotecraftCompat$prepareOuterLayers",
                LivingEntity.class, float.class, float.class, float.class, float.class, float.class, CallbackInfo.class);
        handler.setAccessible(true);
        // The CallbackInfo is named setupAnim and is not cancellable.
        handler.invoke(model, entity, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, new CallbackInfo("setupAnim", false));
    }

    /** Player Animator: while the animation plays, body and arms carry its active bends. */
    public static void bendLimbs(PlayerModelLayerBendMixin<LivingEntity> model, RemotePlayer player) {
        AnimationApplier animation = player.playerAnimator_getAnimation();
        Map.of("body", model.body, "right_arm", model.rightArm, "left_arm", model.leftArm).forEach((name, limb) -> {
            ModelPart.Cube cube = limb.cubes.get(0);
            // Body bends DOWN and arms bend UP, the same directions ensureBendMutator gives the
            // jacket and the other layers.
            Direction direction = limb == model.body ? Direction.DOWN : Direction.UP;
            cube.registerMutator("bend", data -> new BendableCuboid.Builder().setDirection(direction).build(data));
            // With no active animation, null is passed, the result is null, and no bend is
            // applied.
            BendableCuboid bend = (BendableCuboid) cube.getAndActivateMutator(animation.isActive() ? "bend" : null);
            if (bend != null) {
                Pair<Float, Float> angles = animation.getBend(name);
                // bend::iteratePositions is handed to applyBend to walk the cuboid's positions.
                bend.applyBend(angles.getLeft(), angles.getRight(), bend::iteratePositions);
            }
        });
    }
}

package dev.valnoro.emotecraftcompat.compat;

import io.github.kosmx.bendylib.ModelPartAccessor;
import io.github.kosmx.bendylib.impl.BendableCuboid;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/**
 * Which vanilla part each outer layer follows while its player emotes, keyed by the layer part.
 */
public final class PlayerAnimatorBendCompat {
    private static final String BEND_MUTATOR = "bend";
    private static final Map<ModelPart, LayerSource> LAYER_SOURCES = new WeakHashMap<>();

    private PlayerAnimatorBendCompat() {}

    public record LayerSource(ModelPart modelPart, float armOffset) {}

    public static void setLayerSource(ModelPart layer, ModelPart source, float armOffset) {
        LAYER_SOURCES.put(layer, new LayerSource(source, armOffset));
    }

    public static void removeLayerSource(ModelPart layer) {
        LAYER_SOURCES.remove(layer);
    }

    public static LayerSource getLayerSource(ModelPart layer) {
        return LAYER_SOURCES.get(layer);
    }

    /**
     * Gives cuboid 0 of the layer Player Animator's bend mutator, bending like the layer's source:
     * the jacket like the body, the sleeves and pants like the limbs. A present one is kept.
     */
    public static void ensureBendMutator(String name, ModelPart layer) {
        Direction direction = "jacket".equals(name) ? Direction.DOWN : Direction.UP;
        ModelPartAccessor.optionalGetCuboid(layer, 0)
                .ifPresent(cuboid -> cuboid.registerMutator(
                        BEND_MUTATOR,
                        data -> new BendableCuboid.Builder().setDirection(direction).build(data)));
    }
}

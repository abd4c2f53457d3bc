// Stand-in for bendy-lib's ModelPartAccessor; bendy-lib's own class is used in play.
package io.github.kosmx.bendylib;

import java.util.Optional;

import net.minecraft.client.model.geom.ModelPart;

public final class ModelPartAccessor {
    public static Optional<MutableCuboid> optionalGetCuboid(ModelPart modelPart, int index) {
        return index < modelPart.cubes.size()
                ? Optional.of(modelPart.cubes.get(index))
                : Optional.empty();
    }
}

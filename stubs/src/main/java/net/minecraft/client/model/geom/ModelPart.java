// Stand-in for Minecraft's ModelPart, with what Player Animator's and bendy-lib's mixins add to it
// in play; the game's own class is used there.
package net.minecraft.client.model.geom;

import dev.kosmx.playerAnim.impl.IUpperPartHelper;

import io.github.kosmx.bendylib.ICuboidBuilder;
import io.github.kosmx.bendylib.MutableCuboid;
import io.github.kosmx.bendylib.impl.ICuboid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Tuple;

public class ModelPart implements IUpperPartHelper {
    public float x;
    public final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private boolean upperPart;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /**
     * A missing name gives null here, unlike Minecraft's, which throws NoSuchElementException.
     */
    public ModelPart getChild(String name) {
        return children.get(name);
    }

    @Override
    public boolean isUpperPart() {
        return upperPart;
    }

    @Override
    public void setUpperPart(boolean upperPart) {
        this.upperPart = upperPart;
    }

    public static class Cube implements MutableCuboid {
        private final ICuboidBuilder.Data box;
        private final Map<String, ICuboid> mutators = new HashMap<>();
        private String activeMutator;

        /**
         * This stub keeps only the box bounds, unlike Minecraft's Cube, which also builds its
         * textured faces from UV and texture size.
         */
        public Cube(float minX, float minY, float minZ, float sizeX, float sizeY, float sizeZ) {
            box = new ICuboidBuilder.Data(minX, minY, minZ, sizeX, sizeY, sizeZ);
        }

        @Override
        public boolean hasMutator(String name) {
            return mutators.containsKey(name);
        }

        @Override
        public boolean registerMutator(String name, ICuboidBuilder<ICuboid> builder) {
            if (hasMutator(name)) {
                return false;
            }
            mutators.put(name, builder.build(box));
            return true;
        }

        @Override
        public ICuboid getAndActivateMutator(String name) {
            activeMutator = hasMutator(name) ? name : null;
            return mutators.get(activeMutator);
        }

        @Override
        public Tuple<String, ICuboid> getActiveMutator() {
            return activeMutator == null
                    ? null
                    : new Tuple<>(activeMutator, mutators.get(activeMutator));
        }
    }
}

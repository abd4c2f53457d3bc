// Stand-in for bendy-lib's MutableCuboid, which bendy-lib's mixin adds to every cube in play.
package io.github.kosmx.bendylib;

import io.github.kosmx.bendylib.impl.ICuboid;

import net.minecraft.util.Tuple;

public interface MutableCuboid {
    boolean hasMutator(String name);

    boolean registerMutator(String name, ICuboidBuilder<ICuboid> builder);

    ICuboid getAndActivateMutator(String name);

    Tuple<String, ICuboid> getActiveMutator();
}

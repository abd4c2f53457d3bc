// Stand-in for bendy-lib's ICuboidBuilder; bendy-lib's own interface is used in play.
package io.github.kosmx.bendylib;

import io.github.kosmx.bendylib.impl.ICuboid;

public interface ICuboidBuilder<C extends ICuboid> {
    C build(Data data);

    record Data(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {}
}

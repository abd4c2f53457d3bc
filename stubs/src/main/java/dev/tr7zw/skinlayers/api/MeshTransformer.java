// Stand-in for 3D Skin Layers' MeshTransformer; the mod's own interface is used in play.
package dev.tr7zw.skinlayers.api;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;
import org.joml.Vector4f;

public interface MeshTransformer {
    MeshTransformer EMPTY_TRANSFORMER = new MeshTransformer() {
        @Override
        public void transform(Vector3f normal, Vector4f[] vertices) {}

        @Override
        public void transform(ModelPart.Cube cube) {}
    };

    void transform(Vector3f normal, Vector4f[] vertices);

    void transform(ModelPart.Cube cube);
}

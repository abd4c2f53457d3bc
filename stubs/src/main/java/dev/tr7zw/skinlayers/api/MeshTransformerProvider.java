// Stand-in for 3D Skin Layers' MeshTransformerProvider; the mod's own interface is used in play.
package dev.tr7zw.skinlayers.api;

import net.minecraft.client.model.geom.ModelPart;

public interface MeshTransformerProvider {
    MeshTransformerProvider EMPTY_PROVIDER = vanillaModel -> MeshTransformer.EMPTY_TRANSFORMER;

    MeshTransformer prepareTransformer(ModelPart vanillaModel);
}

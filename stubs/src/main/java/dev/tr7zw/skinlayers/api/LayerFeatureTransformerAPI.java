// Stand-in for 3D Skin Layers' LayerFeatureTransformerAPI; the mod's own class is used in play.
package dev.tr7zw.skinlayers.api;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

public final class LayerFeatureTransformerAPI {
    private static LayerTransformer transformer = (player, poseStack, modelPart) -> {};

    public static LayerTransformer getTransformer() {
        return transformer;
    }

    public static void setLayerTransformer(LayerTransformer layerTransformer) {
        transformer = layerTransformer;
    }

    public interface LayerTransformer {
        void transform(AbstractClientPlayer player, PoseStack poseStack, ModelPart modelPart);
    }
}

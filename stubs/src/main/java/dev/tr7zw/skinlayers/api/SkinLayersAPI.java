// Stand-in for 3D Skin Layers' API entry; the mod's own class is used in play.
package dev.tr7zw.skinlayers.api;

public final class SkinLayersAPI {
    private static MeshTransformerProvider meshTransformerProvider = MeshTransformerProvider.EMPTY_PROVIDER;

    public static MeshTransformerProvider getMeshTransformerProvider() {
        return meshTransformerProvider;
    }

    public static void setupMeshTransformerProvider(MeshTransformerProvider provider) {
        meshTransformerProvider = provider;
    }
}

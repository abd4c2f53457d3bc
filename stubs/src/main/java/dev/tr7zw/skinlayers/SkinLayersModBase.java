// Stand-in for 3D Skin Layers' mod base, holding its default settings; the mod's own is used in play.
package dev.tr7zw.skinlayers;

public class SkinLayersModBase {
    public static final Config config = new Config();

    public static class Config {
        public float baseVoxelSize = 1.15F;
        public float bodyVoxelWidthSize = 1.05F;
    }
}

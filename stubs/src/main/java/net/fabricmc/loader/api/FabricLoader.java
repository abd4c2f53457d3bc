// Stand-in for Fabric Loader; in play the loader knows the installed mods, here the host declares them.
package net.fabricmc.loader.api;

import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> installedMods = new HashSet<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return installedMods.contains(id);
    }

    public void declareInstalled(String id) {
        installedMods.add(id);
    }
}

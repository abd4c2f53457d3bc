// Stand-in for Fabric's ClientModInitializer; Fabric Loader's own interface is used in play.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}

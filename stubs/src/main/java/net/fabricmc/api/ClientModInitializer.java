// Stand-in for Fabric Loader (not the real one): the client entrypoint type, only what the mod uses.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}

// Stand-in for Fabric Loader (not the real one): only what the mod calls. The stand-in launcher
// (standin.loader.Launcher) sets the game folder; until it does, it is the working directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import standin.loader.Launcher;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return Launcher::gameDir;
	}

	Path getGameDir();
}

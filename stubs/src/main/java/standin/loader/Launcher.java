// Stand-in for Fabric Loader, not the real one: the loader's part. It reads fabric.mod.json,
// applies the mod's mixins with sponge-mixin, calls each client entrypoint, then starts the
// stand-in game (net.minecraft.client.main.Main) on the same class loader.
package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
	private static volatile Path gameDir = Path.of("").toAbsolutePath();
	private static GameClassLoader gameLoader;

	private Launcher() {
	}

	public static Path gameDir() {
		return gameDir;
	}

	/** Takes --gameDir <folder> (default: the working directory), then a command a line until quit. */
	public static void main(String[] args) throws Exception {
		Path dir = Path.of("");
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--gameDir")) {
				dir = Path.of(args[++i]);
			}
		}
		Consumer<String> game = start(dir);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
			game.accept(line);
		}
	}

	/** Mixin is set up once a process; each start calls the entrypoints and gives a new game. */
	@SuppressWarnings("unchecked")
	public static synchronized Consumer<String> start(Path dir) throws Exception {
		gameDir = dir.toAbsolutePath().normalize();
		Files.createDirectories(gameDir);
		JsonObject mod = readModJson();
		if (gameLoader == null) {
			MixinBootstrap.init();
			for (JsonElement config : mod.getAsJsonArray("mixins")) {
				Mixins.addConfiguration(config.getAsString());
			}
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
			gameLoader = new GameClassLoader(Launcher.class.getClassLoader(), MixinService.transformer());
		}
		for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
			((ClientModInitializer) gameLoader.loadClass(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
		}
		return (Consumer<String>) gameLoader.loadClass("net.minecraft.client.main.Main").getConstructor(Path.class).newInstance(gameDir);
	}

	static ClassLoader gameLoader() {
		return gameLoader;
	}

	/** A class's bytes from the classpath, by its binary or internal name; null when absent. */
	static byte[] classBytes(String name) throws IOException {
		try (InputStream input = Launcher.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
			return input == null ? null : input.readAllBytes();
		}
	}

	private static JsonObject readModJson() throws IOException {
		try (InputStream input = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
			if (input == null) {
				throw new IOException("fabric.mod.json is not on the classpath");
			}
			return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}
}

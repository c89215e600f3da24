/*
 * Checks that starting the launcher converts Bedrock packs in both the bedrockpacks and
 * resourcepacks folders. One small pack holds a block and an item texture, an aliased terrain
 * texture, a sound and a lang file. It is zipped into each folder before Launcher.start runs, and
 * each expected btl- archive must then hold the mapped Java paths.
 */
package dev.obvero.btl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.loader.Launcher;

class StartupConversionTest {
	/**
	 * Map.of keeps no entry order, so Packs.zip writes these entries in an unspecified order.
	 */
	static Map<String, Object> smallPack(String name) throws Exception {
		return Map.of(
				"manifest.json", "{\"header\":{\"name\":\"" + name + "\",\"description\":\"Test pack\"}}",
				"textures/blocks/stone.png", Packs.png(16, 16, 0xFF808080),
				"textures/items/apple.tga", ConverterRulesTest.tga(2, 2, false, new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}),
				"textures/terrain_texture.json", "{\"texture_data\":{\"planks_big_oak\":{\"textures\":\"textures/blocks/stone\"}}}",
				"sounds/random/pop.ogg", "OggS",
				"sounds/sound_definitions.json", "{\"sound_definitions\":{\"random.pop\":{\"sounds\":[\"sounds/random/pop\"]}}}",
				"texts/en_US.lang", "item.apple.name=Red Apple\n");
	}

	@Test
	void convertsBothFoldersAtStartup(@TempDir Path gameDir) throws Exception {
		Packs.zip(gameDir.resolve("bedrockpacks/My Pack.mcpack"), smallPack("My Pack"));
		Packs.zip(gameDir.resolve("resourcepacks/other.zip"), smallPack("Other"));

		Launcher.start(gameDir);

		// The expected names follow the source files: "My Pack.mcpack" becomes btl-my_pack.zip and
		// other.zip becomes btl-other.zip.
		for (String name : new String[]{"btl-my_pack.zip", "btl-other.zip"}) {
			Map<String, byte[]> out = Packs.read(gameDir.resolve("resourcepacks").resolve(name));
			assertTrue(out.keySet().containsAll(java.util.List.of(
					"assets/minecraft/textures/block/stone.png",
					"assets/minecraft/textures/item/apple.png",
					"assets/minecraft/models/item/apple.json",
					"assets/minecraft/items/apple.json",
					"assets/minecraft/textures/block/dark_oak_planks.png",
					"assets/minecraft/sounds/random/pop.ogg",
					"assets/minecraft/sounds.json",
					"assets/minecraft/lang/en_us.json")), name + " holds " + out.keySet());
			assertEquals(0xFFFF0000, Packs.image(out.get("assets/minecraft/textures/item/apple.png")).getRGB(0, 0));
		}
		// The manifest's name and description must appear in pack.mcmeta joined by an escaped
		// newline, which shows as a backslash and n in the JSON text.
		assertTrue(Packs.text(Packs.read(gameDir.resolve("resourcepacks/btl-my_pack.zip")), "pack.mcmeta").contains("My Pack\\nTest pack"));
	}
}

/*
 * Starts the game with the mod's mixins in a temporary game directory and drives it through Game
 * commands. Each test asserts on the text that the game prints. The tests cover the folder
 * watchers, importing dropped files, the two reload buttons, held items drawn from Bedrock models,
 * and the sky chosen by variant and time. Background work is waited for with sleeps, polling or
 * Game.awaitRescan. modelPack is a shared builder for packs with item models and optional sky
 * variants.
 */
package dev.obvero.btl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job from its start: the stand-in launcher, with the mod's mixins applied. */
class LauncherJobsTest {
	@TempDir
	Path gameDir;

	private Path resourcePacks() {
		return gameDir.resolve("resourcepacks");
	}

	@Test
	void watchersConvertArchivesCopiedIn() throws Exception {
		// The archives are written only after startup plus one second, so a conversion can only
		// come from a watcher.
		new Game(gameDir);
		Thread.sleep(1000);
		// An archive in bedrockpacks and a plain zip in resourcepacks are each expected to become
		// btl-<name>.zip in resourcepacks.
		Packs.zip(gameDir.resolve("bedrockpacks/late.mcpack"), StartupConversionTest.smallPack("Late"));
		Packs.zip(resourcePacks().resolve("later.zip"), StartupConversionTest.smallPack("Later"));

		for (String name : List.of("btl-late.zip", "btl-later.zip")) {
			boolean converted = false;
			// The test polls for up to 100 × 100 ms. A read that throws counts as not yet
			// converted, since the zip may still be half-written.
			for (int i = 0; i < 100 && !converted; i++) {
				Thread.sleep(100);
				try {
					converted = Packs.read(resourcePacks().resolve(name)).containsKey("assets/minecraft/lang/en_us.json");
				} catch (Exception stillBeingWritten) {
					converted = false;
				}
			}
			assertTrue(converted, name);
		}
	}

	@Test
	void droppedBedrockArchivesAreConvertedAndJavaPacksHandedOn() throws Exception {
		Map<String, Object> pack = new LinkedHashMap<>(StartupConversionTest.smallPack("Dropped"));
		// A 256×256 TGA adds to the conversion, and the render right after the drop is expected to
		// show the import text and progress bar.
		pack.put("textures/blocks/big.tga", ConverterRulesTest.tga(256, 256, false, new int[256 * 256]));
		Path dropped = Packs.zip(gameDir.resolve("downloads/Dropped.mcpack"), pack);
		Path javaPack = Files.createDirectories(gameDir.resolve("downloads/JavaPack"));
		Files.writeString(javaPack.resolve("pack.mcmeta"), "{}");
		Game game = new Game(gameDir);
		game.run("packs");

		String during = game.run("drop " + dropped + " " + javaPack, "render");
		assertTrue(during.contains("text \"Importing Bedrock Pack\""), during);
		assertTrue(during.contains("fill 230,318 to 410,322 colour #AA202020"), during);
		String after = game.awaitRescan();
		// Only the Java pack folder is passed on to the game's copy step. The Bedrock archive
		// instead shows up as btl-dropped.zip.
		assertTrue(after.contains("got dropped files, to copy into " + resourcePacks() + ": [" + javaPack + "]"), after);
		assertTrue(after.contains("available packs: [file/btl-dropped.zip]"), after);
		assertTrue(game.run("render").contains("text \"Converted Bedrock Pack\""));

		// Dropping only a Java pack still reaches the game's own handler.
		String javaOnly = game.run("drop " + javaPack);
		assertTrue(javaOnly.contains("got dropped files"), javaOnly);
	}

	@Test
	void reloadButtonsReconvertTheirSources() throws Exception {
		Packs.zip(resourcePacks().resolve("src.mcpack"), StartupConversionTest.smallPack("Source"));
		// This btl- archive has no source beside it, and the full reload is expected to delete it.
		Packs.zip(resourcePacks().resolve("btl-stale.zip"), Map.of("pack.mcmeta", "{}"));
		Packs.zip(gameDir.resolve("bedrockpacks/elsewhere.mcpack"), StartupConversionTest.smallPack("Elsewhere"));
		Game game = new Game(gameDir);
		String opened = game.run("packs");
		assertTrue(opened.contains("button \"Reload Bedrock Packs\" at 80,332") && opened.contains("button \"Reload Selected BTL\" at 410,332"), opened);

		assertTrue(game.run("click Reload Selected BTL", "render").contains("text \"No Bedrock pack selected\""));

		game.run("select file/btl-elsewhere.zip", "click Reload Selected BTL");
		game.awaitRescan();
		// Selecting the conversion of a source kept in bedrockpacks gives this message.
		assertTrue(game.run("render").contains("text \"Selected pack is not a Bedrock source\""));

		// After its converted zip is deleted, the selected reload rebuilds btl-src.zip from
		// src.mcpack in resourcepacks.
		Files.delete(resourcePacks().resolve("btl-src.zip"));
		game.run("select file/btl-src.zip", "click Reload Selected BTL");
		game.awaitRescan();
		assertTrue(Files.exists(resourcePacks().resolve("btl-src.zip")));
		assertTrue(game.run("render").contains("text \"Converted Bedrock Pack\""));

		game.run("click Reload Bedrock Packs");
		String rescanned = game.awaitRescan();
		// After the full reload, btl-src.zip is the only pack listed.
		assertTrue(rescanned.contains("available packs: [file/btl-src.zip]"), rescanned);
		assertFalse(Files.exists(resourcePacks().resolve("btl-stale.zip")));
	}

	static Map<String, Object> modelPack(String... skyVariants) throws Exception {
		Map<String, Object> pack = new LinkedHashMap<>();
		pack.put("textures/items/blade.png", Packs.png(16, 16, 0xFF00FFFF));
		pack.put("textures/entity/endercrystal/endercrystal.png", Packs.png(64, 32, 0xFFFF00FF));
		pack.put("models/entity/blade.geo.json", "{\"minecraft:geometry\":[{\"description\":{\"identifier\":\"geometry.blade\"},"
				+ "\"bones\":[{\"name\":\"root\",\"cubes\":[{\"origin\":[-1,0,-1],\"size\":[2,12,2],\"uv\":[0,0]}]}]}]}");
		// The attachable sets the diamond_sword model, and the ruby item reuses the same geometry
		// with the end crystal texture.
		pack.put("attachables/blade.json", "{\"minecraft:attachable\":{\"description\":{\"identifier\":\"minecraft:diamond_sword\","
				+ "\"geometry\":{\"default\":\"geometry.blade\"},\"textures\":{\"default\":\"textures/items/blade\"}}}}");
		pack.put("items/ruby.json", "{\"minecraft:item\":{\"description\":{\"identifier\":\"minecraft:ruby\","
				+ "\"geometry\":{\"default\":\"geometry.blade\"},\"textures\":{\"default\":\"textures/entity/endercrystal/endercrystal\"}}}}");
		for (String variant : skyVariants) {
			for (int i = 0; i < 6; i++) {
				// The default variant goes at the pack root, and every other variant goes under
				// subpacks/<variant>.
				String folder = variant.equals("default") ? "" : "subpacks/" + variant + "/";
				pack.put(folder + "textures/environment/overworld_cubemap/cubemap_" + i + ".png", Packs.png(4, 4, 0xFF000000));
			}
		}
		return pack;
	}

	@Test
	void heldItemsAreDrawnFromBedrockModels() throws Exception {
		Packs.zip(gameDir.resolve("bedrockpacks/models.mcpack"), modelPack());
		Game game = new Game(gameDir);
		game.run("enable btl-models.zip");

		String sword = game.run("hold minecraft:diamond_sword");
		assertTrue(sword.contains("queued model part part[0 cuboids, root=part[1 cuboids]]"), sword);
		// The sword's texture, item/blade, is drawn as a sprite on the block atlas.
		assertTrue(sword.contains("layer entity_cutout on the block atlas, sprite minecraft:item/blade on"), sword);
		String ruby = game.run("hold minecraft:ruby gui");
		// The ruby's entity texture path is renamed to the end_crystal one and drawn with light
		// 15728880. Holding it in the gui context is expected to scale it by 0.90.
		assertTrue(ruby.contains("layer entity_cutout minecraft:textures/entity/end_crystal/end_crystal.png, light 15728880"), ruby);
		assertTrue(ruby.contains("scale 0.90"), ruby);
		assertEquals("[game] the game draws minecraft:stick itself (first_person_right_hand)", game.run("hold minecraft:stick").strip());

		// After ten ticks, the end crystal is drawn from a two-cuboid part with a 30-degree turn
		// about y.
		String crystal = game.run("tick 10", "hold minecraft:end_crystal");
		assertTrue(crystal.contains("queued model part part[2 cuboids]"), crystal);
		assertTrue(crystal.contains("scale 0.75, rotate x -0.0 y 30.0 z"), crystal);
	}

	@Test
	void skyIsDrawnFromCubeMapsByVariantAndTime() throws Exception {
		Packs.zip(gameDir.resolve("bedrockpacks/skies.mcpack"), modelPack("default", "day", "evening", "night"));
		Packs.zip(gameDir.resolve("bedrockpacks/plain_sky.mcpack"), modelPack("default"));
		Game game = new Game(gameDir);

		String skies = game.run("enable btl-skies.zip", "sky 1000 -30 90", "sky 12500", "sky 13500", "sky 15000", "sky 23500");
		List<String> drawn = Pattern.compile("sky/(\\w+)/cubemap drawn at pitch (\\S+), yaw (\\S+)").matcher(skies).results()
				.map(match -> match.group(1) + " " + match.group(2) + " " + match.group(3)).toList();
		// At time 1000 the given pitch -30 and yaw 90 pass through to the day sky. Times 12500 and
		// 13500 draw evening, 15000 draws night, and 23500 draws day again.
		assertEquals(List.of("day -30.0 90.0", "evening 0.0 0.0", "evening 0.0 0.0", "night 0.0 0.0", "day 0.0 0.0"), drawn);

		// A pack with only the default variant draws its default sky at any time.
		Matcher plain = Pattern.compile("sky/(\\w+)/cubemap drawn").matcher(game.run("enable btl-plain_sky.zip", "sky 15000"));
		assertTrue(plain.find());
		assertEquals("default", plain.group(1));
		// With no pack enabled, the game draws its own sky.
		assertTrue(game.run("enable", "sky 15000").contains("the game draws its own sky"));
	}
}

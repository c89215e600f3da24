/*
 * Checks how Packs.convert turns a Bedrock pack into a Java resource pack. Each test builds the
 * pack in memory as a map from archive path to bytes or text and converts it in the per-test
 * temporary directory. It then checks the output map by Java path, by decoded pixel or by a parsed
 * JSON field. The static helpers tga, tgaHeader and bgra write TGA files by hand, and
 * LauncherJobsTest also uses tga. The json helper fails with the full key list when an entry is
 * missing, so a renamed output shows what was written instead.
 */
package dev.obvero.btl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterRulesTest {
	/**
	 * JUnit makes a new directory for each test method; convert passes it to Packs.convert, and
	 * refusesWhatIsNoBedrockArchive writes its input files here.
	 */
	@TempDir
	Path dir;

	/** A raw 32-bit TGA of these pixels, given top row first; stored bottom-up unless topLeft. */
	static byte[] tga(int width, int height, boolean topLeft, int[] argb) {
		// Image type 2 is uncompressed true colour in the TGA format; 4 bytes per pixel follow the
		// 18-byte header with no ID field or colour map.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(tgaHeader(2, width, height, topLeft));
		for (int row = 0; row < height; row++) {
			// TGA stores rows bottom-up unless the descriptor says otherwise, so the source row is
			// flipped. For height 2 the first row written is y=1 and the second is y=0.
			int y = topLeft ? row : height - 1 - row;
			for (int x = 0; x < width; x++) {
				// The argb array is row-major with the top row first, so pixel (x, y) sits at
				// y*width+x.
				out.writeBytes(bgra(argb[y * width + x]));
			}
		}
		return out.toByteArray();
	}

	static byte[] tgaHeader(int type, int width, int height, boolean topLeft) {
		// This builds the 18-byte TGA header. The type byte sits at offset 2, and width and height
		// are little-endian at offsets 12 to 15; 256 is written as 0 then 1. Pixel depth is 32
		// bits, and the descriptor's low nibble 8 counts alpha bits. Adding bit 0x20 (0x08 becomes
		// 0x28) marks a top-left origin.
		return new byte[]{0, 0, (byte) type, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), 32, (byte) (topLeft ? 0x28 : 0x08)};
	}

	static byte[] bgra(int argb) {
		// TGA keeps a pixel's channels as blue, green, red, alpha. For example, 0x800000FF is
		// written as FF 00 00 80.
		return new byte[]{(byte) argb, (byte) (argb >> 8), (byte) (argb >> 16), (byte) (argb >>> 24)};
	}

	private Map<String, byte[]> convert(Map<String, ?> entries) throws Exception {
		return Packs.convert(dir, entries);
	}

	private static JsonObject json(Map<String, byte[]> out, String name) {
		// A null text means the entry is absent, and the message then lists every key written.
		String text = Packs.text(out, name);
		assertNotNull(text, name + " missing from " + out.keySet());
		return JsonParser.parseString(text).getAsJsonObject();
	}

	@Test
	void mapsTexturePathsAndNames() throws Exception {
		byte[] png = Packs.png(16, 16, 0xFF112233);
		Map<String, Object> pack = new LinkedHashMap<>();
		// Bedrock names map to Java ones: planks_big_oak becomes dark_oak_planks and
		// log_spruce_top becomes spruce_log_top, while destroy_stage_7 keeps its name.
		pack.put("textures/blocks/planks_big_oak.png", png);
		pack.put("textures/blocks/log_spruce_top.png", png);
		pack.put("textures/blocks/destroy_stage_7.png", png);
		// Upper-case letters in the name and the extension still end up at item/golden_apple.png.
		pack.put("textures/items/Apple_Golden.PNG", png);
		pack.put("textures/items/diamond_sword.png", png);
		// The folder horse2 becomes entity/horse, and chest_boat_oak.png becomes
		// entity/chest_boat/oak.png.
		pack.put("textures/entity/horse2/horse_white.png", png);
		pack.put("textures/entity/boat/chest_boat_oak.png", png);
		pack.put("textures/ui/inventory.png", png);
		// Textures from the debug and unknown folders are expected to be dropped; the assertion
		// after the loop checks that no output path names them.
		pack.put("textures/debug/probe.png", png);
		pack.put("textures/unknown/thing.png", png);
		// A leading pack folder and a .jpg extension still give block/dirt.png. The pixel read at
		// the end shows the image data came through with its colour intact.
		pack.put("MyPack/textures/blocks/dirt.jpg", png);
		Map<String, byte[]> out = convert(pack);

		for (String name : List.of("block/dark_oak_planks.png", "block/spruce_log_top.png", "block/destroy_stage_7.png",
				"item/golden_apple.png", "entity/horse/horse_white.png", "entity/chest_boat/oak.png",
				"gui/container/inventory.png", "block/dirt.png")) {
			assertTrue(out.containsKey("assets/minecraft/textures/" + name), name + " missing from " + out.keySet());
		}
		assertTrue(out.keySet().stream().noneMatch(name -> name.contains("probe") || name.contains("thing")), out.keySet().toString());
		// golden_apple gets the item/generated parent and diamond_sword gets item/handheld, each
		// with its own texture as layer0. diamond_sword also gets an item definition under items/
		// that points at its model.
		assertEquals("minecraft:item/generated", json(out, "assets/minecraft/models/item/golden_apple.json").get("parent").getAsString());
		assertEquals("minecraft:item/golden_apple", json(out, "assets/minecraft/models/item/golden_apple.json").getAsJsonObject("textures").get("layer0").getAsString());
		assertEquals("minecraft:item/handheld", json(out, "assets/minecraft/models/item/diamond_sword.json").get("parent").getAsString());
		assertEquals("minecraft:item/diamond_sword", json(out, "assets/minecraft/items/diamond_sword.json").getAsJsonObject("model").get("model").getAsString());
		assertEquals(0xFF112233, Packs.image(out.get("assets/minecraft/textures/block/dirt.png")).getRGB(3, 3));
	}

	@Test
	void decodesTgaRawAndRunLength() throws Exception {
		int red = 0xFFFF0000;
		int green = 0xFF00FF00;
		// Blue has alpha 0x80, so the comparisons also show that partial alpha survives decoding.
		int blue = 0x800000FF;
		ByteArrayOutputStream rle = new ByteArrayOutputStream();
		// Image type 10 is run-length encoded true colour.
		rle.writeBytes(tgaHeader(10, 2, 2, true));
		// A packet header with the high bit set is a run: the low 7 bits plus one repeat the next
		// pixel. Here 0x81 paints red twice and fills the top row.
		rle.write(0x81);
		rle.writeBytes(bgra(red));
		// A header without the high bit is a raw packet of (value + 1) pixels. So 0x01 is followed
		// by green and blue, which fill the second row.
		rle.write(0x01);
		rle.writeBytes(bgra(green));
		rle.writeBytes(bgra(blue));
		// Type 1 is colour-mapped; it is given only a header, and the last assertion expects no
		// PNG for it.
		byte[] colourMapped = tgaHeader(1, 1, 1, true);

		Map<String, byte[]> out = convert(Map.of(
				"textures/blocks/raw.tga", tga(2, 2, false, new int[]{red, green, blue, red}),
				"textures/blocks/rle.tga", rle.toByteArray(),
				"textures/blocks/mapped.tga", colourMapped));

		BufferedImage raw = Packs.image(out.get("assets/minecraft/textures/block/raw.png"));
		assertEquals(List.of(red, green, blue, red), List.of(raw.getRGB(0, 0), raw.getRGB(1, 0), raw.getRGB(0, 1), raw.getRGB(1, 1)));
		BufferedImage runs = Packs.image(out.get("assets/minecraft/textures/block/rle.png"));
		assertEquals(List.of(red, red, green, blue), List.of(runs.getRGB(0, 0), runs.getRGB(1, 0), runs.getRGB(0, 1), runs.getRGB(1, 1)));
		assertFalse(out.containsKey("assets/minecraft/textures/block/mapped.png"));
	}

	@Test
	void copiesAtlasTexturesUnderJavaNames() throws Exception {
		byte[] wood = Packs.png(16, 16, 0xFF654321);
		Map<String, byte[]> out = convert(Map.of(
				"textures/blocks/custom_wood.png", wood,
				"textures/items/gold_apple_x.png", Packs.png(16, 16, 0xFFFFD700),
				"textures/terrain_texture.json", "{\"texture_data\":{\"planks_big_oak\":{\"textures\":{\"path\":\"textures/blocks/custom_wood\"}}}}",
				"textures/item_texture.json", "{\"texture_data\":{\"apple_golden\":{\"textures\":[\"textures/items/gold_apple_x\"]},\"missing\":{\"textures\":\"textures/items/none\"}}}"));

		assertTrue(out.containsKey("assets/minecraft/textures/block/dark_oak_planks.png"));
		assertTrue(out.containsKey("assets/minecraft/textures/item/golden_apple.png"));
		assertEquals("minecraft:item/golden_apple", json(out, "assets/minecraft/models/item/golden_apple.json").getAsJsonObject("textures").get("layer0").getAsString());
		assertFalse(out.containsKey("assets/minecraft/textures/item/missing.png"));
	}

	@Test
	void writesAnimationStripsAndFlipbooks() throws Exception {
		Map<String, byte[]> out = convert(Map.of(
				"textures/blocks/strip.png", Packs.png(16, 64, 0xFF000000),
				"textures/blocks/uneven.png", Packs.png(16, 40, 0xFF000000),
				"textures/blocks/sea_lantern.png", Packs.png(16, 16, 0xFF000000),
				"textures/blocks/fire.png", Packs.png(16, 16, 0xFF000000),
				"textures/blocks/fire.png.mcmeta", "{\"animation\":{\"frametime\":9}}",
				"textures/flipbook_textures.json", "[{\"flipbook_texture\":\"textures/blocks/sea_lantern\",\"ticks_per_frame\":5,\"blend_frames\":true},"
						+ "{\"flipbook_texture\":\"textures/blocks/strip\",\"ticks_per_frame\":7},"
						+ "{\"flipbook_texture\":\"textures/blocks/fire\",\"frame_time\":3}]"));

		JsonObject strip = json(out, "assets/minecraft/textures/block/strip.png.mcmeta").getAsJsonObject("animation");
		assertEquals(2, strip.get("frametime").getAsInt());
		assertFalse(strip.has("width"));
		assertFalse(out.containsKey("assets/minecraft/textures/block/uneven.png.mcmeta"));
		JsonObject flipbook = json(out, "assets/minecraft/textures/block/sea_lantern.png.mcmeta").getAsJsonObject("animation");
		assertEquals(5, flipbook.get("frametime").getAsInt());
		assertTrue(flipbook.get("interpolate").getAsBoolean());
		assertEquals(9, json(out, "assets/minecraft/textures/block/fire.png.mcmeta").getAsJsonObject("animation").get("frametime").getAsInt());
	}

	@Test
	void slicesHudSheetsAndStitchesTheHotbar() throws Exception {
		Map<String, Object> pack = new LinkedHashMap<>();
		// The red square covers x 104 to 121 and y 0 to 17 on a 512-pixel sheet. The expected full
		// heart is 9 pixels wide and red at (4,4), so it comes from that 18-pixel square.
		pack.put("textures/gui/icons.png", Packs.png(512, 512, (x, y) -> x >= 104 && x < 122 && y < 18 ? 0xFFFF0000 : 0xFF000000));
		for (int i = 0; i < 9; i++) {
			// Each of the nine slots carries its index in the blue channel, so a pixel in the
			// stitched bar shows which slot it came from.
			pack.put("textures/ui/hotbar_" + i + ".png", Packs.png(20, 22, 0xFF000000 | i));
		}
		// The two 1-pixel caps plus nine 20-pixel slots give 1 + 180 + 1 = 182 across and 22 down.
		// Slot 0 covers x 1 to 20 and slot 8 covers x 161 to 180, so (180,0) reads blue 8.
		pack.put("textures/ui/hotbar_start_cap.png", Packs.png(1, 22, 0xFFFFFFFF));
		pack.put("textures/ui/hotbar_end_cap.png", Packs.png(1, 22, 0xFFFFFFFF));
		pack.put("textures/ui/bubble.png", Packs.png(9, 9, 0xFF0000FF));
		// The full experience bar is 182×50. Its mcmeta is expected to give frames of 182×5.
		pack.put("textures/ui/experiencebarfull.png", Packs.png(182, 50, 0xFF00FF00));
		Map<String, byte[]> out = convert(pack);

		String hud = "assets/minecraft/textures/gui/sprites/hud/";
		BufferedImage heart = Packs.image(out.get(hud + "heart/full.png"));
		assertEquals(9, heart.getWidth());
		assertEquals(0xFFFF0000, heart.getRGB(4, 4));
		BufferedImage hotbar = Packs.image(out.get(hud + "hotbar.png"));
		assertEquals(List.of(182, 22), List.of(hotbar.getWidth(), hotbar.getHeight()));
		assertEquals(0xFF000000, hotbar.getRGB(1, 0));
		assertEquals(0xFF000008, hotbar.getRGB(180, 0));
		assertTrue(out.containsKey(hud + "air.png"));
		JsonObject bar = json(out, hud + "experience_bar_progress.png.mcmeta").getAsJsonObject("animation");
		assertEquals(List.of(182, 5), List.of(bar.get("width").getAsInt(), bar.get("height").getAsInt()));

		// With any one slot missing, no hotbar image is written at all.
		pack.remove("textures/ui/hotbar_4.png");
		assertFalse(convert(pack).containsKey(hud + "hotbar.png"));
	}

	@Test
	void drawsTheGrassSideOverDirt() throws Exception {
		int dirt = 0xFF7A5230;
		int grass = 0xFF00C000;
		Map<String, byte[]> out = convert(Map.of(
				"textures/blocks/dirt.png", Packs.png(16, 16, dirt),
				"textures/blocks/grass_side.png", Packs.png(16, 16, (x, y) -> y < 4 ? grass : 0)));
		BufferedImage side = Packs.image(out.get("assets/minecraft/textures/block/grass_block_side.png"));
		assertEquals(grass, side.getRGB(0, 0));
		assertEquals(dirt, side.getRGB(0, 10));
		assertEquals(0, Packs.image(out.get("assets/minecraft/textures/block/grass_block_side_overlay.png")).getRGB(0, 10) >>> 24);

		Map<String, byte[]> opaque = convert(Map.of(
				"textures/blocks/dirt.png", Packs.png(16, 16, dirt),
				"textures/blocks/grass_side.png", Packs.png(16, 16, grass)));
		// When the grass side has no transparent pixels, nothing is composed over dirt.
		assertFalse(opaque.containsKey("assets/minecraft/textures/block/grass_block_side.png"));
	}

	@Test
	void writesSkyFacesByVariant() throws Exception {
		Map<String, Object> pack = new LinkedHashMap<>();
		for (int i = 0; i < 6; i++) {
			// Top-level cube maps form the default variant, and each subpacks/<name> folder forms
			// a variant of that name.
			pack.put("textures/environment/overworld_cubemap/cubemap_" + i + ".png", Packs.png(4, 4, 0xFF0000FF));
			pack.put("subpacks/night/textures/environment/overworld_cubemap/cubemap_" + i + ".png", Packs.png(4, 4, 0xFF000020));
		}
		// A leading resource_pack folder is skipped, and the variant name Evening is lowered to
		// evening. Its single sky.png fills all six cubemap faces.
		pack.put("resource_pack/subpacks/Evening/textures/environment/sky.png", Packs.png(4, 4, 0xFFFF8000));
		pack.put("textures/environment/sun.png", Packs.png(4, 4, 0xFFFFFF00));
		String[] faces = {"front", "right", "back", "left", "up", "down"};
		for (int i = 0; i < 6; i++) {
			// Faces named front, right, back, left, up and down under textures/sky become
			// cubemap_0 to cubemap_5 in that order. Each face has a distinct blue value so the
			// order can be checked.
			pack.put("subpacks/dusk/textures/sky/" + faces[i] + ".png", Packs.png(4, 4, 0xFF101000 + i));
		}
		pack.put("textures/sky/moon_phases.png", Packs.png(4, 4, 0xFFEEEEEE));
		Map<String, byte[]> out = convert(pack);

		String sky = "assets/bedrocktextureloader/textures/sky/";
		assertEquals(0xFF000020, Packs.image(out.get(sky + "night/cubemap_5.png")).getRGB(0, 0));
		assertEquals(0xFF0000FF, Packs.image(out.get(sky + "default/cubemap_3.png")).getRGB(0, 0));
		for (int i = 0; i < 6; i++) {
			assertEquals(0xFFFF8000, Packs.image(out.get(sky + "evening/cubemap_" + i + ".png")).getRGB(0, 0));
		}
		// Only the night variant's properties file is expected to contain startFadeIn=18:00. The
		// evening variant gets a sky image under mcpatcher.
		assertTrue(Packs.text(out, "assets/minecraft/optifine/sky/world0/btl_night.properties").contains("startFadeIn=18:00"));
		assertTrue(out.containsKey("assets/minecraft/mcpatcher/sky/world0/btl_evening.png"));
		assertTrue(out.containsKey("assets/minecraft/textures/environment/sun.png"));
		for (int i = 0; i < 6; i++) {
			assertEquals(0xFF101000 + i, Packs.image(out.get(sky + "dusk/cubemap_" + i + ".png")).getRGB(0, 0));
		}
		assertEquals(0xFFEEEEEE, Packs.image(out.get("assets/minecraft/textures/environment/moon_phases.png")).getRGB(0, 0));
		// Every sky output must sit inside a variant folder; none may lie directly under sky/. The
		// sun goes to the Java environment folder and not into the default sky.
		assertFalse(out.keySet().stream().anyMatch(name -> name.startsWith(sky) && name.indexOf('/', sky.length()) < 0));
		assertFalse(out.keySet().stream().anyMatch(name -> name.startsWith(sky + "default/") && name.contains("sun")));
	}

	@Test
	void writesParticlesAndGlitter() throws Exception {
		Map<String, byte[]> out = convert(Map.of(
				"textures/particle/particles.png", Packs.png(128, 128, (x, y) -> 0xFF000000 | x),
				"textures/particle/flame.png", Packs.png(8, 8, 0xFFFF8000),
				"textures/particle/totem_3.png", Packs.png(8, 8, 0xFF00FF00)));

		String particle = "assets/minecraft/textures/particle/";
		assertEquals(0xFF000008, Packs.image(out.get(particle + "glitter_0.png")).getRGB(0, 0));
		assertEquals(0xFF000040, Packs.image(out.get(particle + "glitter_7.png")).getRGB(0, 0));
		// The totem_of_undying particle lists glitter_7 first. flame gets a particle file of its
		// own, but the particles sheet does not.
		assertEquals("minecraft:glitter_7", json(out, "assets/minecraft/particles/totem_of_undying.json").getAsJsonArray("textures").get(0).getAsString());
		assertEquals("minecraft:flame", json(out, "assets/minecraft/particles/flame.json").getAsJsonArray("textures").get(0).getAsString());
		assertFalse(out.containsKey("assets/minecraft/particles/particles.json"));

		// With only totem_3 present, glitter_3 is made from it and no other glitter frame is
		// expected.
		Map<String, byte[]> single = convert(Map.of("textures/particle/totem_3.png", Packs.png(8, 8, 0xFF00FF00)));
		assertTrue(single.containsKey(particle + "glitter_3.png"));
		assertFalse(single.containsKey(particle + "glitter_2.png"));
	}

	@Test
	void aliasesArmorAndChestTextures() throws Exception {
		byte[] png = Packs.png(64, 32, 0xFF333333);
		Map<String, byte[]> out = convert(Map.of(
				"textures/models/armor/diamond_1.png", png,
				"textures/models/armor/gold_leggings.png", png,
				"textures/models/armor/iron_layer_1.png", png,
				"textures/models/armor/leather_layer_2_overlay.png", png,
				"textures/entity/chest/double_normal.png", png,
				"textures/blocks/ender_chest.png", png));

		for (String name : List.of("models/armor/diamond_layer_1.png", "entity/equipment/humanoid/diamond.png",
				"models/armor/gold_layer_2.png", "entity/equipment/humanoid_leggings/gold.png",
				"models/armor/iron_layer_1.png", "entity/equipment/humanoid/iron.png",
				"entity/equipment/humanoid_leggings/leather_overlay.png", "entity/chest/normal_double.png", "entity/chest/ender.png")) {
			assertTrue(out.containsKey("assets/minecraft/textures/" + name), name + " missing from " + out.keySet());
		}
	}

	@Test
	void writesRuntimeModelMetadata() throws Exception {
		Map<String, byte[]> out = convert(Map.of(
				"textures/items/totem.png", Packs.png(16, 16, 0xFFFFD700),
				"attachables/totem.json", "{\"minecraft:attachable\":{\"description\":{\"identifier\":\"minecraft:totem\","
						+ "\"geometry\":{\"default\":\"geometry.totem\"},\"textures\":{\"default\":\"textures/items/totem\",\"enchanted\":{\"path\":\"x\"}}}}}",
				"items/blade.json", "{\"format_version\":\"1.10\",\"minecraft:item\":{\"description\":{\"identifier\":\"my_mod:tools/blade\","
						+ "\"geometry\":{\"default\":\"geometry.blade\"},\"textures\":{\"default\":\"my_mod:item/blade\"}}}}",
				"entity/ender_crystal.entity.json", "{\"minecraft:client_entity\":{\"description\":{\"identifier\":\"minecraft:ender_crystal\","
						+ "\"geometry\":{\"default\":\"geometry.ender_crystal\"},\"textures\":{\"default\":\"textures/entity/endercrystal/endercrystal\"}}}}",
				"entity/flat.entity.json", "{\"minecraft:client_entity\":{\"description\":{\"identifier\":\"minecraft:flat\",\"geometry\":\"geometry.flat\",\"textures\":{}}}}",
				"models/entity/crystal.geo.json", "{\"minecraft:geometry\":[]}"));

		String models = "assets/bedrocktextureloader/item_models/";
		JsonObject totem = json(out, models + "totem_of_undying.json");
		assertEquals("minecraft:totem_of_undying", totem.get("item").getAsString());
		assertEquals("minecraft:totem", totem.get("bedrock_identifier").getAsString());
		assertEquals("minecraft:item/totem_of_undying", totem.getAsJsonObject("textures").get("default").getAsString());
		assertFalse(totem.getAsJsonObject("textures").has("enchanted"));
		assertEquals("my_mod:item/blade", json(out, models + "my_mod_blade.json").getAsJsonObject("textures").get("default").getAsString());
		assertEquals("minecraft:item/my_mod_blade", json(out, "assets/minecraft/items/my_mod_blade.json").getAsJsonObject("model").get("model").getAsString());
		JsonObject crystal = json(out, models + "end_crystal.json");
		assertEquals("minecraft:entity/end_crystal/end_crystal", crystal.getAsJsonObject("textures").get("default").getAsString());
		assertNotNull(Packs.text(out, "assets/bedrocktextureloader/entity_models/end_crystal.json"));
		assertNull(Packs.text(out, "assets/bedrocktextureloader/entity_models/flat.json"));
		assertNotNull(Packs.text(out, "assets/bedrocktextureloader/bedrock/models/entity/crystal.geo.json"));
	}

	@Test
	void writesSoundsAndSoundEvents() throws Exception {
		Map<String, byte[]> out = convert(Map.of(
				"sounds/random/pop.ogg", "OggS",
				"sounds/items/totem_use.ogg", "OggS",
				"sounds/sound_definitions.json", "{\"format_version\":\"1.14.0\",\"sound_definitions\":{"
						+ "\"random.pop\":{\"sounds\":[\"sounds/random/pop\"]},"
						+ "\"mob.zombie.say\":{\"sounds\":[{\"name\":\"sounds/mob/zombie/say1.ogg\"}]},"
						+ "\"dig.stone\":{\"sounds\":[\"sounds/dig/stone1\"]},"
						+ "\"ambient.none\":{\"sounds\":[{\"volume\":1}]}}}"));

		assertTrue(out.containsKey("assets/minecraft/sounds/random/pop.ogg"));
		JsonObject sounds = json(out, "assets/minecraft/sounds.json");
		assertEquals("random/pop", sounds.getAsJsonObject("entity.item.pickup").getAsJsonArray("sounds").get(0).getAsString());
		// The Bedrock event name is also kept as its own entry, with replace set to true.
		assertTrue(sounds.getAsJsonObject("random.pop").get("replace").getAsBoolean());
		assertEquals("mob/zombie/say1", sounds.getAsJsonObject("entity.zombie.ambient").getAsJsonArray("sounds").get(0).getAsString());
		assertTrue(sounds.has("block.stone.break"));
		// totem_use.ogg has no definition, but it still gets the event item.totem.use.
		assertEquals("items/totem_use", sounds.getAsJsonObject("item.totem.use").getAsJsonArray("sounds").get(0).getAsString());
		assertFalse(sounds.has("ambient.none"));
	}

	@Test
	void convertsLangFiles() throws Exception {
		Map<String, byte[]> out = convert(Map.of(
				"texts/en_US.lang", "## comment\r\nitem.apple.name=Red Apple\r\n\r\ntile.a = b\r\nbroken line\r\nitem.apple.name=Green Apple",
				"texts/languages.json", "[\"en_US\"]",
				"texts/de_DE.json", "{\"x\":\"y\"}"));

		JsonObject lang = json(out, "assets/minecraft/lang/en_us.json");
		assertEquals("Green Apple", lang.get("item.apple.name").getAsString());
		assertEquals(" b", lang.get("tile.a ").getAsString());
		assertEquals(2, lang.size());
		// languages.json is not copied. A .json language file is copied byte for byte under a
		// lower-case name.
		assertFalse(out.containsKey("assets/minecraft/lang/languages.json"));
		assertEquals("{\"x\":\"y\"}", Packs.text(out, "assets/minecraft/lang/de_de.json"));
	}

	@Test
	void writesPackMetaAndIcon() throws Exception {
		Map<String, byte[]> out = convert(Map.of(
				"manifest.json", "{\"header\":{\"name\":\"Red Pack\",\"description\":\"All red\"}}",
				"pack_icon.png", Packs.png(4, 4, 0xFFFF0000)));
		JsonObject pack = json(out, "pack.mcmeta").getAsJsonObject("pack");
		// The description is the manifest's name and description joined by a newline.
		assertEquals("Red Pack\nAll red", pack.get("description").getAsString());
		assertEquals(71, pack.get("pack_format").getAsInt());
		assertEquals(0xFFFF0000, Packs.image(out.get("pack.png")).getRGB(0, 0));

		// A header without a name falls back to "pack" plus the default text. A manifest that
		// cannot be parsed gives the default text alone.
		assertEquals("pack\nBedrock resource pack converted by BTL",
				json(convert(Map.of("manifest.json", "{\"header\":{}}")), "pack.mcmeta").getAsJsonObject("pack").get("description").getAsString());
		assertEquals("Bedrock resource pack converted by BTL",
				json(convert(Map.of("manifest.json", "not json")), "pack.mcmeta").getAsJsonObject("pack").get("description").getAsString());
	}

	@Test
	void refusesWhatIsNoBedrockArchive() throws Exception {
		// The three inputs are a text file with a .mcpack name, a real zip already named btl- that
		// holds only pack.mcmeta, and a .txt file.
		Path notZip = Files.writeString(dir.resolve("fake.mcpack"), "just text");
		Path converted = Packs.zip(dir.resolve("btl-done.zip"), Map.of("pack.mcmeta", "{}"));
		Path other = Files.writeString(dir.resolve("readme.txt"), "PK but not a pack");

		for (Path input : List.of(notZip, converted, other)) {
			assertFalse(BedrockPackConverter.isBedrockArchive(input), input.toString());
			// convertForDrop hands back the same path when the input is not a Bedrock archive. The
			// checks after the loop show that no btl- archive was written for any of them.
			assertEquals(input, BedrockPackConverter.convertForDrop(input, dir, Packs.LOGGER));
		}
		assertFalse(Files.exists(dir.resolve("btl-fake.zip")));
		assertFalse(Files.exists(dir.resolve("btl-btl-done.zip")));
	}
}

/*
 * Checks how BedrockItemModelCache reads item and geometry files from a pack and bakes them into
 * model parts, and how BedrockLegacyItemModelRenderer draws the result. The model helper zips the
 * given files into the temp directory and builds class_310 over a ZipResourceManager for that one
 * zip, which stands for the game's reload. It then looks the item up with
 * BedrockItemModelCache.get. The item and geometry helpers write the two JSON shapes the cache
 * reads. The tests check bone nesting, pivot and rotation signs, per-face UVs, and how ids and the
 * end crystal fallback are resolved.
 */
package dev.obvero.btl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;
import net.minecraft.class_7923;
import net.minecraft.client.main.ZipResourceManager;
import net.minecraft.client.render.RenderLayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Geometry lookup and baking, and item and texture ids, read from a pack's model files. */
public class ItemModelCacheTest {
	private static final String MODELS = "assets/bedrocktextureloader/item_models/";
	private static final String GEOMETRY = "assets/bedrocktextureloader/bedrock/models/";

	@TempDir
	Path dir;
	/**
	 * This counter gives each zip a distinct name, so calling model twice in one test does not
	 * overwrite the earlier archive.
	 */
	private int packs;

	private static class_1799 stack(String item) {
		return new class_1799(((class_7923.Items) class_7923.field_41178).get(class_2960.method_12829(item)), 1);
	}

	private static String item(String item, String geometry, String texture) {
		// Backslashes are doubled so that a Windows-style texture path still forms valid JSON.
		return "{\"item\":\"" + item + "\",\"geometry\":{\"default\":\"" + geometry + "\"},\"textures\":{\"default\":\"" + texture.replace("\\", "\\\\") + "\"}}";
	}

	private static String geometry(String id, String bones) {
		return "{\"minecraft:geometry\":[{\"description\":{\"identifier\":\"" + id + "\",\"texture_width\":16,\"texture_height\":16},\"bones\":" + bones + "}]}";
	}

	/** Enables a pack of these files, as the game's resource reload does, and looks the item up. */
	private BedrockItemModelCache.BakedItemModel model(String item, Map<String, ?> files) throws Exception {
		new class_310(new ZipResourceManager(List.of(Packs.zip(dir.resolve("pack" + packs++ + ".zip"), files))));
		return BedrockItemModelCache.get(stack(item));
	}

	private static float[] uvs(class_630.class_593 face) {
		float[] values = new float[8];
		for (int i = 0; i < 4; i++) {
			// The four vertices' u and v values are flattened in vertex order, giving eight
			// floats.
			values[i * 2] = face.comp_3184()[i].u();
			values[i * 2 + 1] = face.comp_3184()[i].v();
		}
		return values;
	}

	@Test
	void bakesBonesUnderTheirParents() throws Exception {
		BedrockItemModelCache.BakedItemModel model = model("minecraft:wand", Map.of(
				MODELS + "wand.json", item("minecraft:wand", "geometry.wand", "minecraft:item/wand"),
				GEOMETRY + "wand.geo.json", geometry("geometry.wand", "["
						+ "{\"name\":\"root\",\"pivot\":[0,0,0],\"cubes\":[{\"origin\":[-2,0,-2],\"size\":[4,6,4]}]},"
						+ "{\"name\":\"arm\",\"parent\":\"root\",\"pivot\":[2,24,0],\"rotation\":[10,20,30],\"cubes\":[{\"origin\":[1,22,-1],\"size\":[2,4,2],\"inflate\":0.5}]},"
						+ "{\"name\":\"hidden\",\"parent\":\"root\",\"neverRender\":true},"
						+ "{\"parent\":\"nowhere\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[1,1,1]},{\"origin\":[0,0,0],\"size\":[-1,1,1]}]},"
						+ "{\"name\":\"a\",\"parent\":\"b\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[1,1,1]}]},"
						+ "{\"name\":\"b\",\"parent\":\"a\"}]")));

		assertEquals(List.of("root", "bone_3"), new ArrayList<>(model.root().children.keySet()));
		class_630 root = model.root().children.get("root");
		class_630 arm = root.children.get("arm");
		// The pivot [2,24,0] becomes origin (2,-24,0), because Y is negated. The rotation
		// [10,20,30] becomes pitch -10°, yaw -20° and roll +30°.
		assertEquals(List.of(2.0F, -24.0F, 0.0F), List.of(arm.originX, arm.originY, arm.originZ));
		assertEquals(List.of((float) Math.toRadians(-10), (float) Math.toRadians(-20), (float) Math.toRadians(30)), List.of(arm.pitch, arm.yaw, arm.roll));
		class_630.class_628 cube = arm.cuboids.get(0);
		// The cube spans Bedrock y 22 to 26 around pivot y 24. That flips to -2 to 2 and, with
		// inflate 0.5, gives -2.5 to 2.5. In x, origin 1 minus pivot 2 gives -1, widened to -1.5
		// to 1.5.
		assertEquals(List.of(-1.5F, -2.5F, -1.5F, 1.5F, 2.5F, 1.5F), List.of(cube.minX, cube.minY, cube.minZ, cube.maxX, cube.maxY, cube.maxZ));
		// The root cube spans y 0 to 6 with its pivot at 0, so its minimum Y is -6.
		assertEquals(List.of(-2.0F, -6.0F), List.of(root.cuboids.get(0).minX, root.cuboids.get(0).minY));
		assertFalse(root.children.get("hidden").field_3665);
		assertEquals(1, model.root().children.get("bone_3").cuboids.size());
		assertEquals(List.of("arm", "bone_3", "hidden", "root"), model.bones().keySet().stream().sorted().toList());
	}

	@Test
	void turnsRotatedCubesAboutTheirPivot() throws Exception {
		class_630 bone = model("minecraft:fan", Map.of(
				MODELS + "fan.json", item("minecraft:fan", "geometry.fan", "minecraft:item/fan"),
				GEOMETRY + "fan.geo.json", geometry("geometry.fan", "[{\"name\":\"body\",\"pivot\":[0,4,0],\"cubes\":["
						+ "{\"origin\":[0,0,0],\"size\":[1,1,1],\"rotation\":[0,0,0]},"
						+ "{\"origin\":[0,0,0],\"size\":[2,2,2],\"pivot\":[1,2,3],\"rotation\":[0,45,0]}]}]"))).root().children.get("body");

		// The cube with zero rotation stays on the bone. The rotated cube becomes its own child
		// part, named cube_1 after its index.
		assertEquals(1, bone.cuboids.size());
		class_630 turned = bone.children.get("cube_1");
		// The cube pivot (1,2,3) is taken relative to the bone pivot (0,4,0) with Y flipped: (1,
		// -(2-4), 3) = (1,2,3).
		assertEquals(List.of(1.0F, 2.0F, 3.0F), List.of(turned.originX, turned.originY, turned.originZ));
		assertEquals((float) Math.toRadians(-45), turned.yaw);
		// A cube from 0 to 2, measured from its pivot (1,2,3), starts at x -1 and z -3. Its top at
		// y 2 flips to 0.
		assertEquals(List.of(-1.0F, 0.0F, -3.0F), List.of(turned.cuboids.get(0).minX, turned.cuboids.get(0).minY, turned.cuboids.get(0).minZ));
	}

	@Test
	void mapsPerFaceUvsAndMirrors() throws Exception {
		String faces = "\"uv\":{\"north\":{\"uv\":[8,0],\"uv_size\":[4,4]},\"up\":{\"uv\":[4,8],\"uv_size\":[-4,-4]}}";
		class_630 body = model("minecraft:box", Map.of(
				MODELS + "box.json", item("minecraft:box", "geometry.box", "minecraft:item/box"),
				GEOMETRY + "box.geo.json", geometry("geometry.box", "[{\"name\":\"body\",\"cubes\":["
						+ "{\"origin\":[0,0,0],\"size\":[4,4,4]," + faces + "},"
						+ "{\"origin\":[0,0,0],\"size\":[4,4,4],\"mirror\":true," + faces + "}]}]"))).root().children.get("body");

		class_630.class_593[] plain = body.cuboids.get(0).field_3649;
		// The texture is 16 pixels square, so north uv [8,0] with size 4 spans u 0.5 to 0.75 and v
		// 0 to 0.25. The face at index 3 carries that rectangle.
		assertArrayEquals(new float[]{0.75F, 0, 0.5F, 0, 0.5F, 0.25F, 0.75F, 0.25F}, uvs(plain[3]));
		// Up has uv [4,8] and size [-4,-4], so it spans pixels 0 to 4 in u and 4 to 8 in v, that
		// is 0 to 0.25 and 0.25 to 0.5. The face at index 1 carries it.
		assertArrayEquals(new float[]{0.25F, 0.25F, 0, 0.25F, 0, 0.5F, 0.25F, 0.5F}, uvs(plain[1]));
		class_630.class_593[] mirrored = body.cuboids.get(1).field_3649;
		// With mirror set, each face keeps its u values but its top and bottom vertices trade v.
		assertArrayEquals(new float[]{0.75F, 0.25F, 0.5F, 0.25F, 0.5F, 0, 0.75F, 0}, uvs(mirrored[3]));
		assertArrayEquals(new float[]{0.25F, 0.5F, 0, 0.5F, 0, 0.25F, 0.25F, 0.25F}, uvs(mirrored[1]));
	}

	@Test
	void resolvesGeometryAndTextureIds() throws Exception {
		Map<String, Object> files = new LinkedHashMap<>();
		// A model file that cannot be parsed is skipped, and the other items in the same pack
		// still load.
		files.put(MODELS + "broken.json", "{\"item\":");
		// A geometry path such as models/entity/Old.geo resolves to the 1.8-format file
		// entity/old.json and its geometry.old key. The backslash path with a textures prefix and
		// .png resolves to minecraft:entity/old_skin.
		files.put(MODELS + "old.json", item("minecraft:old", "models/entity/Old.geo", "textures\\entity\\old_skin.png"));
		files.put(GEOMETRY + "entity/old.json", "{\"format_version\":\"1.8.0\",\"geometry.old\":{\"texturewidth\":32,\"textureheight\":32,"
				+ "\"bones\":[{\"name\":\"b\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[2,2,2],\"uv\":[0,0]}]}]}}");
		files.put(MODELS + "gem.json", item("minecraft:gem", "GEOMETRY.GEM", "mymod:item/gem"));
		files.put(GEOMETRY + "gem.geo.json", geometry("geometry.gem", "[{\"name\":\"g\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[1,1,1]}]}]"));
		files.put(MODELS + "empty.json", item("minecraft:empty", "geometry.gem_empty", "minecraft:item/empty"));
		files.put(GEOMETRY + "empty.geo.json", geometry("geometry.gem_empty", "[{\"name\":\"nothing\"}]"));
		files.put(MODELS + "lost.json", item("minecraft:lost", "geometry.nowhere", "minecraft:item/lost"));
		files.put("assets/minecraft/textures/entity/end_crystal/end_crystal.png", Packs.png(64, 32, 0xFFFFFFFF));

		BedrockItemModelCache.BakedItemModel old = model("minecraft:old", files);
		assertEquals(class_2960.method_60656("entity/old_skin"), old.texture());
		// With texture height 32 from textureheight, a 2-pixel edge ends at v 2/32 = 0.0625.
		assertEquals(0.0625F, old.root().children.get("b").cuboids.get(0).field_3649[0].comp_3184()[2].v());
		BedrockItemModelCache.BakedItemModel gem = BedrockItemModelCache.get(stack("minecraft:gem"));
		// GEOMETRY.GEM matches geometry.gem, and a namespaced texture is kept unchanged.
		assertEquals(class_2960.method_60655("mymod", "item/gem"), gem.texture());
		// Geometry with no cubes gives null, and so does an item whose geometry is absent.
		assertNull(BedrockItemModelCache.get(stack("minecraft:empty")));
		assertNull(BedrockItemModelCache.get(stack("minecraft:lost")));
		BedrockItemModelCache.BakedItemModel crystal = BedrockItemModelCache.get(stack("minecraft:end_crystal"));
		// end_crystal has no model file but its texture exists, and the lookup still returns a
		// model with two cuboids on its root.
		assertEquals(2, crystal.root().cuboids.size());

		files.put(MODELS + "crystal.json", item("minecraft:end_crystal", "geometry.gem", "minecraft:item/end_crystal"));
		// Once the pack supplies its own end_crystal model, that model is used instead and its
		// root has no cuboids.
		assertEquals(0, model("minecraft:end_crystal", files).root().cuboids.size());
		files.remove("assets/minecraft/textures/entity/end_crystal/end_crystal.png");
		files.remove(MODELS + "crystal.json");
		// Without either the texture or a model file, the lookup for end_crystal returns null.
		assertNull(model("minecraft:end_crystal", files));
	}

	/** The caller's vertex consumer provider, which BedrockLegacyItemModelRenderer asks by reflection. */
	public static class Buffers {
		final List<String> layers = new ArrayList<>();

		/**
		 * Records each requested layer's text so the test can check the layer and texture the
		 * renderer chose. It returns a class_4588 with nothing overridden.
		 */
		public class_4588 getBuffer(RenderLayer layer) {
			layers.add(layer.toString());
			return new class_4588() {
			};
		}
	}

	/** Another caller's provider, of a class of its own. */
	public static class OtherBuffers {
		int asked;

		/**
		 * It only counts calls, which shows that getBuffer is found on a second, unrelated class
		 * too.
		 */
		public class_4588 getBuffer(RenderLayer layer) {
			asked++;
			return new class_4588() {
			};
		}
	}

	@Test
	void legacyRendererAsksTheCallersBuffers() throws Exception {
		Map<String, Object> files = Map.of(
				MODELS + "gem.json", item("minecraft:gem", "geometry.gem", "minecraft:entity/gem"),
				GEOMETRY + "gem.geo.json", geometry("geometry.gem", "[{\"name\":\"g\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[1,1,1]}]}]"));
		model("minecraft:gem", files);
		Buffers buffers = new Buffers();
		class_4587 matrices = new class_4587();

		assertTrue(BedrockLegacyItemModelRenderer.render(stack("minecraft:gem"), null, matrices, buffers, 0xF000F0));
		// The entity texture id minecraft:entity/gem is expanded to textures/entity/gem.png. It is
		// drawn on one entity_cutout layer.
		assertEquals(List.of("entity_cutout minecraft:textures/entity/gem.png"), buffers.layers);
		// After the call the stack depth is 1.
		assertEquals(1, matrices.depth());
		// Stone has no Bedrock model, so render reports false and leaves drawing to the caller.
		assertFalse(BedrockLegacyItemModelRenderer.render(stack("minecraft:stone"), null, matrices, buffers, 0xF000F0));
		OtherBuffers other = new OtherBuffers();
		assertTrue(BedrockLegacyItemModelRenderer.render(stack("minecraft:gem"), null, matrices, other, 0xF000F0));
		assertEquals(1, other.asked);
	}
}

/*
 * Builds and caches 3D item models from Bedrock-style JSON in the resource manager, keyed by item
 * identifier. get() loads lazily: it reloads when the resource manager instance differs from the
 * last one loaded or the cache is empty, so an empty result makes every later call reload again.
 * reload() first indexes all geometry JSON under "bedrock", then reads "item_models" metadata that
 * names an item, a geometry and a texture. It matches the geometry by a series of looser id
 * comparisons and bakes its bones into nested class_630 trees. MODELS and loadedManager are
 * static, unsynchronized state shared by all callers.
 */
package dev.obvero.btl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_630;
import net.minecraft.class_7923;

public final class BedrockItemModelCache {
    /**
     * Passed as the face set to every class_628 built here.
     */
    private static final Set<class_2350> ALL_DIRECTIONS = EnumSet.allOf(class_2350.class);
    /**
     * applyFaceUvs pairs entry i here with cuboid.field_3649[i], so this order has to follow the
     * face order of that array.
     */
    private static final class_2350[] CUBOID_DIRECTIONS = new class_2350[]{
            class_2350.field_11033,
            class_2350.field_11036,
            class_2350.field_11039,
            class_2350.field_11043,
            class_2350.field_11034,
            class_2350.field_11035
    };
    /**
     * Cleared and refilled only by reload; a later model for the same item replaces the earlier
     * one.
     */
    private static final Map<class_2960, BakedItemModel> MODELS = new HashMap<>();
    /**
     * Compared by identity in get, so any new manager instance triggers a full reload.
     */
    private static class_3300 loadedManager;

    private BedrockItemModelCache() {
    }

    /**
     * Returns null when there is no client, no resource manager, or no baked model for the stack's
     * item.
     */
    public static BakedItemModel get(class_1799 stack) {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1478() == null) {
            return null;
        }

        class_3300 manager = client.method_1478();
        if (manager != loadedManager || MODELS.isEmpty()) {
            reload(manager);
        }

        // Looks up by the identifier that field_41178.method_10221 returns for the stack's item.
        return MODELS.get(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    /**
     * The map is cleared before loading, so an exception that escapes to the outer catch leaves it
     * partly filled or empty. Geometries are indexed first because bakeItem resolves ids against
     * them. A failing item file is logged at debug level and skipped, and the others still load.
     */
    public static void reload(class_3300 manager) {
        loadedManager = manager;
        MODELS.clear();

        try {
            Map<String, JsonObject> geometries = loadGeometries(manager);
            // Only .json files in the bedrocktextureloader namespace are read.
            Map<class_2960, class_3298> resources = manager.method_14488(
                    "item_models",
                    id -> id.method_12836().equals("bedrocktextureloader") && id.method_12832().endsWith(".json")
            );

            for (class_3298 resource : resources.values()) {
                try (InputStreamReader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                    JsonElement parsed = JsonParser.parseReader(reader);
                    if (!parsed.isJsonObject()) {
                        continue;
                    }

                    BakedItemModel model = bakeItem(parsed.getAsJsonObject(), geometries);
                    if (model != null) {
                        MODELS.put(model.item(), model);
                    }
                } catch (Exception e) {
                    BedrockTextureLoaderClient.LOGGER.debug("BTL skipped Bedrock item model resource", e);
                }
            }

            // Runs after the loop, so an end_crystal model supplied as JSON takes precedence over
            // the built-in one.
            addDefaultEndCrystal(manager);
            BedrockTextureLoaderClient.LOGGER.info("BTL loaded {} Bedrock item models", MODELS.size());
        } catch (Exception e) {
            BedrockTextureLoaderClient.LOGGER.warn("BTL failed to load Bedrock item models", e);
        }
    }

    /**
     * Adds the built-in end crystal only when no end_crystal model was loaded and its texture file
     * is present.
     */
    private static void addDefaultEndCrystal(class_3300 manager) {
        class_2960 item = class_2960.method_60656("end_crystal");
        if (MODELS.containsKey(item)) {
            return;
        }

        // Stored without the "textures/" prefix or ".png"; the renderer treats the "entity/" path
        // as an entity texture and its texturePath adds both back.
        class_2960 texture = class_2960.method_60656("entity/end_crystal/end_crystal");
        if (manager.method_14486(class_2960.method_60656("textures/entity/end_crystal/end_crystal.png")).isEmpty()) {
            return;
        }

        MODELS.put(item, new BakedItemModel(item, texture, defaultEndCrystalModel(), Map.of()));
    }

    /**
     * Two concentric cubes centred on the origin: an 8-unit cube with UV at (0,0) and a 14-unit
     * cube with UV at (32,0), both on a 64 by 32 texture.
     */
    private static class_630 defaultEndCrystalModel() {
        List<class_630.class_628> cuboids = new ArrayList<>();
        cuboids.add(new class_630.class_628(0, 0, -4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0.0F, 0.0F, 0.0F, false, 64.0F, 32.0F, ALL_DIRECTIONS));
        cuboids.add(new class_630.class_628(32, 0, -7.0F, -7.0F, -7.0F, 14.0F, 14.0F, 14.0F, 0.0F, 0.0F, 0.0F, false, 64.0F, 32.0F, ALL_DIRECTIONS));
        return new class_630(cuboids, Map.of());
    }

    /**
     * Accepts two layouts in the same file: an array under "minecraft:geometry", keyed by
     * description.identifier, and top-level keys starting with "geometry.". A duplicate id
     * replaces the earlier entry. Files that fail to parse are logged at debug level and skipped.
     */
    private static Map<String, JsonObject> loadGeometries(class_3300 manager) {
        Map<String, JsonObject> geometries = new HashMap<>();
        Map<class_2960, class_3298> resources = manager.method_14488(
                "bedrock",
                id -> id.method_12836().equals("bedrocktextureloader") && id.method_12832().endsWith(".json")
        );

        for (class_3298 resource : resources.values()) {
            try (InputStreamReader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                if (!parsed.isJsonObject()) {
                    continue;
                }

                JsonObject root = parsed.getAsJsonObject();
                JsonElement modern = root.get("minecraft:geometry");
                if (modern != null && modern.isJsonArray()) {
                    for (JsonElement element : modern.getAsJsonArray()) {
                        if (!element.isJsonObject()) {
                            continue;
                        }
                        JsonObject geometry = element.getAsJsonObject();
                        JsonObject description = object(geometry, "description");
                        String id = description == null ? null : string(description, "identifier");
                        if (id != null) {
                            geometries.put(id, geometry);
                        }
                    }
                }

                // Top-level layout, where the key itself is the geometry id.
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    if (entry.getKey().startsWith("geometry.") && entry.getValue().isJsonObject()) {
                        geometries.put(entry.getKey(), entry.getValue().getAsJsonObject());
                    }
                }
            } catch (Exception e) {
                BedrockTextureLoaderClient.LOGGER.debug("BTL skipped Bedrock geometry resource", e);
            }
        }

        return geometries;
    }

    /**
     * Requires an "item" string plus "geometry" and "textures" objects, and takes the first
     * primitive value in each object, whatever its key. For example
     * {"item":"minecraft:end_crystal","geometry":{"default":"geometry.crystal"},"textures":{"default":"textures/entity/end_crystal/end_crystal"}}
     * uses "geometry.crystal" and that texture path. Returns null when any piece is missing, the
     * geometry is not found, or no cube was baked.
     */
    private static BakedItemModel bakeItem(JsonObject metadata, Map<String, JsonObject> geometries) {
        class_2960 item = class_2960.method_12829(string(metadata, "item"));
        JsonObject geometryMap = object(metadata, "geometry");
        JsonObject textureMap = object(metadata, "textures");
        if (item == null || geometryMap == null || textureMap == null) {
            return null;
        }

        String geometryId = firstString(geometryMap);
        String textureId = firstString(textureMap);
        if (geometryId == null || textureId == null) {
            return null;
        }

        JsonObject geometry = resolveGeometry(geometries, geometryId);
        class_2960 texture = textureIdentifier(textureId);
        if (geometry == null || texture == null) {
            return null;
        }

        BakedGeometry baked = bakeGeometry(geometry);
        // A geometry whose bones hold no cubes gives no model, so the item falls through to normal
        // rendering.
        return baked.hasGeometry() ? new BakedItemModel(item, texture, baked.root(), baked.bones()) : null;
    }

    /**
     * Tries three passes in order: the exact id, then lowercase variants of the id, then a scan of
     * every stored key. The scan walks a HashMap, so when several keys match, which one wins is
     * not defined.
     */
    private static JsonObject resolveGeometry(Map<String, JsonObject> geometries, String id) {
        JsonObject direct = geometries.get(id);
        if (direct != null) {
            return direct;
        }

        String normalized = id.toLowerCase(Locale.ROOT);
        for (String candidate : geometryCandidates(normalized)) {
            JsonObject geometry = geometries.get(candidate);
            if (geometry != null) {
                return geometry;
            }
        }

        for (Map.Entry<String, JsonObject> entry : geometries.entrySet()) {
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            // A key matches when its own variants contain the requested id, when it ends with "."
            // or ":" plus the id, or when both share the same last path segment.
            if (geometryCandidates(key).contains(normalized) || key.endsWith("." + normalized) || key.endsWith(":" + normalized) || filename(key).equals(filename(normalized))) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Example: "minecraft:geo/crystal.geo" gives path "geo/crystal.geo" and leaf "crystal.geo". It
     * then adds prefixed forms such as "geometry.crystal.geo", and, because the leaf ends in
     * ".geo", also "crystal" and "geometry.crystal". The LinkedHashSet keeps the more exact forms
     * first and drops duplicates.
     */
    private static Set<String> geometryCandidates(String id) {
        String path = id;
        int colon = path.indexOf(':');
        if (colon >= 0) {
            path = path.substring(colon + 1);
        }

        String leaf = filename(path);
        Set<String> values = new LinkedHashSet<>();
        values.add(id);
        values.add(path);
        values.add(leaf);
        values.add("geometry." + path);
        values.add("geometry." + leaf);
        values.add("minecraft:geometry." + path);
        values.add("minecraft:geometry." + leaf);
        if (leaf.endsWith(".geo")) {
            values.add(leaf.substring(0, leaf.length() - 4));
            values.add("geometry." + leaf.substring(0, leaf.length() - 4));
        }
        return values;
    }

    /**
     * An id that contains a colon and parses is returned unchanged. Otherwise backslashes become
     * slashes, a leading "textures/" and the extension are removed, and the "minecraft" namespace
     * is used. For example "textures\entity\end_crystal\end_crystal.png" becomes
     * minecraft:entity/end_crystal/end_crystal.
     */
    private static class_2960 textureIdentifier(String id) {
        class_2960 direct = class_2960.method_12829(id);
        if (direct != null && id.indexOf(':') >= 0) {
            return direct;
        }

        String normalized = id.replace('\\', '/');
        if (normalized.startsWith("textures/")) {
            normalized = normalized.substring("textures/".length());
        }
        normalized = stripExtension(normalized);
        return class_2960.method_12829("minecraft:" + normalized);
    }

    /**
     * Texture size is read from description.texture_width, then texturewidth, then texture_width
     * on the geometry, then 64; height follows the same order. The returned root has no cuboids of
     * its own, only the top-level bones as children.
     */
    private static BakedGeometry bakeGeometry(JsonObject geometry) {
        JsonArray bonesArray = array(geometry, "bones");
        if (bonesArray == null) {
            // With no bones array, hasGeometry is false, so bakeItem discards the result.
            return new BakedGeometry(new class_630(List.of(), Map.of()), Map.of(), false);
        }

        JsonObject description = object(geometry, "description");
        int textureWidth = intValue(description, "texture_width", intValue(geometry, "texturewidth", intValue(geometry, "texture_width", 64)));
        int textureHeight = intValue(description, "texture_height", intValue(geometry, "textureheight", intValue(geometry, "texture_height", 64)));

        // Keyed by name in file order; a repeated name replaces the earlier bone's data.
        Map<String, BoneData> bones = new LinkedHashMap<>();
        for (JsonElement element : bonesArray) {
            if (element.isJsonObject()) {
                BoneData bone = BoneData.read(element.getAsJsonObject(), bones.size());
                bones.put(bone.name(), bone);
            }
        }

        // Built before baking so the recursion in bakeBone can walk downward from each root.
        Map<String, List<String>> children = new HashMap<>();
        for (BoneData bone : bones.values()) {
            if (bone.parent() != null && bones.containsKey(bone.parent())) {
                children.computeIfAbsent(bone.parent(), key -> new ArrayList<>()).add(bone.name());
            }
        }

        Map<String, class_630> boneParts = new HashMap<>();
        Map<String, class_630> rootChildren = new LinkedHashMap<>();
        boolean hasGeometry = false;
        for (BoneData bone : bones.values()) {
            // A bone whose parent is absent or names no known bone is treated as a root.
            if (bone.parent() == null || !bones.containsKey(bone.parent())) {
                PartResult result = bakeBone(bone, null, bones, children, boneParts, textureWidth, textureHeight);
                rootChildren.put(bone.name(), result.part());
                hasGeometry |= result.hasGeometry();
            }
        }

        return new BakedGeometry(new class_630(List.of(), rootChildren), boneParts, hasGeometry);
    }

    /**
     * Bakes one bone and, recursively, all of its descendants. Bedrock pivots are absolute, so the
     * offset passed to method_2851 is this bone's pivot minus its parent's, with Y reversed.
     * Example: parent pivot (0,24,0) and bone pivot (2,20,0) give (2,4,0). The X and Y rotations
     * are negated and Z is kept. Every baked part is also recorded in boneParts under the bone's
     * name.
     */
    private static PartResult bakeBone(
            BoneData bone,
            BoneData parent,
            Map<String, BoneData> bones,
            Map<String, List<String>> children,
            Map<String, class_630> boneParts,
            int textureWidth,
            int textureHeight
    ) {
        Map<String, class_630> childParts = new LinkedHashMap<>();
        List<class_630.class_628> cuboids = new ArrayList<>();
        boolean hasGeometry = false;

        float[] parentPivot = parent == null ? new float[]{0.0F, 0.0F, 0.0F} : parent.pivot();
        float[] bonePivot = bone.pivot();
        JsonArray cubes = array(bone.raw(), "cubes");
        if (cubes != null) {
            int index = 0;
            for (JsonElement element : cubes) {
                if (!element.isJsonObject()) {
                    continue;
                }

                JsonObject cube = element.getAsJsonObject();
                if (hasRotation(cube)) {
                    // index is incremented before the key is built, so the first rotated cube is
                    // stored as "cube_1".
                    class_630 child = bakeRotatedCube(cube, bone, index++, textureWidth, textureHeight);
                    if (child != null) {
                        childParts.put("cube_" + index, child);
                        hasGeometry = true;
                    }
                    continue;
                }

                // A cube's own "mirror" value overrides the bone's.
                class_630.class_628 cuboid = bakeCube(cube, bonePivot, textureWidth, textureHeight, bool(cube, "mirror", bone.mirror()));
                if (cuboid != null) {
                    cuboids.add(cuboid);
                    hasGeometry = true;
                }
            }
        }

        for (String childName : children.getOrDefault(bone.name(), List.of())) {
            PartResult child = bakeBone(bones.get(childName), bone, bones, children, boneParts, textureWidth, textureHeight);
            childParts.put(childName, child.part());
            hasGeometry |= child.hasGeometry();
        }

        class_630 part = new class_630(cuboids, childParts);
        part.method_2851(bonePivot[0] - parentPivot[0], parentPivot[1] - bonePivot[1], bonePivot[2] - parentPivot[2]);
        float[] rotation = bone.rotation();
        part.method_33425(radians(-rotation[0]), radians(-rotation[1]), radians(rotation[2]));
        // Visible unless "neverRender" is true or "visible" is false.
        part.field_3665 = !bool(bone.raw(), "neverRender", false) && bool(bone.raw(), "visible", true);
        boneParts.put(bone.name(), part);
        return new PartResult(part, hasGeometry);
    }

    /**
     * A rotated cube gets its own child part so it can rotate about its own pivot, which defaults
     * to the bone's. The cube is placed relative to that pivot, and the part is offset from the
     * bone pivot with the same sign rules used for bones.
     */
    private static class_630 bakeRotatedCube(JsonObject cube, BoneData bone, int index, int textureWidth, int textureHeight) {
        float[] cubePivot = floats(array(cube, "pivot"), 3, bone.pivot());
        class_630.class_628 cuboid = bakeCube(cube, cubePivot, textureWidth, textureHeight, bool(cube, "mirror", bone.mirror()));
        if (cuboid == null) {
            return null;
        }

        class_630 part = new class_630(List.of(cuboid), Map.of());
        float[] bonePivot = bone.pivot();
        float[] rotation = floats(array(cube, "rotation"), 3);
        part.method_2851(cubePivot[0] - bonePivot[0], bonePivot[1] - cubePivot[1], cubePivot[2] - bonePivot[2]);
        part.method_33425(radians(-rotation[0]), radians(-rotation[1]), radians(rotation[2]));
        return part;
    }

    /**
     * Bedrock origin is the cube's minimum corner in absolute Y-up coordinates. It is made
     * relative to the pivot with Y reversed, so Y becomes pivot.y - origin.y - size.y. Example:
     * origin (-4,0,-4), size (8,8,8) and a zero pivot give a start of (-4,-8,-4). A negative size
     * yields null, while zero is allowed.
     */
    private static class_630.class_628 bakeCube(JsonObject cube, float[] pivot, int textureWidth, int textureHeight, boolean mirror) {
        float[] origin = floats(array(cube, "origin"), 3);
        float[] size = floats(array(cube, "size"), 3);
        float inflate = floatValue(cube.get("inflate"), 0.0F);
        if (size[0] < 0.0F || size[1] < 0.0F || size[2] < 0.0F) {
            return null;
        }

        // When "uv" is a per-face object rather than an array, this reads (0,0), and applyFaceUvs
        // then overwrites the faces it names.
        int[] uv = ints(array(cube, "uv"), 2);
        class_630.class_628 cuboid = new class_630.class_628(
                uv[0],
                uv[1],
                origin[0] - pivot[0],
                pivot[1] - origin[1] - size[1],
                origin[2] - pivot[2],
                size[0],
                size[1],
                size[2],
                inflate,
                inflate,
                inflate,
                mirror,
                textureWidth,
                textureHeight,
                ALL_DIRECTIONS
        );

        applyFaceUvs(cuboid, cube, size, textureWidth, textureHeight, mirror);
        return cuboid;
    }

    private static void applyFaceUvs(
            class_630.class_628 cuboid,
            JsonObject cube,
            float[] size,
            int textureWidth,
            int textureHeight,
            boolean mirror
    ) {
        // Only the per-face object form is handled here; an array "uv" was already passed to the
        // constructor.
        JsonObject uv = object(cube, "uv");
        if (uv == null) {
            return;
        }

        for (int i = 0; i < cuboid.field_3649.length && i < CUBOID_DIRECTIONS.length; i++) {
            class_2350 direction = CUBOID_DIRECTIONS[i];
            JsonObject face = faceUv(uv, direction);
            if (face == null) {
                continue;
            }

            float[] start = floats(array(face, "uv"), 2);
            // Missing uv_size comes from the cube's dimensions. up/down use (x,z), west/east use
            // (z,y), north/south use (x,y); for example, size (8,4,2) gives (8,2) for up.
            float[] fallbackSize = fallbackUvSize(direction, size);
            float[] uvSize = floats(array(face, "uv_size"), 2, fallbackSize);
            float u1 = start[0];
            float v1 = start[1];
            float u2 = start[0] + uvSize[0];
            float v2 = start[1] + uvSize[1];
            // A negative uv_size leaves the end point before the start, which remap treats as a
            // flip.
            remap(cuboid.field_3649[i], u1, v1, u2, v2, textureWidth, textureHeight, mirror);
        }
    }

    private static JsonObject faceUv(JsonObject uv, class_2350 direction) {
        String key = switch (direction) {
            case field_11036 -> "up";
            case field_11033 -> "down";
            case field_11039 -> "west";
            case field_11034 -> "east";
            case field_11043 -> "north";
            case field_11035 -> "south";
        };
        JsonElement element = uv.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static float[] fallbackUvSize(class_2350 direction, float[] size) {
        return switch (direction) {
            case field_11036, field_11033 -> new float[]{size[0], size[2]};
            case field_11039, field_11034 -> new float[]{size[2], size[1]};
            case field_11043, field_11035 -> new float[]{size[0], size[1]};
        };
    }

    /**
     * Divides the corners by the texture size and writes them through method_2837: vertex 0 gets
     * (maxU,minV), 1 gets (minU,minV), 2 gets (minU,maxV), 3 gets (maxU,maxV). Because "<" binds
     * tighter than "^", the test is mirror ^ (u2<u1) ^ (v2<v1). Vertices 0/3 and 1/2 are swapped
     * only when an odd number of those three hold. Example: start (16,0) with size (-8,8) reverses
     * U only, so the swap happens.
     */
    private static void remap(
            class_630.class_593 quad,
            float u1,
            float v1,
            float u2,
            float v2,
            int textureWidth,
            int textureHeight,
            boolean mirror
    ) {
        class_630.class_618[] vertices = quad.comp_3184();
        float minU = Math.min(u1, u2);
        float maxU = Math.max(u1, u2);
        float minV = Math.min(v1, v2);
        float maxV = Math.max(v1, v2);
        vertices[0] = vertices[0].method_2837(maxU / textureWidth, minV / textureHeight);
        vertices[1] = vertices[1].method_2837(minU / textureWidth, minV / textureHeight);
        vertices[2] = vertices[2].method_2837(minU / textureWidth, maxV / textureHeight);
        vertices[3] = vertices[3].method_2837(maxU / textureWidth, maxV / textureHeight);
        if (mirror ^ u2 < u1 ^ v2 < v1) {
            class_630.class_618 first = vertices[0];
            vertices[0] = vertices[3];
            vertices[3] = first;
            class_630.class_618 second = vertices[1];
            vertices[1] = vertices[2];
            vertices[2] = second;
        }
    }

    /**
     * A rotation of all zeros counts as none, so that cube merges into its bone's cuboids. A
     * non-numeric entry throws here, and the file is then skipped by reload.
     */
    private static boolean hasRotation(JsonObject cube) {
        JsonArray rotation = array(cube, "rotation");
        if (rotation == null) {
            return false;
        }
        for (JsonElement element : rotation) {
            if (element.isJsonPrimitive() && element.getAsFloat() != 0.0F) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the helpers below, it returns null or the fallback for a null object or a value of the
     * wrong type, so lookups can be chained.
     */
    private static JsonObject object(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * Returns the first primitive in the object's key order, or null when there is none.
     */
    private static String firstString(JsonObject object) {
        for (JsonElement element : object.asMap().values()) {
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            }
        }
        return null;
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    private static float[] floats(JsonArray array, int size) {
        return floats(array, size, new float[size]);
    }

    /**
     * Entries that are missing or not primitives keep the fallback value, and extra entries are
     * ignored. Example: floats([1], 3, [5,6,7]) gives [1,6,7].
     */
    private static float[] floats(JsonArray array, int size, float[] fallback) {
        float[] values = new float[size];
        System.arraycopy(fallback, 0, values, 0, Math.min(size, fallback.length));
        if (array == null) {
            return values;
        }

        for (int i = 0; i < size && i < array.size(); i++) {
            if (array.get(i).isJsonPrimitive()) {
                values[i] = array.get(i).getAsFloat();
            }
        }
        return values;
    }

    /**
     * Missing or non-primitive entries stay 0.
     */
    private static int[] ints(JsonArray array, int size) {
        int[] values = new int[size];
        if (array == null) {
            return values;
        }
        for (int i = 0; i < size && i < array.size(); i++) {
            if (array.get(i).isJsonPrimitive()) {
                values[i] = array.get(i).getAsInt();
            }
        }
        return values;
    }

    private static float floatValue(JsonElement element, float fallback) {
        return element != null && element.isJsonPrimitive() ? element.getAsFloat() : fallback;
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    private static String filename(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Only a dot after the last slash counts as an extension: "a/c.png" gives "a/c", while "a.b/c"
     * is unchanged.
     */
    private static String stripExtension(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(0, dot) : path;
    }

    private record BakedGeometry(class_630 root, Map<String, class_630> bones, boolean hasGeometry) {
    }

    private record PartResult(class_630 part, boolean hasGeometry) {
    }

    /**
     * pivot and rotation always have three entries, defaulting to zero.
     */
    private record BoneData(String name, String parent, JsonObject raw, float[] pivot, float[] rotation, boolean mirror) {
        private static BoneData read(JsonObject bone, int index) {
            String name = string(bone, "name");
            if (name == null || name.isBlank()) {
                // An unnamed bone is named after the count of bones stored so far, e.g. "bone_0"
                // for the first.
                name = "bone_" + index;
            }
            return new BoneData(
                    name,
                    string(bone, "parent"),
                    bone,
                    floats(array(bone, "pivot"), 3),
                    floats(array(bone, "rotation"), 3),
                    bool(bone, "mirror", false)
            );
        }
    }

    /**
     * root holds the top-level bones as children; bones maps every bone name, nested ones
     * included, to its baked part.
     */
    public record BakedItemModel(class_2960 item, class_2960 texture, class_630 root, Map<String, class_630> bones) {
    }
}

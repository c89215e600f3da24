/*
 * Converts Bedrock resource-pack archives into Java resource packs named "btl-<name>.zip" in the
 * game's resourcepacks folder. Startup scans, daemon folder watchers, file drops and reconvert
 * requests all end in convertSingle, which reads the source ZIP step by step and streams every
 * result into one output archive. The steps share two things. A set of written entry names makes
 * the first write of a path win and skips later duplicates. A map from Bedrock texture keys to
 * Java texture ids is filled by the texture steps and read by the model and animation steps. A
 * concurrent set of in-progress inputs keeps two callers from converting one file at once.
 */
package dev.obvero.btl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

public final class BedrockPackConverter {
    /**
     * HTML escaping is off so characters such as '<', '>', '=' and apostrophes in lang values and
     * pack descriptions are written literally rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Absolute, normalized input paths currently being converted. The startup scan, both watcher
     * threads and drop handling all touch it, so it has to stay a concurrent set.
     */
    private static final Set<Path> RUNNING = ConcurrentHashMap.newKeySet();
    /**
     * Accepted source suffixes, matched case-insensitively against the end of the file name in
     * isSupportedArchive.
     */
    private static final Set<String> EXTENSIONS = Set.of(".mcpack", ".mcaddon", ".mrpack", ".zip");
    /**
     * Wrapper folders cut from the front of entry names by logicalName. Only the first matching
     * prefix is removed, and a match skips the later "/textures/" search, so
     * "pack/resources/textures/x.png" becomes "resources/textures/x.png".
     */
    private static final List<String> STRIP_PREFIXES = List.of(
        "overrides/resourcepacks/",
        "resourcepacks/",
        "resource_pack/",
        "resources/",
        "pack/"
    );

    /**
     * Bedrock item texture or identifier names to Java item names; mapItemName falls back to the
     * sanitized input for names not listed.
     */
    private static final Map<String, String> ITEM_NAMES = itemNames();
    /**
     * Bedrock block texture names to Java names; mapBlockName adds wood-type patterns for names
     * missing from this table.
     */
    private static final Map<String, String> BLOCK_NAMES = blockNames();
    /**
     * Exact Bedrock sound event keys to Java event names, consulted by normalizeSoundEvent before
     * its mob, dig and step patterns.
     */
    private static final Map<String, String> SOUND_EVENTS = soundEvents();

    private BedrockPackConverter() {
    }

    /**
     * Converts every supported archive already present, first from resourcepacks and then from
     * bedrockpacks, writing all outputs to resourcepacks. Both folders are created first so the
     * scans work on a fresh game folder; a failure there skips both scans and is logged. A source
     * with the same file name in both folders maps to one output name, so the bedrockpacks copy,
     * converted second, replaces the first result.
     */
    public static void convertAll(Logger logger) {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path resourcePacksDir = gameDir.resolve("resourcepacks");
        Path bedrockPacksDir = gameDir.resolve("bedrockpacks");
        try {
            Files.createDirectories(resourcePacksDir);
            Files.createDirectories(bedrockPacksDir);
            convertFromDirectory(resourcePacksDir, resourcePacksDir, logger);
            convertFromDirectory(bedrockPacksDir, resourcePacksDir, logger);
        } catch (IOException e) {
            logger.error("BTL failed to prepare pack directories", e);
        }
    }

    /**
     * Starts one daemon watcher thread per folder, both writing output to resourcepacks. Outputs
     * appearing in resourcepacks do not retrigger conversion because isSupportedArchive rejects
     * names starting with "btl-".
     */
    public static void startWatchers(Logger logger) {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path resourcePacksDir = gameDir.resolve("resourcepacks");
        Path bedrockPacksDir = gameDir.resolve("bedrockpacks");
        startWatcher(resourcePacksDir, resourcePacksDir, logger);
        startWatcher(bedrockPacksDir, resourcePacksDir, logger);
    }

    /**
     * Returns the converted pack for a dropped archive, or the input itself when it is not a
     * supported ZIP-backed archive or no output file exists afterwards. convertSingle logs errors
     * instead of throwing, so the existence check is what tells success apart; an output left by
     * an earlier run also counts.
     */
    public static Path convertForDrop(Path input, Path outputDir, Logger logger) {
        if (!isSupportedArchive(input) || !looksLikeZip(input)) {
            return input;
        }
        // The output name is computed before converting so the check after conversion looks at the
        // same file convertSingle writes.
        Path output = convertedPath(input, outputDir);
        convertSingle(input, outputDir, logger);
        return Files.isRegularFile(output) ? output : input;
    }

    /**
     * Same test as the first guard in convertForDrop: accepted suffix, no "btl-" prefix, and the
     * file starts with the ZIP "PK" signature.
     */
    public static boolean isBedrockArchive(Path input) {
        return isSupportedArchive(input) && looksLikeZip(input);
    }

    /**
     * Deletes every "btl-*.zip" in resourcepacks, then converts the archives found in
     * resourcepacks again. Only resourcepacks is rescanned, so outputs of archives kept in
     * bedrockpacks are deleted without being rebuilt by this call.
     */
    public static void reconvertAll(Logger logger) {
        Path resourcePacksDir = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
        try {
            Files.createDirectories(resourcePacksDir);
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(resourcePacksDir)) {
                for (Path file : stream) {
                    if (isConvertedPack(file)) {
                        Files.deleteIfExists(file);
                    }
                }
            }
            convertFromDirectory(resourcePacksDir, resourcePacksDir, logger);
        } catch (IOException e) {
            logger.warn("BTL failed to reconvert Bedrock packs", e);
        }
    }

    /**
     * The pack may sit in either source folder; output always goes to resourcepacks. The old
     * output is deleted first, so if the source is no longer a readable ZIP and convertSingle
     * returns early, no earlier output remains.
     */
    public static void reconvert(Path pack, Logger logger) {
        Path resourcePacksDir = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
        try {
            Files.deleteIfExists(convertedPath(pack, resourcePacksDir));
            convertSingle(pack, resourcePacksDir, logger);
        } catch (IOException e) {
            logger.warn("BTL failed to reconvert {}", pack, e);
        }
    }

    /**
     * Finds the source archive in resourcepacks whose converted file name appears inside the given
     * pack id, compared in lower case, and reconverts it. Example: the id "file/btl-my_pack.zip"
     * contains "btl-my_pack.zip", the output name of "My Pack.mcpack", so that archive is rebuilt
     * and true is returned. Only the first match in directory order is used; false means no match
     * or a scan error.
     */
    public static boolean reconvertConverted(String packId, Logger logger) {
        Path resourcePacksDir = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
        String normalizedId = packId.toLowerCase(Locale.ROOT);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(resourcePacksDir)) {
            for (Path file : stream) {
                if (!isSupportedArchive(file)) {
                    continue;
                }
                Path converted = convertedPath(file, resourcePacksDir);
                if (normalizedId.contains(converted.getFileName().toString().toLowerCase(Locale.ROOT))) {
                    reconvert(file, logger);
                    return true;
                }
            }
        } catch (IOException e) {
            logger.warn("BTL failed to find selected Bedrock pack {}", packId, e);
        }
        return false;
    }

    /**
     * Converts each supported archive in one folder. An unreadable folder is logged and skipped,
     * and per-file errors stay inside convertSingle, so one bad archive does not stop the scan.
     */
    private static void convertFromDirectory(Path sourceDir, Path outputDir, Logger logger) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDir)) {
            for (Path file : stream) {
                if (isSupportedArchive(file)) {
                    convertSingle(file, outputDir, logger);
                }
            }
        } catch (IOException e) {
            logger.warn("BTL failed to scan {}", sourceDir, e);
        }
    }

    private static void startWatcher(Path sourceDir, Path outputDir, Logger logger) {
        // The thread name carries the watched folder name so log lines from the two watchers can
        // be told apart.
        Thread thread = new Thread(() -> watchLoop(sourceDir, outputDir, logger), "BTL-PackWatcher-" + sourceDir.getFileName());
        // A daemon thread never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Creates both folders so registration works on a fresh install, then blocks on take() until
     * create or modify events arrive. Each matching file waits 500 ms and is converted on this
     * thread, so events are handled one at a time; a copy producing several modify events can
     * convert the same file more than once. An interrupt ends the loop, as does a key that can no
     * longer be reset; any other exception stops the watcher with a warning.
     */
    private static void watchLoop(Path sourceDir, Path outputDir, Logger logger) {
        try {
            Files.createDirectories(sourceDir);
            Files.createDirectories(outputDir);
            try (WatchService service = sourceDir.getFileSystem().newWatchService()) {
                sourceDir.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
                while (true) {
                    WatchKey key = service.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // Overflow events carry no file name, and a context that is not a Path
                        // cannot be resolved, so both are skipped.
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW || !(event.context() instanceof Path relative)) {
                            continue;
                        }
                        Path file = sourceDir.resolve(relative);
                        if (!isSupportedArchive(file)) {
                            continue;
                        }
                        try {
                            // Give the copy a moment to finish before reading the archive
                            Thread.sleep(500L);
                            convertSingle(file, outputDir, logger);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    // The key must be reset after draining its events or it stops delivering;
                    // false means the directory can no longer be watched.
                    if (!key.reset()) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("BTL watcher stopped for {}", sourceDir, e);
        }
    }

    /**
     * Runs the whole conversion for one archive. The RUNNING entry is added before any check and
     * removed in finally, so a second caller for the same file returns at once instead of writing
     * the same output concurrently. Step order matters: textures run first so copiedTextures is
     * filled before the atlas, runtime-model and flipbook steps resolve names, and because written
     * keeps the first entry per path, earlier steps win over later ones that target the same file.
     * Failures are logged, not thrown.
     */
    private static void convertSingle(Path input, Path outputDir, Logger logger) {
        Path normalized = input.toAbsolutePath().normalize();
        if (!RUNNING.add(normalized)) {
            return;
        }
        try {
            // Checked after claiming the file, so a file removed or replaced by a non-ZIP since it
            // was seen is skipped quietly.
            if (!Files.isRegularFile(input) || !looksLikeZip(input)) {
                return;
            }
            Path output = convertedPath(input, outputDir);
            // Stops when an input would name its own output, since opening the output below
            // truncates the file being read.
            if (normalized.equals(output.toAbsolutePath().normalize())) {
                return;
            }
            // Files.newOutputStream with default options truncates an existing output of the same
            // name. Resources close in reverse order, so the output archive is finished before the
            // source ZIP is closed.
            try (ZipFile zip = new ZipFile(input.toFile());
                 ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(output))) {
                PackInfo info = readPackInfo(zip);
                Set<String> written = new HashSet<>();
                Map<String, String> copiedTextures = new HashMap<>();
                // pack.mcmeta and pack.png are written first, so they claim these fixed names
                // before any other step.
                writeString(out, written, "pack.mcmeta", packMeta(info));
                copyIcon(zip, out, written);
                convertTextures(zip, out, written, copiedTextures, logger);
                convertTextureMetadata(zip, out, written);
                convertTextureAtlas(zip, out, written, copiedTextures, true, logger);
                convertTextureAtlas(zip, out, written, copiedTextures, false, logger);
                convertRuntimeModelMetadata(zip, out, written, copiedTextures, logger);
                convertFlipbookAnimations(zip, out, written, copiedTextures, logger);
                convertGeometry(zip, out, written);
                convertSounds(zip, out, written, logger);
                convertLang(zip, out, written, logger);
            }
            logger.info("BTL converted {} to {}", input.getFileName(), output.getFileName());
        } catch (Exception e) {
            logger.error("BTL failed to convert {}", input.getFileName(), e);
        } finally {
            RUNNING.remove(normalized);
        }
    }

    /**
     * Takes the first entry in archive order whose logical name is, or ends with "/" and, any of
     * the three names, and stores it as pack.png.
     */
    private static void copyIcon(ZipFile zip, ZipOutputStream out, Set<String> written) throws IOException {
        ZipEntry icon = findEntry(zip, "pack_icon.png", "pack.png", "icon.png");
        if (icon != null) {
            writeEntry(out, written, "pack.png", zip, icon);
        }
    }

    /**
     * Main image pass. Each image under a known Bedrock folder is mapped to its Java path, turned
     * into PNG bytes and written with every alias, sprite, model and animation derived from it.
     * Keys with and without extension are recorded, so "textures/blocks/dirt" and
     * "blocks/dirt.png" both resolve to "minecraft:block/dirt". UI pieces collect in hudPieces for
     * the hotbar stitch after the loop; the one-element array lets writeDefaultFontProvider
     * remember across iterations that the font is done.
     */
    private static void convertTextures(ZipFile zip, ZipOutputStream out, Set<String> written, Map<String, String> copiedTextures, Logger logger) throws IOException {
        Map<String, byte[]> hudPieces = new HashMap<>();
        boolean[] defaultFontWritten = new boolean[1];
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String path = logicalName(entry.getName());
            String lower = path.toLowerCase(Locale.ROOT);
            // When a wrapper prefix was cut, logicalName skips its textures search, so
            // "resources/subpacks/night/textures/sky/sky.png" arrives as
            // "subpacks/night/textures/sky/sky.png" and is rooted here to "textures/sky/sky.png".
            String rootedPath = rootedTexturePath(path);
            if (!isImage(lower)) {
                continue;
            }
            // Images in any debug folder are never converted.
            if (lower.contains("/debug/")) {
                continue;
            }

            // mapTexturePath returns null for folders it does not recognise, so such images are
            // dropped rather than copied under guessed paths.
            String mapped = mapTexturePath(rootedPath);
            if (mapped == null) {
                continue;
            }
            // Every output texture is PNG: readImage re-encodes TGA and JPEG data, and this
            // changes only the name to match.
            String finalPath = normalizePngPath(mapped);
            byte[] data = readImage(zip, entry, lower, logger);
            if (data == null) {
                continue;
            }
            // Only the end crystal item texture is altered; every other image keeps the bytes from
            // readImage.
            data = transformSpecialItemTexture(finalPath, data, logger);

            writeBytes(out, written, finalPath, data);
            writeTextureItemModel(out, written, finalPath);
            writeParticleDefinition(out, written, finalPath);
            writeParticleAliases(out, written, finalPath, data);
            writeArmorTextureAliases(out, written, finalPath, data);
            writeBlockEntityAliases(out, written, finalPath, data);
            writeCustomSkyAliases(out, written, entry.getName(), rootedPath, data);
            // writeHudSprites receives the logical path, but only its file name matters there.
            writeHudSprites(out, written, path, data, logger);
            writeBedrockUiSprite(out, written, rootedPath, data, hudPieces, logger);
            writeGrassSideComposite(zip, out, written, rootedPath, data, logger);
            writeDefaultFontProvider(out, written, finalPath, defaultFontWritten);
            // Both keys map to the same id, e.g. "blocks/dirt.png" and "blocks/dirt" to
            // "minecraft:block/dirt".
            copiedTextures.put(textureKey(rootedPath), textureId(finalPath));
            copiedTextures.put(textureKey(stripExtension(rootedPath)), textureId(finalPath));
            // The .mcmeta generated here for tall images comes before the pack's own .mcmeta
            // files, which convertTextureMetadata copies later and which are then skipped for the
            // same path.
            maybeWriteAnimation(zip, entry, out, written, lower, finalPath, logger);
        }
        // Runs once after all images because it needs every piece from hotbar_0 to hotbar_8; if a
        // hotbar sprite was already written, the stitched one is skipped.
        writeHotbarFromPieces(out, written, hudPieces, logger);
    }

    /**
     * Reads each terrain_texture.json (blocks) or item_texture.json (items) anywhere in the
     * archive and writes the first texture of every texture_data entry under the entry's mapped
     * Java name. Because the main pass ran first, files it already wrote under the same name are
     * kept and this copy is skipped. For items, a flat generated item model and item definition
     * are added. Entries whose image cannot be found or decoded are skipped without a message.
     */
    private static void convertTextureAtlas(ZipFile zip, ZipOutputStream out, Set<String> written, Map<String, String> copiedTextures, boolean blocks, Logger logger) throws IOException {
        String fileName = blocks ? "terrain_texture.json" : "item_texture.json";
        for (ZipEntry atlasEntry : findEntriesEnding(zip, fileName)) {
            JsonObject root = readJson(zip, atlasEntry, logger);
            if (root == null || !root.has("texture_data") || !root.get("texture_data").isJsonObject()) {
                continue;
            }

            for (Map.Entry<String, JsonElement> texture : root.getAsJsonObject("texture_data").entrySet()) {
                // The atlas key, not the image file name, decides the Java name, e.g. key
                // "leaves_oak" gives "oak_leaves" whatever the source image is called.
                String javaName = blocks ? mapBlockName(texture.getKey()) : mapItemName(texture.getKey());
                String source = firstTexture(texture.getValue());
                if (source == null) {
                    continue;
                }

                ZipEntry image = findImage(zip, source);
                if (image == null) {
                    continue;
                }

                String target = "assets/minecraft/textures/" + (blocks ? "block/" : "item/") + javaName + ".png";
                byte[] data = readImage(zip, image, image.getName().toLowerCase(Locale.ROOT), logger);
                if (data == null) {
                    continue;
                }
                writeBytes(out, written, target, data);
                // Records the source path as the atlas gives it, so runtime models that reference
                // the same path resolve to this target.
                copiedTextures.put(textureKey(source), textureId(target));
                if (!blocks) {
                    writeItemModel(out, written, javaName, textureId(target), false);
                }
            }
        }
    }

    /**
     * Copies pack-supplied animation metadata beside the mapped texture, turning ".tga.mcmeta"
     * targets into ".png.mcmeta". Example: "textures/blocks/water_still.tga.mcmeta" becomes
     * "assets/minecraft/textures/block/water_still.png.mcmeta". Metadata already generated by the
     * texture pass for the same path keeps priority.
     */
    private static void convertTextureMetadata(ZipFile zip, ZipOutputStream out, Set<String> written) throws IOException {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String path = logicalName(entry.getName());
            String lower = path.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".png.mcmeta") && !lower.endsWith(".tga.mcmeta")) {
                continue;
            }

            String texturePath = path.substring(0, path.length() - ".mcmeta".length());
            String mapped = mapTexturePath(texturePath);
            if (mapped == null) {
                continue;
            }

            try (InputStream input = zip.getInputStream(entry)) {
                writeBytes(out, written, normalizePngPath(mapped) + ".mcmeta", input.readAllBytes());
            }
        }
    }

    /**
     * Writes a one-layer item model with the handheld parent for tools and the generated parent
     * otherwise, then an item definition pointing at it. Example: item "diamond_sword" with
     * texture "minecraft:item/diamond_sword" writes models/item/diamond_sword.json and
     * items/diamond_sword.json.
     */
    private static void writeItemModel(ZipOutputStream out, Set<String> written, String itemName, String textureId, boolean handheld) throws IOException {
        JsonObject model = new JsonObject();
        JsonObject textures = new JsonObject();
        model.addProperty("parent", handheld ? "minecraft:item/handheld" : "minecraft:item/generated");
        textures.addProperty("layer0", textureId);
        model.add("textures", textures);
        writeString(out, written, "assets/minecraft/models/item/" + sanitize(itemName) + ".json", GSON.toJson(model));
        writeItemDefinition(out, written, itemName, "minecraft:item/" + sanitize(itemName));
    }

    /**
     * Only textures that landed in the item folder get models; the item name is the sanitized file
     * name, so "item/bow_pulling_0.png" also gets an item definition named "bow_pulling_0".
     */
    private static void writeTextureItemModel(ZipOutputStream out, Set<String> written, String finalPath) throws IOException {
        String prefix = "assets/minecraft/textures/item/";
        if (!finalPath.startsWith(prefix)) {
            return;
        }
        String itemName = sanitize(stripExtension(filename(finalPath)));
        writeItemModel(out, written, itemName, textureId(finalPath), isHandheldItem(itemName));
    }

    // The end crystal texture is an 8x8 tile sheet; the last partly transparent tile becomes the item icon.
    private static byte[] transformSpecialItemTexture(String finalPath, byte[] data, Logger logger) {
        // Matched on the final Java path, so any source that maps to item/end_crystal.png is
        // sliced.
        if (!finalPath.endsWith("/textures/item/end_crystal.png")) {
            return data;
        }

        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            // Only square sheets of at least 64 px whose side splits into 8 tiles are sliced; any
            // other shape, or undecodable bytes, keeps the original texture. Example: 64x64 gives
            // 8 px tiles, 128x128 gives 16 px tiles.
            if (image == null || image.getWidth() != image.getHeight() || image.getWidth() < 64 || image.getWidth() % 8 != 0) {
                return data;
            }

            int tile = image.getWidth() / 8;
            int bestX = -1;
            int bestY = -1;
            int bestPixels = 0;
            // Tiles are scanned row by row, left to right, and every qualifying tile replaces the
            // earlier choice, so the result is the last tile in that order with some but not all
            // pixels opaque.
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    int pixels = opaquePixels(image, x * tile, y * tile, tile, tile);
                    // Fully empty and fully opaque tiles are both rejected.
                    if (pixels <= 0 || pixels >= tile * tile) {
                        continue;
                    }
                    if (y > bestY || (y == bestY && x > bestX)) {
                        bestX = x;
                        bestY = y;
                        bestPixels = pixels;
                    }
                }
            }

            // No partly transparent tile was found, so the sheet is kept unchanged.
            if (bestPixels == 0) {
                return data;
            }

            BufferedImage icon = new BufferedImage(tile, tile, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = icon.createGraphics();
            graphics.drawImage(image.getSubimage(bestX * tile, bestY * tile, tile, tile), 0, 0, null);
            graphics.dispose();
            return writePng(icon);
        } catch (Exception e) {
            logger.warn("BTL failed to extract end crystal item icon", e);
            return data;
        }
    }

    /**
     * Counts pixels whose alpha, the top byte of getRGB's ARGB value, exceeds 8, so nearly
     * invisible pixels count as transparent.
     */
    private static int opaquePixels(BufferedImage image, int startX, int startY, int width, int height) {
        int pixels = 0;
        for (int y = startY; y < startY + height; y++) {
            for (int x = startX; x < startX + width; x++) {
                if ((image.getRGB(x, y) >>> 24) > 8) {
                    pixels++;
                }
            }
        }
        return pixels;
    }

    /**
     * Writes a particle definition naming each particle texture, e.g. "particle/flame.png" gives
     * particles/flame.json listing "minecraft:flame". The shared "particles" sheet is skipped
     * because writeParticleAliases slices it.
     */
    private static void writeParticleDefinition(ZipOutputStream out, Set<String> written, String finalPath) throws IOException {
        String prefix = "assets/minecraft/textures/particle/";
        if (!finalPath.startsWith(prefix)) {
            return;
        }
        String name = sanitize(stripExtension(filename(finalPath)));
        if (name.equals("particles")) {
            return;
        }

        JsonObject root = new JsonObject();
        JsonArray textures = new JsonArray();
        textures.add("minecraft:" + name);
        root.add("textures", textures);
        writeString(out, written, "assets/minecraft/particles/" + name + ".json", GSON.toJson(root));
    }

    /**
     * Builds the totem particle's glitter frames from whatever source the pack offers. The
     * "particles" sheet is sliced; a totem image without a frame suffix is copied to all eight
     * frames; names like "generic_3", "totem_3" or "sparkle_3" become the matching "glitter_3".
     * The first write per path wins, so whichever source comes first in archive order supplies
     * each frame.
     */
    private static void writeParticleAliases(ZipOutputStream out, Set<String> written, String finalPath, byte[] data) throws IOException {
        String prefix = "assets/minecraft/textures/particle/";
        if (!finalPath.startsWith(prefix)) {
            return;
        }
        String name = sanitize(stripExtension(filename(finalPath)));
        if (name.equals("particles")) {
            writeParticleSheetAliases(out, written, data);
            return;
        }
        // "totem_5" matches ".*_[0-7]" and falls through to the per-frame case below, while
        // "totem" or "totem_glow" does not and is copied eight times.
        if (name.contains("totem") && !name.matches(".*_[0-7]")) {
            for (int i = 0; i < 8; i++) {
                writeBytes(out, written, prefix + "glitter_" + i + ".png", data);
            }
            writeTotemParticleDefinition(out, written);
            return;
        }
        if (!name.matches("(?:generic|totem|sparkle)_[0-7]")) {
            return;
        }

        // The digit after the last underscore is the frame index, e.g. "sparkle_6" fills
        // glitter_6.
        String index = name.substring(name.lastIndexOf('_') + 1);
        writeBytes(out, written, prefix + "glitter_" + index + ".png", data);
        JsonObject root = new JsonObject();
        JsonArray textures = new JsonArray();
        // Same content as writeTotemParticleDefinition, so the file is identical whichever writes
        // it first.
        for (int i = 7; i >= 0; i--) {
            textures.add("minecraft:glitter_" + i);
        }
        root.add("textures", textures);
        writeString(out, written, "assets/minecraft/particles/totem_of_undying.json", GSON.toJson(root));
    }

    /**
     * Cuts the top row of the shared particle sheet into square tiles one sixteenth of its width
     * and copies tiles 1 to 8 to glitter_0 to glitter_7, skipping tile 0. Example: a 128 px wide
     * sheet gives 8 px tiles taken from x = 8, 16, ..., 64. The loop stops if a tile would start
     * past the right edge, and tile height is capped at the sheet height.
     */
    private static void writeParticleSheetAliases(ZipOutputStream out, Set<String> written, byte[] data) throws IOException {
        BufferedImage sheet = ImageIO.read(new ByteArrayInputStream(data));
        if (sheet == null || sheet.getWidth() < 16 || sheet.getHeight() < 8) {
            return;
        }

        int tile = Math.max(1, sheet.getWidth() / 16);
        for (int i = 0; i < 8 && (i + 1) * tile < sheet.getWidth(); i++) {
            BufferedImage image = sheet.getSubimage((i + 1) * tile, 0, tile, Math.min(tile, sheet.getHeight()));
            writeBytes(out, written, "assets/minecraft/textures/particle/glitter_" + i + ".png", writePng(image));
        }
        writeTotemParticleDefinition(out, written);
    }

    /**
     * Lists glitter_7 down to glitter_0 for the totem effect.
     */
    private static void writeTotemParticleDefinition(ZipOutputStream out, Set<String> written) throws IOException {
        JsonObject root = new JsonObject();
        JsonArray textures = new JsonArray();
        for (int i = 7; i >= 0; i--) {
            textures.add("minecraft:glitter_" + i);
        }
        root.add("textures", textures);
        writeString(out, written, "assets/minecraft/particles/totem_of_undying.json", GSON.toJson(root));
    }

    /**
     * Item definition of type "minecraft:model" pointing at the given model id, stored under the
     * sanitized item name.
     */
    private static void writeItemDefinition(ZipOutputStream out, Set<String> written, String itemName, String modelId) throws IOException {
        JsonObject root = new JsonObject();
        JsonObject model = new JsonObject();
        model.addProperty("type", "minecraft:model");
        model.addProperty("model", modelId);
        root.add("model", model);
        writeString(out, written, "assets/minecraft/items/" + sanitize(itemName) + ".json", GSON.toJson(root));
    }

    /**
     * Runs attachables, then item files, then client entities. Because written keeps the first
     * file per path, an attachable's model beats an item file's or entity's for the same item
     * name, and item models already written by the texture passes beat all three.
     */
    private static void convertRuntimeModelMetadata(ZipFile zip, ZipOutputStream out, Set<String> written, Map<String, String> copiedTextures, Logger logger) throws IOException {
        convertAttachableItemModels(zip, out, written, copiedTextures, logger);
        convertItemRuntimeModels(zip, out, written, copiedTextures, logger);
        convertEntityRuntimeModels(zip, out, written, copiedTextures, logger);
    }

    /**
     * Every file under attachables/ is parsed whatever its extension; readJson logs and skips
     * unparsable ones. The item name comes from the description identifier, or from the file name
     * when the identifier is missing.
     */
    private static void convertAttachableItemModels(ZipFile zip, ZipOutputStream out, Set<String> written, Map<String, String> copiedTextures, Logger logger) throws IOException {
        for (ZipEntry entry : findEntriesUnder(zip, "attachables/")) {
            JsonObject root = readJson(zip, entry, logger);
            if (root == null) {
                continue;
            }
            JsonObject attachable = objectOr(root, "minecraft:attachable");
            if (attachable == null) {
                continue;
            }
            JsonObject description = objectOr(attachable, "description");
            if (description == null) {
                continue;
            }
            writeRuntimeItemMetadata(out, written, copiedTextures, description, entry, itemNameFromIdentifier(stringOr(description, "identifier", null), entry));
        }
    }

    /**
     * Accepts both the wrapped "minecraft:item" form and a bare top-level description.
     */
    private static void convertItemRuntimeModels(ZipFile zip, ZipOutputStream out, Set<String> written, Map<String, String> copiedTextures, Logger logger) throws IOException {
        for (ZipEntry entry : findEntriesUnder(zip, "items/")) {
            String path = logicalName(entry.getName()).toLowerCase(Locale.ROOT);
            if (!path.endsWith(".json")) {
                continue;
            }
            JsonObject root = readJson(zip, entry, logger);
            if (root == null) {
                continue;
            }
            JsonObject item = objectOr(root, "minecraft:item");
            JsonObject description = item == null ? null : objectOr(item, "description");
            if (description == null) {
                description = objectOr(root, "description");
            }
            if (description == null) {
                continue;
            }
            writeRuntimeItemMetadata(out, written, copiedTextures, description, entry, itemNameFromIdentifier(stringOr(description, "identifier", null), entry));
        }
    }

    /**
     * For each client entity whose description has geometry and textures objects, writes its
     * runtime metadata to entity_models and also registers it as an item under the name
     * entityItemName gives.
     */
    private static void convertEntityRuntimeModels(ZipFile zip, ZipOutputStream out, Set<String> written, Map<String, String> copiedTextures, Logger logger) throws IOException {
        for (ZipEntry entry : findEntriesUnder(zip, "entity/")) {
            String path = logicalName(entry.getName()).toLowerCase(Locale.ROOT);
            if (!path.endsWith(".json")) {
                continue;
            }
            JsonObject root = readJson(zip, entry, logger);
            if (root == null) {
                continue;
            }
            JsonObject clientEntity = objectOr(root, "minecraft:client_entity");
            JsonObject description = clientEntity == null ? null : objectOr(clientEntity, "description");
            if (description == null) {
                continue;
            }
            String identifier = stringOr(description, "identifier", null);
            // The entity name also goes through the item name table inside itemNameFromIdentifier,
            // so "minecraft:ender_crystal" already becomes "end_crystal" here.
            String entityName = itemNameFromIdentifier(identifier, entry);
            JsonObject metadata = runtimeMetadata(copiedTextures, description, identifier);
            if (entityName == null || !hasRuntimeModel(metadata)) {
                continue;
            }
            writeString(out, written, "assets/bedrocktextureloader/entity_models/" + entityName + ".json", GSON.toJson(metadata));
            writeRuntimeItemMetadata(out, written, copiedTextures, description, entry, entityItemName(entityName));
        }
    }

    /**
     * Builds runtime metadata and, only when it has geometry and textures objects, writes an item
     * model from the default texture or the first string texture, the item definition, and the
     * metadata file tagged with "minecraft:<item>". A null itemName falls back to the identifier
     * or the entry's file name. Example: identifier "minecraft:totem" gives item
     * "totem_of_undying".
     */
    private static void writeRuntimeItemMetadata(ZipOutputStream out, Set<String> written, Map<String, String> copiedTextures, JsonObject description, ZipEntry entry, String itemName) throws IOException {
        if (description == null) {
            return;
        }
        String identifier = stringOr(description, "identifier", null);
        if (itemName == null) {
            itemName = itemNameFromIdentifier(identifier, entry);
        }
        if (itemName == null) {
            return;
        }
        JsonObject metadata = runtimeMetadata(copiedTextures, description, identifier);
        if (!hasRuntimeModel(metadata)) {
            return;
        }
        metadata.addProperty("item", "minecraft:" + itemName);
        JsonObject textures = objectOr(metadata, "textures");
        if (textures != null) {
            String textureId = firstRuntimeTexture(textures);
            if (textureId != null) {
                writeItemModel(out, written, itemName, textureId, isHandheldItem(itemName));
            }
        }
        writeItemDefinition(out, written, itemName, "minecraft:item/" + itemName);
        writeString(out, written, "assets/bedrocktextureloader/item_models/" + itemName + ".json", GSON.toJson(metadata));
    }

    /**
     * Deep-copies the render-related sections so the output metadata shares no nodes with the
     * parsed source, and rewrites each string texture to a Java texture id through
     * resolveTextureId; non-string texture values are dropped.
     */
    private static JsonObject runtimeMetadata(Map<String, String> copiedTextures, JsonObject description, String identifier) {
        JsonObject metadata = new JsonObject();
        if (identifier != null) {
            metadata.addProperty("bedrock_identifier", identifier);
        }
        copyObject(description, metadata, "geometry");
        copyObject(description, metadata, "materials");
        copyObject(description, metadata, "animations");
        copyObject(description, metadata, "animation_controllers");
        copyObject(description, metadata, "scripts");
        copyObject(description, metadata, "render_controllers");
        JsonObject textures = objectOr(description, "textures");
        if (textures != null) {
            JsonObject mappedTextures = new JsonObject();
            for (Map.Entry<String, JsonElement> texture : textures.entrySet()) {
                if (!texture.getValue().isJsonPrimitive()) {
                    continue;
                }
                String source = texture.getValue().getAsString();
                mappedTextures.addProperty(texture.getKey(), resolveTextureId(copiedTextures, source));
            }
            metadata.add("textures", mappedTextures);
        }
        return metadata;
    }

    /**
     * Both sections must be JSON objects; an array-valued geometry counts as missing.
     */
    private static boolean hasRuntimeModel(JsonObject metadata) {
        return objectOr(metadata, "geometry") != null && objectOr(metadata, "textures") != null;
    }

    /**
     * Prefers the "default" key, otherwise the first primitive value in the object's insertion
     * order, which Gson keeps.
     */
    private static String firstRuntimeTexture(JsonObject textures) {
        String defaultTexture = stringOr(textures, "default", null);
        if (defaultTexture != null) {
            return defaultTexture;
        }
        for (JsonElement element : textures.asMap().values()) {
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            }
        }
        return null;
    }

    /**
     * Resolves a Bedrock texture reference in four steps: a texture already written by this
     * conversion, a namespaced id kept as is, a path mapped like archive images (adding ".png"
     * when no image extension is given), and finally "minecraft:" plus the lower-case key.
     * Example: an uncopied "textures/entity/endercrystal/endercrystal" maps to
     * "minecraft:entity/end_crystal/end_crystal".
     */
    private static String resolveTextureId(Map<String, String> copiedTextures, String source) {
        String mapped = copiedTextures.get(textureKey(source));
        if (mapped != null) {
            return mapped;
        }
        if (source.indexOf(':') >= 0) {
            return source;
        }
        String normalized = normalize(source);
        if (!normalized.endsWith(".png") && !normalized.endsWith(".tga") && !normalized.endsWith(".jpg") && !normalized.endsWith(".jpeg")) {
            normalized += ".png";
        }
        String mappedPath = mapTexturePath(normalized);
        return mappedPath == null ? "minecraft:" + textureKey(source) : textureId(normalizePngPath(mappedPath));
    }

    /**
     * Folds several entity names onto the item they stand for; all others pass through unchanged.
     */
    private static String entityItemName(String entityName) {
        return switch (entityName) {
            case "end_crystal", "ender_crystal", "crystal" -> "end_crystal";
            case "totem", "totem_of_undying" -> "totem_of_undying";
            default -> entityName;
        };
    }

    /**
     * Example: "My Pack.mcpack" gives "btl-my_pack.zip"; the "btl-" prefix is what
     * isSupportedArchive and isConvertedPack key on. Sources differing only in extension, like
     * "a.mcpack" and "a.zip", share one output name.
     */
    private static Path convertedPath(Path input, Path outputDir) {
        String outputName = "btl-" + sanitize(stripExtension(input.getFileName().toString())) + ".zip";
        return outputDir.resolve(outputName);
    }

    /**
     * Copies layered armor textures into the equipment layout: "_layer_1" to humanoid, "_layer_2"
     * to humanoid_leggings, and their "_overlay" variants alongside with an "_overlay" suffix.
     * Example: "diamond_layer_1.png" also becomes entity/equipment/humanoid/diamond.png.
     */
    private static void writeArmorTextureAliases(ZipOutputStream out, Set<String> written, String finalPath, byte[] data) throws IOException {
        String prefix = "assets/minecraft/textures/models/armor/";
        if (!finalPath.startsWith(prefix)) {
            return;
        }

        String file = filename(finalPath);
        String base = stripExtension(file);
        String ext = extension(file);
        // "_layer_1_overlay" does not end with "_layer_1", so the plain checks never catch overlay
        // names.
        if (base.endsWith("_layer_1")) {
            String material = base.substring(0, base.length() - "_layer_1".length());
            writeBytes(out, written, "assets/minecraft/textures/entity/equipment/humanoid/" + material + ext, data);
        } else if (base.endsWith("_layer_2")) {
            String material = base.substring(0, base.length() - "_layer_2".length());
            writeBytes(out, written, "assets/minecraft/textures/entity/equipment/humanoid_leggings/" + material + ext, data);
        } else if (base.endsWith("_layer_1_overlay")) {
            String material = base.substring(0, base.length() - "_layer_1_overlay".length());
            writeBytes(out, written, "assets/minecraft/textures/entity/equipment/humanoid/" + material + "_overlay" + ext, data);
        } else if (base.endsWith("_layer_2_overlay")) {
            String material = base.substring(0, base.length() - "_layer_2_overlay".length());
            writeBytes(out, written, "assets/minecraft/textures/entity/equipment/humanoid_leggings/" + material + "_overlay" + ext, data);
        }
    }

    /**
     * Chest textures found among blocks or under entity/chest are copied to the Java chest names.
     * Block textures return early and never reach the entity checks, which alone cover the trapped
     * double and christmas variants.
     */
    private static void writeBlockEntityAliases(ZipOutputStream out, Set<String> written, String finalPath, byte[] data) throws IOException {
        String prefix = "assets/minecraft/textures/entity/chest/";
        if (finalPath.startsWith("assets/minecraft/textures/block/")) {
            String blockBase = stripExtension(filename(finalPath));
            String ext = extension(finalPath);
            if (blockBase.equals("chest") || blockBase.equals("normal_chest") || blockBase.equals("chest_normal")) {
                writeBytes(out, written, prefix + "normal" + ext, data);
            } else if (blockBase.equals("trapped_chest") || blockBase.equals("chest_trapped")) {
                writeBytes(out, written, prefix + "trapped" + ext, data);
            } else if (blockBase.equals("ender_chest") || blockBase.equals("end_chest")) {
                writeBytes(out, written, prefix + "ender" + ext, data);
            } else if (blockBase.equals("double_chest") || blockBase.equals("large_chest")) {
                writeBytes(out, written, prefix + "normal_double" + ext, data);
            }
            return;
        }

        if (!finalPath.startsWith(prefix)) {
            return;
        }

        String file = filename(finalPath);
        String ext = extension(file);
        String base = stripExtension(file);
        if (base.equals("normal") || base.equals("chest") || base.equals("normal_chest") || base.equals("chest_normal")) {
            writeBytes(out, written, prefix + "normal" + ext, data);
        } else if (base.equals("trapped") || base.equals("trapped_chest") || base.equals("chest_trapped")) {
            writeBytes(out, written, prefix + "trapped" + ext, data);
        } else if (base.equals("ender") || base.equals("ender_chest") || base.equals("end_chest")) {
            writeBytes(out, written, prefix + "ender" + ext, data);
        } else if (base.equals("double_normal") || base.equals("normal_double") || base.equals("double_chest") || base.equals("large_chest")) {
            writeBytes(out, written, prefix + "normal_double" + ext, data);
        } else if (base.equals("double_trapped") || base.equals("trapped_double")) {
            writeBytes(out, written, prefix + "trapped_double" + ext, data);
        } else if (base.equals("christmas_chest")) {
            writeBytes(out, written, prefix + "christmas" + ext, data);
        } else if (base.equals("christmas_double")) {
            writeBytes(out, written, prefix + "christmas_double" + ext, data);
        }
    }

    /**
     * Handles images under textures/environment or textures/sky: known names are copied to the
     * environment folder, and sky images are written as cube faces for their subpack variant. A
     * numbered or directional image fills one face; a single whole-sky image fills all six.
     */
    private static void writeCustomSkyAliases(ZipOutputStream out, Set<String> written, String sourcePath, String rootedPath, byte[] data) throws IOException {
        String lower = rootedPath.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("textures/environment/") && !lower.startsWith("textures/sky/")) {
            return;
        }
        String file = filename(rootedPath);
        String base = stripExtension(file).toLowerCase(Locale.ROOT);
        if (base.equals("sun") || base.equals("moon_phases") || base.equals("clouds") || base.equals("end_sky") || base.equals("rain") || base.equals("snow")) {
            writeBytes(out, written, "assets/minecraft/textures/environment/" + base + ".png", data);
        }

        // The variant comes from the archive entry name, because the subpack folder has already
        // been cut from rootedPath, and from the logical name too when no wrapper folder matched.
        String variant = skyVariant(sourcePath);
        int face = skyFace(lower, base);
        if (face >= 0) {
            writeSkyFace(out, written, variant, face, data);
            return;
        }
        // A single sky image is used for every cube face
        if (base.equals("sky") || base.equals("bluesky") || base.equals("blue_sky") || base.equals("overworld_sky")) {
            for (int i = 0; i < 6; i++) {
                writeSkyFace(out, written, variant, i, data);
            }
        }
    }

    /**
     * Maps a sky image to a cube face 0 to 5 in the order front, right, back, left, up, down. A
     * trailing digit counts only if the path mentions cubemap, skybox, panorama or a /sky/ folder;
     * otherwise the base name must be a direction word. Example: "textures/sky/cubemap_3.png"
     * gives 3 and "textures/environment/top.png" gives 4.
     */
    private static int skyFace(String lower, String base) {
        int digit = trailingDigit(base);
        if (digit >= 0 && digit <= 5 && (lower.contains("cubemap") || lower.contains("skybox") || lower.contains("panorama") || lower.contains("/sky/"))) {
            return digit;
        }
        return switch (base) {
            case "front", "south", "zpos", "posz", "pz" -> 0;
            case "right", "east", "xpos", "posx", "px" -> 1;
            case "back", "north", "zneg", "negz", "nz" -> 2;
            case "left", "west", "xneg", "negx", "nx" -> 3;
            case "up", "top", "ypos", "posy", "py" -> 4;
            case "down", "bottom", "yneg", "negy", "ny" -> 5;
            default -> -1;
        };
    }

    /**
     * Every face goes to this loader's own sky folder; face 0 also feeds two custom-sky folder
     * layouts, each with an image and a properties file, so only the front image reaches those.
     */
    private static void writeSkyFace(ZipOutputStream out, Set<String> written, String variant, int face, byte[] data) throws IOException {
        writeBytes(out, written, "assets/bedrocktextureloader/textures/sky/" + variant + "/cubemap_" + face + ".png", data);
        if (face == 0) {
            String skyTexture = "assets/minecraft/optifine/sky/world0/btl_" + variant + ".png";
            writeBytes(out, written, skyTexture, data);
            writeString(out, written, "assets/minecraft/optifine/sky/world0/btl_" + variant + ".properties", skyProperties(variant, "btl_" + variant + ".png"));
            writeBytes(out, written, "assets/minecraft/mcpatcher/sky/world0/btl_" + variant + ".png", data);
            writeString(out, written, "assets/minecraft/mcpatcher/sky/world0/btl_" + variant + ".properties", skyProperties(variant, "btl_" + variant + ".png"));
        }
    }

    /**
     * Slices a classic "icons" HUD sheet into single sprites. Coordinates are for a 256 px wide
     * sheet and writeHudCrop scales them; a crop falling outside the sheet is skipped on its own.
     * Any sprite path already written earlier in the conversion keeps its first content.
     */
    private static void writeHudSprites(ZipOutputStream out, Set<String> written, String sourcePath, byte[] data, Logger logger) {
        String file = stripExtension(filename(sourcePath)).toLowerCase(Locale.ROOT);
        if (!file.equals("icons")) {
            return;
        }

        try {
            BufferedImage sheet = ImageIO.read(new ByteArrayInputStream(data));
            if (sheet == null) {
                return;
            }

            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/crosshair.png", 0, 0, 16, 16);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/armor_empty.png", 16, 9, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/armor_half.png", 25, 9, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/armor_full.png", 34, 9, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/heart/container.png", 16, 0, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/heart/full.png", 52, 0, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/heart/half.png", 61, 0, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/food_empty.png", 16, 27, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/food_full.png", 52, 27, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/food_half.png", 61, 27, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/air.png", 16, 18, 9, 9);
            writeHudCrop(out, written, sheet, "assets/minecraft/textures/gui/sprites/hud/air_bursting.png", 25, 18, 9, 9);
        } catch (Exception e) {
            logger.warn("BTL failed to slice HUD icons {}", sourcePath, e);
        }
    }

    /**
     * Records every image under textures/ui by base name for the hotbar stitch, then copies known
     * Bedrock UI names to Java HUD sprite paths, each with animation metadata when the image is a
     * vertical strip of frames. The map is keyed by base name only, so a later image with the same
     * name in another ui subfolder replaces the earlier one.
     */
    private static void writeBedrockUiSprite(ZipOutputStream out, Set<String> written, String sourcePath, byte[] data, Map<String, byte[]> hudPieces, Logger logger) {
        String normalized = normalize(sourcePath).toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("textures/ui/")) {
            return;
        }

        String base = stripExtension(filename(normalized));
        hudPieces.put(base, data);
        try {
            switch (base) {
                case "cross_hair", "crosshair" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/crosshair.png", data);
                case "selected_hotbar_slot", "hotbar_selection", "hotbar_selected" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/hotbar_selection.png", data);
                case "hotbar", "hotbar_background", "hotbar_bg" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/hotbar.png", data);
                case "armor_full" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/armor_full.png", data);
                case "armor_half" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/armor_half.png", data);
                case "hunger_full" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/food_full.png", data);
                case "hunger_half" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/food_half.png", data);
                case "hunger_effect_full" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/food_full_hunger.png", data);
                case "hunger_effect_half" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/food_half_hunger.png", data);
                case "bubble" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/air.png", data);
                case "bubble_pop" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/air_bursting.png", data);
                case "experiencebarempty", "experience_bar_empty", "experience_bar_empty_blue", "experiencebarbackground", "experience_bar_background" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/experience_bar_background.png", data);
                case "experiencebarfull", "experience_bar_full", "experience_bar_full_blue", "experience_bar_full_white", "experiencebarprogress", "experience_bar_progress", "xp_bar_full", "xpbarfull" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/experience_bar_progress.png", data);
                case "horse_heart" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/heart/vehicle_full.png", data);
                case "horse_heart_half" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/heart/vehicle_half.png", data);
                case "poison_heart" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/heart/poisoned_full.png", data);
                case "poison_heart_half" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/heart/poisoned_half.png", data);
                case "wither_heart" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/heart/withered_full.png", data);
                case "wither_heart_half" -> writeHudSprite(out, written, "assets/minecraft/textures/gui/sprites/hud/heart/withered_half.png", data);
                default -> {
                }
            }
        } catch (IOException e) {
            logger.warn("BTL failed to map Bedrock UI sprite {}", sourcePath, e);
        }
    }

    /**
     * Uses a frame time of 2 ticks; metadata appears only when the image height is a whole
     * multiple of its frame height.
     */
    private static void writeHudSprite(ZipOutputStream out, Set<String> written, String path, byte[] data) throws IOException {
        writeBytes(out, written, path, data);
        writeAnimationMetadata(out, written, path, data, 2);
    }

    // Builds a Java hotbar from Bedrock's per-slot pieces when all nine slots are present.
    private static void writeHotbarFromPieces(ZipOutputStream out, Set<String> written, Map<String, byte[]> hudPieces, Logger logger) {
        // A missing or undecodable slot piece ends the stitch without output. Caps are optional;
        // the width is the sum of all pieces and the height the tallest slot. Example: 1 px caps
        // and nine 20 px slots give a 182 px wide hotbar.
        try {
            List<BufferedImage> slots = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                byte[] data = hudPieces.get("hotbar_" + i);
                if (data == null) {
                    return;
                }
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image == null) {
                    return;
                }
                slots.add(image);
            }

            BufferedImage start = readOptionalImage(hudPieces.get("hotbar_start_cap"));
            BufferedImage end = readOptionalImage(hudPieces.get("hotbar_end_cap"));
            int height = slots.stream().mapToInt(BufferedImage::getHeight).max().orElse(22);
            int width = (start == null ? 0 : start.getWidth()) + (end == null ? 0 : end.getWidth());
            for (BufferedImage slot : slots) {
                width += slot.getWidth();
            }

            // Pieces are drawn top-aligned, so shorter pieces leave transparent space below them.
            BufferedImage hotbar = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = hotbar.createGraphics();
            int x = 0;
            if (start != null) {
                graphics.drawImage(start, x, 0, null);
                x += start.getWidth();
            }
            for (BufferedImage slot : slots) {
                graphics.drawImage(slot, x, 0, null);
                x += slot.getWidth();
            }
            if (end != null) {
                graphics.drawImage(end, x, 0, null);
            }
            graphics.dispose();
            writeBytes(out, written, "assets/minecraft/textures/gui/sprites/hud/hotbar.png", writePng(hotbar));
        } catch (Exception e) {
            logger.warn("BTL failed to stitch Bedrock hotbar", e);
        }
    }

    /**
     * Null data gives null, as do bytes ImageIO cannot decode.
     */
    private static BufferedImage readOptionalImage(byte[] data) throws IOException {
        return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
    }

    // Bedrock's grass side is only an overlay; Java expects it drawn over dirt.
    private static void writeGrassSideComposite(ZipFile zip, ZipOutputStream out, Set<String> written, String sourcePath, byte[] overlayData, Logger logger) {
        // Tested on the Bedrock base name before mapBlockName renames it, so only images named
        // grass_side are composited.
        String base = stripExtension(filename(sourcePath)).toLowerCase(Locale.ROOT);
        if (!base.equals("grass_side")) {
            return;
        }

        try {
            BufferedImage overlay = ImageIO.read(new ByteArrayInputStream(overlayData));
            // A side texture with no pixel below alpha 250 is treated as complete and left as
            // mapped.
            if (overlay == null || !hasTransparency(overlay)) {
                return;
            }

            // Looks in a blocks folder first, then for any image named dirt; findEntry returns the
            // first archive entry matching any candidate form of the name.
            ZipEntry dirtEntry = findImage(zip, "blocks/dirt");
            if (dirtEntry == null) {
                dirtEntry = findImage(zip, "dirt");
            }
            if (dirtEntry == null) {
                return;
            }

            byte[] dirtData = readImage(zip, dirtEntry, dirtEntry.getName().toLowerCase(Locale.ROOT), logger);
            BufferedImage dirt = dirtData == null ? null : ImageIO.read(new ByteArrayInputStream(dirtData));
            if (dirt == null) {
                return;
            }

            BufferedImage combined = new BufferedImage(overlay.getWidth(), overlay.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = combined.createGraphics();
            // Dirt is stretched to the overlay's size so differing resolutions still line up.
            graphics.drawImage(dirt, 0, 0, overlay.getWidth(), overlay.getHeight(), null);
            graphics.drawImage(overlay, 0, 0, null);
            graphics.dispose();
            writeBytes(out, written, "assets/minecraft/textures/block/grass_block_side.png", writePng(combined));
            // grass_side already maps to grass_block_side_overlay in the main pass, so this write
            // is normally skipped as a duplicate.
            writeBytes(out, written, "assets/minecraft/textures/block/grass_block_side_overlay.png", overlayData);
        } catch (Exception e) {
            logger.warn("BTL failed to composite grass side {}", sourcePath, e);
        }
    }

    /**
     * Returns true at the first pixel with alpha below 250.
     */
    private static boolean hasTransparency(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) >>> 24) < 250) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the default font definition once per conversion, from the first "default8" or
     * "default" font texture. A space provider gives space and no-break space an advance of 4, and
     * a bitmap provider maps the 16 by 16 glyph grid to code points 0 to 255 row by row, so row 2
     * column 1 is code point 33.
     */
    private static void writeDefaultFontProvider(ZipOutputStream out, Set<String> written, String finalPath, boolean[] done) throws IOException {
        if (done[0]) {
            return;
        }
        if (!finalPath.endsWith("/textures/font/default8.png") && !finalPath.endsWith("/textures/font/default.png")) {
            return;
        }

        String file = finalPath.substring("assets/minecraft/textures/".length());
        JsonObject root = new JsonObject();
        JsonArray providers = new JsonArray();
        JsonObject spaces = new JsonObject();
        JsonObject advances = new JsonObject();
        spaces.addProperty("type", "space");
        advances.addProperty(" ", 4);
        advances.addProperty("\u00A0", 4);
        spaces.add("advances", advances);
        providers.add(spaces);

        JsonObject provider = new JsonObject();
        provider.addProperty("type", "bitmap");
        provider.addProperty("file", "minecraft:" + file);
        provider.addProperty("height", 8);
        provider.addProperty("ascent", 7);
        JsonArray chars = new JsonArray();
        for (int row = 0; row < 16; row++) {
            StringBuilder builder = new StringBuilder(16);
            for (int column = 0; column < 16; column++) {
                builder.append((char) (row * 16 + column));
            }
            chars.add(builder.toString());
        }
        provider.add("chars", chars);
        providers.add(provider);
        root.add("providers", providers);
        writeString(out, written, "assets/minecraft/font/default.json", GSON.toJson(root));
        done[0] = true;
    }

    // Coordinates are in 256px sheet units and are scaled to the actual sheet size.
    private static void writeHudCrop(ZipOutputStream out, Set<String> written, BufferedImage sheet, String path, int x, int y, int width, int height) throws IOException {
        // Example: a 512 px sheet gives scale 2, so the 9x9 heart at (16, 0) is read from (32, 0)
        // as 18x18 and drawn down to 9x9; a 300 px sheet rounds to scale 1.
        int scale = Math.max(1, Math.round(sheet.getWidth() / 256.0f));
        int sourceX = x * scale;
        int sourceY = y * scale;
        int sourceWidth = width * scale;
        int sourceHeight = height * scale;
        // Crops reaching past the sheet are skipped, since getSubimage would throw for them.
        if (sourceX < 0 || sourceY < 0 || sourceX + sourceWidth > sheet.getWidth() || sourceY + sourceHeight > sheet.getHeight()) {
            return;
        }

        BufferedImage sprite = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = sprite.createGraphics();
        graphics.drawImage(sheet.getSubimage(sourceX, sourceY, sourceWidth, sourceHeight), 0, 0, width, height, null);
        graphics.dispose();
        writeBytes(out, written, path, writePng(sprite));
    }

    /**
     * Reads the first flipbook_textures.json and writes a .mcmeta for each listed texture. Frame
     * time comes from ticks_per_frame, then frame_time, then 2; blend_frames turns on
     * interpolation. The texture is looked up among those already written, or else mapped like an
     * archive path with ".png" added; entries that map nowhere are skipped. A parse error ends the
     * step with one warning, keeping files already written.
     */
    private static void convertFlipbookAnimations(ZipFile zip, ZipOutputStream out, Set<String> written, Map<String, String> copiedTextures, Logger logger) throws IOException {
        ZipEntry entry = findEntry(zip, "textures/flipbook_textures.json", "flipbook_textures.json");
        if (entry == null) {
            return;
        }

        try (InputStream input = zip.getInputStream(entry);
             Reader reader = new StringReader(new String(input.readAllBytes(), StandardCharsets.UTF_8))) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonArray()) {
                return;
            }
            for (JsonElement element : root.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject flipbook = element.getAsJsonObject();
                String source = stringProperty(flipbook, "flipbook_texture");
                if (source == null || source.isBlank()) {
                    continue;
                }

                String texture = copiedTextures.get(textureKey(source));
                if (texture == null) {
                    String mapped = mapTexturePath(source + ".png");
                    if (mapped == null) {
                        continue;
                    }
                    texture = textureId(normalizePngPath(mapped));
                }

                String path = texturePath(texture);
                if (path == null) {
                    continue;
                }

                JsonObject metadata = new JsonObject();
                JsonObject animation = new JsonObject();
                animation.addProperty("frametime", intProperty(flipbook, "ticks_per_frame", intProperty(flipbook, "frame_time", 2)));
                if (booleanProperty(flipbook, "blend_frames")) {
                    animation.addProperty("interpolate", true);
                }
                metadata.add("animation", animation);
                // A .mcmeta already written for this texture, such as one generated for a tall
                // image, keeps priority over this one.
                writeString(out, written, path + ".mcmeta", GSON.toJson(metadata));
            }
        } catch (Exception e) {
            logger.warn("BTL failed to convert flipbook animations", e);
        }
    }

    /**
     * Copies raw Bedrock model, attachable, animation, controller and render-controller files,
     * plus particle and entity JSON, unchanged under assets/bedrocktextureloader/bedrock/ with
     * their logical paths.
     */
    private static void convertGeometry(ZipFile zip, ZipOutputStream out, Set<String> written) throws IOException {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String path = logicalName(entry.getName());
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.startsWith("models/")
                || lower.startsWith("attachables/")
                || lower.startsWith("animations/")
                || lower.startsWith("animation_controllers/")
                || lower.startsWith("render_controllers/")
                || (lower.startsWith("particles/") && lower.endsWith(".json"))
                || (lower.startsWith("entity/") && lower.endsWith(".json"))) {
                writeEntry(out, written, "assets/bedrocktextureloader/bedrock/" + path, zip, entry);
            }
        }
    }

    /**
     * Builds one sounds.json. Every .ogg under sounds/ is copied to assets/minecraft/sounds, and
     * any whose path mentions totem becomes the sound of item.totem.use, the last such file in
     * archive order winning. Each sound_definitions.json entry with a sounds array is then written
     * under its Java event name and, when different, its Bedrock name. JsonObject.add replaces an
     * existing key, so later definitions override earlier ones, the totem entry included.
     */
    private static void convertSounds(ZipFile zip, ZipOutputStream out, Set<String> written, Logger logger) throws IOException {
        JsonObject sounds = new JsonObject();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String path = soundResourcePath(logicalName(entry.getName()));
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.startsWith("sounds/") && lower.endsWith(".ogg")) {
                writeEntry(out, written, "assets/minecraft/" + path, zip, entry);
                if (lower.contains("totem")) {
                    JsonObject event = new JsonObject();
                    JsonArray eventSounds = new JsonArray();
                    // Example: "sounds/random/totem_pop.ogg" gives "random/totem_pop", relative to
                    // the sounds folder and without extension.
                    eventSounds.add(stripExtension(path.substring("sounds/".length())));
                    event.addProperty("replace", true);
                    event.add("sounds", eventSounds);
                    sounds.add("item.totem.use", event);
                }
            }
        }

        for (ZipEntry defsEntry : findEntriesEnding(zip, "sound_definitions.json")) {
            JsonObject root = readJson(zip, defsEntry, logger);
            if (root == null) {
                continue;
            }
            // Accepts both the wrapped form with a "sound_definitions" object and a flat map of
            // events.
            JsonObject defs = root.has("sound_definitions") && root.get("sound_definitions").isJsonObject()
                ? root.getAsJsonObject("sound_definitions")
                : root;
            for (Map.Entry<String, JsonElement> defEntry : defs.entrySet()) {
                if (!defEntry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject def = defEntry.getValue().getAsJsonObject();
                if (!def.has("sounds") || !def.get("sounds").isJsonArray()) {
                    continue;
                }

                JsonArray javaSounds = new JsonArray();
                for (JsonElement element : def.getAsJsonArray("sounds")) {
                    String sound = soundName(element);
                    if (sound == null) {
                        continue;
                    }
                    // Example: "sounds/mob/zombie/say1.ogg" becomes "mob/zombie/say1"; names
                    // without that prefix keep their path.
                    sound = normalize(sound);
                    if (sound.startsWith("sounds/")) {
                        sound = sound.substring("sounds/".length());
                    }
                    javaSounds.add(stripExtension(sound));
                }
                // Definitions with no usable sound names are left out rather than written with an
                // empty list.
                if (javaSounds.size() == 0) {
                    continue;
                }

                JsonObject event = new JsonObject();
                event.addProperty("replace", true);
                event.add("sounds", javaSounds);
                for (String eventName : soundEventAliases(defEntry.getKey())) {
                    // Each key gets its own copy of the event object.
                    sounds.add(eventName, event.deepCopy());
                }
            }
        }

        // No sounds.json is written when the pack has neither totem sounds nor usable definitions.
        if (sounds.size() > 0) {
            writeString(out, written, "assets/minecraft/sounds.json", GSON.toJson(sounds));
        }
    }

    /**
     * Converts language files under texts/ or lang/: JSON files are copied as they are, ".lang"
     * files are parsed into a JSON map, and the languages index files are skipped. The locale is
     * the lower-cased file name, so "en_US.lang" becomes lang/en_us.json. A read error is logged,
     * and lines parsed before it are still written.
     */
    private static void convertLang(ZipFile zip, ZipOutputStream out, Set<String> written, Logger logger) throws IOException {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String path = logicalName(entry.getName());
            String lower = path.toLowerCase(Locale.ROOT);
            if (!(lower.startsWith("texts/") || lower.startsWith("lang/")) || (!lower.endsWith(".lang") && !lower.endsWith(".json"))) {
                continue;
            }

            String locale = stripExtension(filename(path)).toLowerCase(Locale.ROOT);
            if (locale.equals("languages")) {
                continue;
            }
            if (lower.endsWith(".json")) {
                writeEntry(out, written, "assets/minecraft/lang/" + locale + ".json", zip, entry);
                continue;
            }

            JsonObject lang = new JsonObject();
            try (InputStream input = zip.getInputStream(entry);
                 Reader reader = new StringReader(new String(input.readAllBytes(), StandardCharsets.UTF_8))) {
                for (String line : readerToLines(reader)) {
                    String trimmed = line.trim();
                    int eq = trimmed.indexOf('=');
                    // Lines are trimmed, '#' comments are skipped, and a line needs a non-empty
                    // key before its first '='. Example: "item.apple.name=Apple=Red" gives key
                    // "item.apple.name" and value "Apple=Red". A repeated key replaces the earlier
                    // value.
                    if (trimmed.isEmpty() || trimmed.startsWith("#") || eq <= 0) {
                        continue;
                    }
                    lang.addProperty(trimmed.substring(0, eq), trimmed.substring(eq + 1));
                }
            } catch (Exception e) {
                logger.warn("BTL failed to read lang file {}", path, e);
            }
            if (lang.size() > 0) {
                writeString(out, written, "assets/minecraft/lang/" + locale + ".json", GSON.toJson(lang));
            }
        }
    }

    /**
     * Splits on '\n' and drops every '\r', so CRLF and LF files give the same lines; a last line
     * without a newline is kept, and a trailing newline adds no empty line.
     */
    private static List<String> readerToLines(Reader reader) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n') {
                lines.add(current.toString());
                current.setLength(0);
            } else if (c != '\r') {
                current.append((char) c);
            }
        }
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Format fields are fixed values; the description carries the manifest's name and description
     * separated by a newline.
     */
    private static String packMeta(PackInfo info) {
        JsonObject root = new JsonObject();
        JsonObject pack = new JsonObject();
        JsonObject supported = new JsonObject();
        supported.addProperty("min_inclusive", 34);
        supported.addProperty("max_inclusive", 9999);
        pack.addProperty("pack_format", 71);
        pack.add("supported_formats", supported);
        pack.addProperty("description", info.description());
        root.add("pack", pack);
        return GSON.toJson(root);
    }

    /**
     * Reads the first manifest.json found by findEntry, using its "header" object when present and
     * the root otherwise. A missing name falls back to the archive's file name without extension;
     * a missing manifest or any parse error gives the generic description.
     */
    private static PackInfo readPackInfo(ZipFile zip) {
        ZipEntry manifest = findEntry(zip, "manifest.json");
        if (manifest == null) {
            return new PackInfo("Bedrock resource pack converted by BTL");
        }

        try (InputStream input = zip.getInputStream(manifest);
             Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject header = root.has("header") && root.get("header").isJsonObject() ? root.getAsJsonObject("header") : root;
            String name = stringOr(header, "name", stripExtension(filename(zip.getName())));
            String description = stringOr(header, "description", "Bedrock resource pack converted by BTL");
            return new PackInfo(name + "\n" + description);
        } catch (Exception ignored) {
            return new PackInfo("Bedrock resource pack converted by BTL");
        }
    }

    /**
     * Extracts one image path from an atlas entry's "textures" value: a string, an array whose
     * first element is a string or an object with "path", or an object tried by path, default, up,
     * side and down in that order. Any other shape gives null and the atlas entry is skipped.
     */
    private static String firstTexture(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        JsonElement textures = object.get("textures");
        if (textures == null) {
            return null;
        }
        if (textures.isJsonPrimitive()) {
            return textures.getAsString();
        }
        if (textures.isJsonArray() && textures.getAsJsonArray().size() > 0) {
            JsonElement first = textures.getAsJsonArray().get(0);
            if (first.isJsonPrimitive()) {
                return first.getAsString();
            }
            if (first.isJsonObject()) {
                return stringOr(first.getAsJsonObject(), "path", null);
            }
        }
        if (textures.isJsonObject()) {
            JsonObject objectTexture = textures.getAsJsonObject();
            for (String key : List.of("path", "default", "up", "side", "down")) {
                String value = stringOr(objectTexture, key, null);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Sound entries are a bare name or an object with "name"; other shapes give null and are
     * skipped.
     */
    private static String soundName(JsonElement element) {
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        if (element.isJsonObject()) {
            return stringOr(element.getAsJsonObject(), "name", null);
        }
        return null;
    }

    /**
     * Tries the reference as given, under textures/, and with .png or .tga added. findEntry scans
     * entries in archive order and checks all candidates per entry, so the first matching entry
     * wins, not the first candidate. Example: "blocks/dirt" matches "textures/blocks/dirt.png"
     * through the suffix rule.
     */
    private static ZipEntry findImage(ZipFile zip, String source) {
        String normalized = normalize(source);
        List<String> candidates = new ArrayList<>();
        candidates.add(normalized);
        candidates.add("textures/" + normalized);
        candidates.add(normalized + ".png");
        candidates.add(normalized + ".tga");
        candidates.add("textures/" + normalized + ".png");
        candidates.add("textures/" + normalized + ".tga");
        return findEntry(zip, candidates.toArray(String[]::new));
    }

    /**
     * Returns null for unreadable or non-object JSON after logging the entry; callers skip such
     * entries.
     */
    private static JsonObject readJson(ZipFile zip, ZipEntry entry, Logger logger) {
        try (InputStream input = zip.getInputStream(entry);
             Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            logger.warn("BTL failed to parse {}", entry.getName(), e);
            return null;
        }
    }

    /**
     * Matches on the logical, lower-cased name, so "RP/textures/terrain_texture.json" is found by
     * "terrain_texture.json".
     */
    private static List<ZipEntry> findEntriesEnding(ZipFile zip, String suffix) {
        List<ZipEntry> found = new ArrayList<>();
        String normalizedSuffix = normalize(suffix).toLowerCase(Locale.ROOT);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && logicalName(entry.getName()).toLowerCase(Locale.ROOT).endsWith(normalizedSuffix)) {
                found.add(entry);
            }
        }
        return found;
    }

    /**
     * Prefix match on the logical name, so only top-level pack folders count: "entity/" does not
     * match "textures/entity/wolf.png".
     */
    private static List<ZipEntry> findEntriesUnder(ZipFile zip, String prefix) {
        List<ZipEntry> found = new ArrayList<>();
        String normalizedPrefix = normalize(prefix).toLowerCase(Locale.ROOT);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && logicalName(entry.getName()).toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) {
                found.add(entry);
            }
        }
        return found;
    }

    // Returns the first archive entry whose logical name is any of the candidates, or ends with
    // "/" and one of them.
    private static ZipEntry findEntry(ZipFile zip, String... candidates) {
        List<String> normalizedCandidates = new ArrayList<>();
        for (String candidate : candidates) {
            // Null candidates are ignored.
            if (candidate != null) {
                normalizedCandidates.add(normalize(candidate).toLowerCase(Locale.ROOT));
            }
        }

        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String name = logicalName(entry.getName()).toLowerCase(Locale.ROOT);
            for (String candidate : normalizedCandidates) {
                if (name.equals(candidate) || name.endsWith("/" + candidate)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns PNG bytes: PNG files pass through unchanged, TGA files are decoded by readTga and
     * re-encoded, and other formats go through ImageIO. Returns null when decoding fails, logging
     * the entry.
     */
    private static byte[] readImage(ZipFile zip, ZipEntry entry, String lower, Logger logger) throws IOException {
        try (InputStream input = zip.getInputStream(entry)) {
            if (lower.endsWith(".tga")) {
                TgaImage tga = readTga(input);
                if (tga == null) {
                    return null;
                }
                BufferedImage image = new BufferedImage(tga.width(), tga.height(), BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, tga.width(), tga.height(), tga.argb(), 0, tga.width());
                return writePng(image);
            }
            if (lower.endsWith(".png")) {
                return input.readAllBytes();
            }

            BufferedImage image = ImageIO.read(input);
            return image == null ? null : writePng(image);
        } catch (Exception e) {
            logger.warn("BTL failed to convert image {}", entry.getName(), e);
            return null;
        }
    }

    /**
     * Encodes in memory with ImageIO's PNG writer.
     */
    private static byte[] writePng(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // Tall images made of square frames are treated as animation strips.
    private static void maybeWriteAnimation(ZipFile zip, ZipEntry entry, ZipOutputStream out, Set<String> written, String lower, String finalPath, Logger logger) throws IOException {
        // JPEG sources never get animation metadata.
        if (!lower.endsWith(".png") && !lower.endsWith(".tga")) {
            return;
        }

        int[] size = imageSize(zip, entry, lower, logger);
        // A strip needs a height greater than its width and an exact multiple of it: 16x64
        // qualifies as 4 frames, while 16x16 and 16x40 do not. The source is decoded again here,
        // independent of the bytes already written.
        if (size[0] <= 0 || size[1] <= size[0] || size[1] % size[0] != 0) {
            return;
        }

        writeAnimationMetadata(out, written, finalPath, 2);
    }

    /**
     * Frames are square, as tall as the image is wide, except wide experience-bar images, whose
     * frame height comes from xpFrameHeight. Metadata is written only for two or more whole
     * frames. Example: a 182x25 bar gives 5 px frames, five in all.
     */
    private static void writeAnimationMetadata(ZipOutputStream out, Set<String> written, String finalPath, byte[] data, int frameTime) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return;
        }

        int frameWidth = image.getWidth();
        int frameHeight = image.getWidth();
        if (finalPath.contains("experience_bar_") && image.getWidth() > image.getHeight()) {
            frameHeight = xpFrameHeight(image.getWidth(), image.getHeight());
        }
        if (image.getHeight() <= frameHeight || image.getHeight() % frameHeight != 0) {
            return;
        }

        writeAnimationMetadata(out, written, finalPath, frameWidth, frameHeight, frameTime);
    }

    /**
     * Omits width and height so the frame size is left to the default.
     */
    private static void writeAnimationMetadata(ZipOutputStream out, Set<String> written, String finalPath, int frameTime) throws IOException {
        writeAnimationMetadata(out, written, finalPath, 0, 0, frameTime);
    }

    /**
     * Width and height are written only when both are positive.
     */
    private static void writeAnimationMetadata(ZipOutputStream out, Set<String> written, String finalPath, int frameWidth, int frameHeight, int frameTime) throws IOException {
        JsonObject root = new JsonObject();
        JsonObject animation = new JsonObject();
        if (frameWidth > 0 && frameHeight > 0) {
            animation.addProperty("width", frameWidth);
            animation.addProperty("height", frameHeight);
        }
        animation.addProperty("frametime", frameTime);
        root.add("animation", animation);
        writeString(out, written, finalPath + ".mcmeta", GSON.toJson(root));
    }

    // Picks the divisor of the height closest to the frame height expected for the bar width.
    private static int xpFrameHeight(int width, int height) {
        // Example: width 182 gives expected 5. A height of 25 divides evenly and returns 5; a
        // height of 12 checks divisors 1, 2, 3, 4, 6 and 12 and returns 4, the first at distance
        // 1, since a tie keeps the smaller candidate.
        int expected = Math.max(1, Math.round(width / 36.4f));
        if (height % expected == 0) {
            return expected;
        }

        int best = height;
        int bestDistance = Integer.MAX_VALUE;
        for (int candidate = 1; candidate <= height; candidate++) {
            if (height % candidate != 0) {
                continue;
            }
            int distance = Math.abs(candidate - expected);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Decodes the whole image just to read its size; returns {-1, -1} on any failure so callers
     * reject it through their size test.
     */
    private static int[] imageSize(ZipFile zip, ZipEntry entry, String lower, Logger logger) {
        try (InputStream input = zip.getInputStream(entry)) {
            if (lower.endsWith(".tga")) {
                TgaImage tga = readTga(input);
                return tga == null ? new int[]{-1, -1} : new int[]{tga.width(), tga.height()};
            }

            BufferedImage image = ImageIO.read(input);
            return image == null ? new int[]{-1, -1} : new int[]{image.getWidth(), image.getHeight()};
        } catch (Exception e) {
            logger.debug("BTL failed to inspect image size {}", entry.getName(), e);
            return new int[]{-1, -1};
        }
    }

    // Reads uncompressed or RLE true-colour TGA images (24 or 32 bits per pixel).
    private static TgaImage readTga(InputStream input) throws IOException {
        // TGA header fields: byte 0 ID length, 1 colour-map type, 2 image type, 12 to 15
        // little-endian width and height, 16 bits per pixel, 17 descriptor. Images with a colour
        // map, another depth or another image type give null.
        byte[] header = input.readNBytes(18);
        if (header.length < 18) {
            return null;
        }

        int idLength = header[0] & 0xFF;
        int colorMapType = header[1] & 0xFF;
        int imageType = header[2] & 0xFF;
        int width = (header[12] & 0xFF) | ((header[13] & 0xFF) << 8);
        int height = (header[14] & 0xFF) | ((header[15] & 0xFF) << 8);
        int bpp = header[16] & 0xFF;
        int descriptor = header[17] & 0xFF;
        if (colorMapType != 0 || width <= 0 || height <= 0 || (bpp != 24 && bpp != 32) || (imageType != 2 && imageType != 10)) {
            return null;
        }
        // The optional image ID field follows the header and is skipped.
        if (idLength > 0) {
            input.skipNBytes(idLength);
        }

        int bytesPerPixel = bpp / 8;
        int[] argb = new int[width * height];
        // Uncompressed data is read pixel by pixel until the array is full.
        if (imageType == 2) {
            for (int i = 0; i < argb.length; i++) {
                readTgaPixel(input, argb, i, bytesPerPixel);
            }
        } else {
            // RLE packets: the low 7 bits give a count of 1 to 128; with the high bit set one
            // colour repeats, otherwise that many raw colours follow. Example: packet 0x83 repeats
            // the next colour 4 times. Counts running past the image end are cut off, and a
            // missing packet byte gives null.
            int i = 0;
            while (i < argb.length) {
                int packet = input.read();
                if (packet < 0) {
                    return null;
                }
                int count = (packet & 0x7F) + 1;
                if ((packet & 0x80) != 0) {
                    int color = readTgaColor(input, bytesPerPixel);
                    for (int j = 0; j < count && i < argb.length; j++) {
                        argb[i++] = color;
                    }
                } else {
                    for (int j = 0; j < count && i < argb.length; j++) {
                        argb[i++] = readTgaColor(input, bytesPerPixel);
                    }
                }
            }
        }

        // Bottom-up images unless the top-left origin bit is set
        if ((descriptor & 0x20) == 0) {
            flipVertical(argb, width, height);
        }
        return new TgaImage(width, height, argb);
    }

    private static void readTgaPixel(InputStream input, int[] argb, int index, int bytesPerPixel) throws IOException {
        argb[index] = readTgaColor(input, bytesPerPixel);
    }

    /**
     * Pixels are stored blue, green, red, then alpha for 32-bit data; 24-bit pixels get full
     * alpha. Running out of data throws, which readImage reports as a failed image.
     */
    private static int readTgaColor(InputStream input, int bytesPerPixel) throws IOException {
        int b = input.read();
        int g = input.read();
        int r = input.read();
        int a = bytesPerPixel == 4 ? input.read() : 255;
        // Any -1 from read() makes the OR negative, since the values are otherwise 0 to 255.
        if ((b | g | r | a) < 0) {
            throw new IOException("Unexpected TGA end of stream");
        }
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Swaps rows from the outside in; the middle row of an odd height stays in place.
     */
    private static void flipVertical(int[] argb, int width, int height) {
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int top = y * width;
            int bottom = (height - y - 1) * width;
            System.arraycopy(argb, top, row, 0, width);
            System.arraycopy(argb, bottom, argb, top, width);
            System.arraycopy(row, 0, argb, bottom, width);
        }
    }

    /**
     * Maps a Bedrock texture path to its Java path, keeping the source extension, or returns null
     * for unknown folders; a leading "textures/" is optional. Example:
     * "textures/blocks/leaves_oak.tga" becomes "assets/minecraft/textures/block/oak_leaves.tga",
     * renamed to .png later by normalizePngPath.
     */
    private static String mapTexturePath(String path) {
        String normalized = normalize(path);
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (lower.startsWith("textures/")) {
            normalized = normalized.substring("textures/".length());
            lower = normalized.toLowerCase(Locale.ROOT);
        }

        if (lower.contains("destroy_stage") || lower.contains("breaking") || lower.contains("crack")) {
            int stage = trailingDigit(lower);
            // Break-stage names are checked before the folder rules, so
            // "blocks/destroy_stage_7.png" becomes block/destroy_stage_7.png; without a trailing
            // digit the path falls through to the folder rules below.
            if (stage >= 0 && stage <= 9) {
                return "assets/minecraft/textures/block/destroy_stage_" + stage + extension(normalized);
            }
        }

        // Subfolders after blocks/ or items/ are kept in sanitized form, and only the leaf name
        // goes through the name tables.
        if (lower.startsWith("blocks/") || lower.startsWith("block/")) {
            return "assets/minecraft/textures/block/" + sanitizeTextureLeaf(normalized.substring(normalized.indexOf('/') + 1), true);
        }
        if (lower.startsWith("items/") || lower.startsWith("item/")) {
            return "assets/minecraft/textures/item/" + sanitizeTextureLeaf(normalized.substring(normalized.indexOf('/') + 1), false);
        }
        // Armor textures under models/armor, armor or armour all land flat in models/armor;
        // sanitizeArmorTexture keeps only the file name.
        if (lower.startsWith("models/armor/") || lower.startsWith("armor/") || lower.startsWith("armour/")) {
            return "assets/minecraft/textures/models/armor/" + sanitizeArmorTexture(normalized.substring(normalized.indexOf('/') + 1));
        }
        if (lower.startsWith("entity/")) {
            return "assets/minecraft/textures/entity/" + sanitizeEntityTexturePath(normalized.substring("entity/".length()));
        }
        if (lower.startsWith("particle/") || lower.startsWith("particles/")) {
            return "assets/minecraft/textures/particle/" + sanitizePath(normalized.substring(normalized.indexOf('/') + 1));
        }
        if (lower.startsWith("font/")) {
            return "assets/minecraft/textures/font/" + sanitizePath(normalized.substring("font/".length()));
        }
        if (lower.startsWith("colormap/")) {
            return "assets/minecraft/textures/colormap/" + sanitizePath(normalized.substring("colormap/".length()));
        }
        // Sky images are copied beside the environment ones, so they also reach the sky step.
        if (lower.startsWith("environment/") || lower.startsWith("sky/")) {
            return "assets/minecraft/textures/environment/" + sanitizePath(normalized.substring(normalized.indexOf('/') + 1));
        }
        if (lower.startsWith("misc/")) {
            return "assets/minecraft/textures/misc/" + sanitizePath(normalized.substring("misc/".length()));
        }
        if (lower.startsWith("ui/") || lower.startsWith("gui/")) {
            return mapGuiPath(normalized);
        }

        return null;
    }

    /**
     * Maps ui/ and gui/ paths. Paths under gui/container/ keep their layout, known HUD names go to
     * HUD sprite paths, hotbar pieces and the icons sheet go to a gui/bedrock folder, title images
     * go to the title folder, and known screen names go to gui/container.
     */
    private static String mapGuiPath(String path) {
        String normalized = normalize(path);
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (lower.startsWith("gui/container/")) {
            return "assets/minecraft/textures/" + sanitizePath(normalized);
        }

        String file = filename(path);
        String base = stripExtension(file).toLowerCase(Locale.ROOT);
        String ext = extension(file);
        if (base.contains("crosshair") || base.equals("cross_hair")) {
            return "assets/minecraft/textures/gui/sprites/hud/crosshair" + ext;
        }
        if (base.equals("hotbar") || base.equals("hotbar_background")) {
            return "assets/minecraft/textures/gui/sprites/hud/hotbar" + ext;
        }
        // Example: "hotbar_4" matches "hotbar_\\d+" and is stored under gui/bedrock, leaving the
        // hotbar sprite path to a whole hotbar image or the stitched one.
        if (base.matches("hotbar_\\d+") || base.equals("hotbar_start_cap") || base.equals("hotbar_end_cap") || base.equals("selected_hotbar_slot")) {
            return "assets/minecraft/textures/gui/bedrock/" + base + ext;
        }
        if (base.equals("icons")) {
            return "assets/minecraft/textures/gui/bedrock/icons" + ext;
        }
        if (base.equals("title") || base.equals("minecraft")) {
            return "assets/minecraft/textures/gui/title/minecraft" + ext;
        }

        // Known Bedrock screen names, with or without a "_screen" suffix, map onto Java container
        // texture names.
        String container = switch (base) {
            case "inventory", "survival_inventory" -> "inventory";
            case "crafting_table", "crafting_screen" -> "crafting_table";
            case "furnace", "furnace_screen" -> "furnace";
            case "brewing_stand", "brewing_screen" -> "brewing_stand";
            case "enchanting_table", "enchanting_screen" -> "enchanting_table";
            case "anvil", "anvil_screen" -> "anvil";
            case "hopper", "hopper_screen" -> "hopper";
            case "beacon", "beacon_screen" -> "beacon";
            default -> null;
        };
        if (container != null) {
            return "assets/minecraft/textures/gui/container/" + container + ext;
        }
        // Any other UI image lands directly under gui/ with its sanitized file name, dropping
        // subfolders.
        return "assets/minecraft/textures/gui/" + sanitizePath(file);
    }

    // Last digit of the name, looking back past separators and letters only.
    private static int trailingDigit(String value) {
        // Example: "blocks/destroy_stage_7.png" walks back over "gnp." to return 7; a space or
        // other symbol reached before any digit gives -1.
        for (int i = value.length() - 1; i >= 0; i--) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                return c - '0';
            }
            if (c != '_' && c != '-' && c != '.' && c != '/' && !Character.isLetter(c)) {
                break;
            }
        }
        return -1;
    }

    /**
     * Example: "Nature/Leaves_Oak.TGA" with block true gives "nature/oak_leaves.tga": the parent
     * is sanitized, the leaf's base goes through mapBlockName, and the extension is lower-cased.
     */
    private static String sanitizeTextureLeaf(String path, boolean block) {
        String normalized = normalize(path);
        int slash = normalized.lastIndexOf('/');
        String parent = slash >= 0 ? normalized.substring(0, slash + 1) : "";
        String file = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        String ext = extension(file).toLowerCase(Locale.ROOT);
        String base = stripExtension(file);
        base = block ? mapBlockName(base) : mapItemName(base);
        String sanitizedParent = parent.isEmpty() ? "" : sanitizePath(parent.substring(0, parent.length() - 1)) + "/";
        return sanitizedParent + sanitize(base) + ext;
    }

    /**
     * Rewrites armor names to the "<material>_layer_N" form after removing "_armor_". Examples:
     * "diamond_1.png" gives "diamond_layer_1.png", "iron_armor_leggings.png" gives
     * "iron_layer_2.png", and names already ending in a layer suffix are kept.
     */
    private static String sanitizeArmorTexture(String path) {
        String file = filename(path);
        String ext = extension(file).toLowerCase(Locale.ROOT);
        String base = sanitize(stripExtension(file).replace("_armor_", "_"));
        if (base.endsWith("_layer_1") || base.endsWith("_layer_2") || base.endsWith("_layer_1_overlay") || base.endsWith("_layer_2_overlay")) {
            return base + ext;
        } else if (base.endsWith("_1")) {
            base = base.substring(0, base.length() - 2) + "_layer_1";
        } else if (base.endsWith("_2")) {
            base = base.substring(0, base.length() - 2) + "_layer_2";
        } else if (base.endsWith("_helmet") || base.endsWith("_chestplate") || base.endsWith("_boots")) {
            base = base.substring(0, base.lastIndexOf('_')) + "_layer_1";
        } else if (base.endsWith("_leggings")) {
            base = base.substring(0, base.lastIndexOf('_')) + "_layer_2";
        }
        return base + ext;
    }

    /**
     * Renames a few Bedrock entity folders and name fragments to Java ones, e.g.
     * "endercrystal/endercrystal.png" becomes "end_crystal/end_crystal.png" and
     * "boat/chest_boat_oak.png" becomes "chest_boat/oak.png".
     */
    private static String sanitizeEntityTexturePath(String path) {
        String sanitized = sanitizePath(path);
        if (sanitized.startsWith("endercrystal/")) {
            sanitized = "end_crystal/" + sanitized.substring("endercrystal/".length()).replace("endercrystal", "end_crystal");
        }
        if (sanitized.startsWith("horse2/")) {
            sanitized = "horse/" + sanitized.substring("horse2/".length());
        }
        if (sanitized.startsWith("wolf/")) {
            sanitized = sanitized.replace("wolf_armor_crackiness_", "wolf_armor_cracked_");
        }
        sanitized = sanitized.replace("darkoak", "dark_oak");
        if (sanitized.startsWith("boat/chest_boat_")) {
            sanitized = "chest_boat/" + sanitized.substring("boat/chest_boat_".length());
        }
        return sanitized;
    }

    /**
     * Only the extension changes, so "block/dirt.tga" becomes "block/dirt.png"; a path without an
     * extension gains ".png".
     */
    private static String normalizePngPath(String path) {
        String extension = extension(path).toLowerCase(Locale.ROOT);
        if (extension.equals(".png")) {
            return path;
        }
        return stripExtension(path) + ".png";
    }

    /**
     * Example: "assets/minecraft/textures/block/dirt.png" gives "minecraft:block/dirt"; paths
     * outside the textures folder keep their whole path after "minecraft:".
     */
    private static String textureId(String outputPath) {
        String path = normalize(outputPath);
        String prefix = "assets/minecraft/textures/";
        if (!path.startsWith(prefix)) {
            return "minecraft:" + stripExtension(path);
        }
        return "minecraft:" + stripExtension(path.substring(prefix.length()));
    }

    /**
     * Inverse of textureId for "minecraft:" ids, always assuming PNG; ids in other namespaces give
     * null.
     */
    private static String texturePath(String textureId) {
        String prefix = "minecraft:";
        if (!textureId.startsWith(prefix)) {
            return null;
        }
        return "assets/minecraft/textures/" + textureId.substring(prefix.length()) + ".png";
    }

    /**
     * Example: "subpacks/night/textures/sky/sky.png" gives "textures/sky/sky.png"; a path without
     * a textures folder is returned normalized.
     */
    private static String rootedTexturePath(String path) {
        String normalized = normalize(path);
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (lower.startsWith("textures/")) {
            return normalized;
        }
        int index = lower.indexOf("/textures/");
        return index >= 0 ? normalized.substring(index + 1) : normalized;
    }

    /**
     * Shared lookup key for copiedTextures: lower case, no leading "textures/", no extension.
     * "textures/Blocks/Dirt.png" and "blocks/dirt" both give "blocks/dirt".
     */
    private static String textureKey(String path) {
        String normalized = normalize(path).toLowerCase(Locale.ROOT);
        return stripExtension(normalized.startsWith("textures/") ? normalized.substring("textures/".length()) : normalized);
    }

    // Subpack folder name, or "default" for the base pack.
    private static String skyVariant(String path) {
        // Example: "pack/subpacks/Night Sky/textures/sky/sky.png" gives "night_sky"; the folder
        // name must be followed by a slash to count.
        String normalized = normalize(path).toLowerCase(Locale.ROOT);
        int subpacks = normalized.indexOf("subpacks/");
        if (subpacks >= 0) {
            String tail = normalized.substring(subpacks + "subpacks/".length());
            int slash = tail.indexOf('/');
            if (slash > 0) {
                return sanitize(tail.substring(0, slash));
            }
        }
        return "default";
    }

    /**
     * Fade windows depend on the variant: "night" fades in from 18:00, evening-like names from
     * 16:30, and every other variant uses the daytime window from 5:00.
     */
    private static String skyProperties(String variant, String source) {
        String times = switch (variant) {
            case "night" -> "startFadeIn=18:00\nendFadeIn=19:00\nstartFadeOut=5:00\nendFadeOut=6:00\n";
            case "evening", "sunset", "dusk" -> "startFadeIn=16:30\nendFadeIn=17:30\nstartFadeOut=19:00\nendFadeOut=20:00\n";
            default -> "startFadeIn=5:00\nendFadeIn=6:00\nstartFadeOut=18:00\nendFadeOut=19:00\n";
        };
        return "source=./" + source + "\n" + times + "blend=replace\nrotate=false\n";
    }

    private static String stringProperty(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * getAsInt on a non-numeric string throws, which convertFlipbookAnimations catches for the
     * whole file.
     */
    private static int intProperty(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    }

    /**
     * A string primitive is parsed, so "true" counts; a numeric value counts as false.
     */
    private static boolean booleanProperty(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    /**
     * Returns null instead of throwing when the key is missing or not an object, so callers can
     * chain checks.
     */
    private static JsonObject objectOr(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Deep copy so the output shares no nodes with the parsed source.
     */
    private static void copyObject(JsonObject source, JsonObject target, String key) {
        JsonElement element = source.get(key);
        if (element != null) {
            target.add(key, element.deepCopy());
        }
    }

    /**
     * Derives a sanitized item name from a Bedrock identifier: only the last path segment is kept
     * and mapped through the item table, and a non-"minecraft" namespace is prefixed. Examples:
     * "minecraft:totem" gives "totem_of_undying", "mymod:weapons/ruby_sword" gives
     * "mymod_ruby_sword". Without an identifier the entry's file name is used; null only when that
     * name is blank.
     */
    private static String itemNameFromIdentifier(String identifier, ZipEntry entry) {
        if (identifier == null || identifier.isBlank()) {
            String file = stripExtension(filename(logicalName(entry.getName())));
            return file.isBlank() ? null : sanitize(mapItemName(file));
        }

        String normalized = normalize(identifier.toLowerCase(Locale.ROOT));
        int colon = normalized.indexOf(':');
        String namespace = colon >= 0 ? normalized.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? normalized.substring(colon + 1) : normalized;
        String item = mapItemName(filename(path));
        if (namespace.equals("minecraft")) {
            return sanitize(item);
        }
        return sanitize(namespace + "_" + item);
    }

    /**
     * Substring tests, so any name containing a tool word, such as "diamond_pickaxe" or
     * "netherite_hoe", gets the handheld parent.
     */
    private static boolean isHandheldItem(String itemName) {
        return itemName.contains("sword")
            || itemName.contains("axe")
            || itemName.contains("pickaxe")
            || itemName.contains("shovel")
            || itemName.contains("hoe")
            || itemName.equals("stick")
            || itemName.equals("trident")
            || itemName.equals("bow")
            || itemName.equals("crossbow");
    }

    /**
     * Sanitizes before the lookup; unknown names return the sanitized form. Example: "Bucket
     * Water" gives "water_bucket".
     */
    private static String mapItemName(String name) {
        String key = sanitize(name);
        return ITEM_NAMES.getOrDefault(key, key);
    }

    /**
     * Table first, then wood patterns such as "log_spruce_top" giving "spruce_log_top"; unmatched
     * names return sanitized.
     */
    private static String mapBlockName(String name) {
        String key = sanitize(name);
        String mapped = BLOCK_NAMES.get(key);
        if (mapped != null) {
            return mapped;
        }

        for (String wood : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped")) {
            if (key.equals("leaves_" + wood)) {
                return wood + "_leaves";
            }
            if (key.equals("log_" + wood)) {
                return wood + "_log";
            }
            if (key.equals("log_" + wood + "_top")) {
                return wood + "_log_top";
            }
            if (key.equals("planks_" + wood)) {
                return wood + "_planks";
            }
            if (key.equals("sapling_" + wood)) {
                return wood + "_sapling";
            }
        }
        return key;
    }

    /**
     * Keys are sanitized Bedrock names; several spellings may map to one Java item.
     */
    private static Map<String, String> itemNames() {
        Map<String, String> map = new HashMap<>();
        map.put("apple_golden", "golden_apple");
        map.put("apple_enchanted", "enchanted_golden_apple");
        map.put("golden_apple", "golden_apple");
        map.put("apple_golden_enchanted", "enchanted_golden_apple");
        map.put("enchanted_apple", "enchanted_golden_apple");
        map.put("enchanted_golden_apple", "enchanted_golden_apple");
        map.put("bucket_empty", "bucket");
        map.put("bucket_water", "water_bucket");
        map.put("bucket_lava", "lava_bucket");
        map.put("bucket_milk", "milk_bucket");
        map.put("carrot_golden", "golden_carrot");
        map.put("chicken_cooked", "cooked_chicken");
        map.put("beef_cooked", "cooked_beef");
        map.put("porkchop_cooked", "cooked_porkchop");
        map.put("mutton_cooked", "cooked_mutton");
        map.put("rabbit_cooked", "cooked_rabbit");
        map.put("cod_cooked", "cooked_cod");
        map.put("salmon_cooked", "cooked_salmon");
        map.put("potion_bottle_drinkable", "potion");
        map.put("potion_bottle_splash", "splash_potion");
        map.put("potion_bottle_lingering", "lingering_potion");
        map.put("bow_standby", "bow");
        map.put("bow_pulling_0", "bow_pulling_0");
        map.put("bow_pulling_1", "bow_pulling_1");
        map.put("bow_pulling_2", "bow_pulling_2");
        map.put("crossbow_standby", "crossbow");
        map.put("totem", "totem_of_undying");
        map.put("totem_of_undying", "totem_of_undying");
        map.put("end_crystal", "end_crystal");
        map.put("ender_crystal", "end_crystal");
        map.put("redstone_dust", "redstone");
        map.put("slimeball", "slime_ball");
        map.put("fireball", "fire_charge");
        map.put("netherbrick", "nether_brick");
        return map;
    }

    /**
     * Keys match the cleaned form normalizeSoundEvent builds: dots for slashes, lower case; the
     * returned map is immutable.
     */
    private static Map<String, String> soundEvents() {
        Map<String, String> map = new HashMap<>();
        map.put("random.totem", "item.totem.use");
        map.put("item.totem", "item.totem.use");
        map.put("totem.use", "item.totem.use");
        map.put("random.levelup", "entity.player.levelup");
        map.put("random.orb", "entity.experience_orb.pickup");
        map.put("random.pop", "entity.item.pickup");
        map.put("random.break", "entity.item.break");
        map.put("random.bow", "entity.arrow.shoot");
        map.put("random.explode", "entity.generic.explode");
        map.put("random.fizz", "block.fire.extinguish");
        map.put("random.splash", "entity.generic.splash");
        map.put("random.anvil_use", "block.anvil.use");
        map.put("random.anvil_land", "block.anvil.land");
        map.put("random.anvil_break", "block.anvil.break");
        map.put("random.chestopen", "block.chest.open");
        map.put("random.chestclosed", "block.chest.close");
        map.put("random.door_open", "block.wooden_door.open");
        map.put("random.door_close", "block.wooden_door.close");
        map.put("random.click", "ui.button.click");
        map.put("fire.ignite", "item.flintandsteel.use");
        map.put("fire.fire", "block.fire.ambient");
        map.put("liquid.water", "block.water.ambient");
        map.put("liquid.lava", "block.lava.ambient");
        map.put("portal.portal", "block.portal.ambient");
        map.put("portal.travel", "block.portal.travel");
        map.put("portal.trigger", "block.portal.trigger");
        map.put("note.harp", "block.note_block.harp");
        map.put("note.bass", "block.note_block.bass");
        map.put("note.snare", "block.note_block.snare");
        map.put("note.hat", "block.note_block.hat");
        map.put("note.bd", "block.note_block.basedrum");
        map.put("game.player.hurt", "entity.player.hurt");
        map.put("game.player.die", "entity.player.death");
        map.put("game.player.swim", "entity.player.swim");
        map.put("game.player.splash", "entity.player.splash");
        return Map.copyOf(map);
    }

    /**
     * Fixed names plus, for each of the sixteen colours, the several Bedrock spellings for wool,
     * stained glass and pane tops, concrete, concrete powder and terracotta. Example:
     * "wool_colored_light_blue" gives "light_blue_wool".
     */
    private static Map<String, String> blockNames() {
        Map<String, String> map = new HashMap<>();
        map.put("grass", "short_grass");
        map.put("dirt", "dirt");
        map.put("grass_block", "grass_block_top");
        map.put("grass_block_top", "grass_block_top");
        map.put("grass_block_side", "grass_block_side");
        map.put("grass_side", "grass_block_side_overlay");
        map.put("grass_side_carried", "grass_block_side_carried");
        map.put("grass_carried", "grass_block_side_carried");
        map.put("grass_top", "grass_block_top");
        map.put("tallgrass", "short_grass");
        map.put("tall_grass", "short_grass");
        map.put("leaves_oak", "oak_leaves");
        map.put("leaves_spruce", "spruce_leaves");
        map.put("leaves_birch", "birch_leaves");
        map.put("leaves_jungle", "jungle_leaves");
        map.put("leaves_acacia", "acacia_leaves");
        map.put("leaves_big_oak", "dark_oak_leaves");
        map.put("leaves_dark_oak", "dark_oak_leaves");
        map.put("leaves_azalea", "azalea_leaves");
        map.put("leaves_azalea_opaque", "azalea_leaves");
        map.put("leaves_azalea_flowered", "flowering_azalea_leaves");
        map.put("stonebrick", "stone_bricks");
        map.put("red_nether_brick", "red_nether_bricks");
        map.put("nether_brick", "nether_bricks");
        map.put("planks_oak", "oak_planks");
        map.put("planks_spruce", "spruce_planks");
        map.put("planks_birch", "birch_planks");
        map.put("planks_jungle", "jungle_planks");
        map.put("planks_acacia", "acacia_planks");
        map.put("planks_big_oak", "dark_oak_planks");
        map.put("glass_pane_top", "glass_pane_top");
        map.put("redstone_lamp_off", "redstone_lamp");
        map.put("redstone_lamp_on", "redstone_lamp_on");
        for (String color : List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black")) {
            map.put("wool_colored_" + color, color + "_wool");
            map.put("wool_" + color, color + "_wool");
            map.put("glass_" + color, color + "_stained_glass");
            map.put("stained_glass_" + color, color + "_stained_glass");
            map.put("glass_pane_top_" + color, color + "_stained_glass_pane_top");
            map.put("stained_glass_pane_top_" + color, color + "_stained_glass_pane_top");
            map.put("concrete_" + color, color + "_concrete");
            map.put("concrete_powder_" + color, color + "_concrete_powder");
            map.put("hardened_clay_stained_" + color, color + "_terracotta");
            map.put("terracotta_" + color, color + "_terracotta");
            map.put("glazed_terracotta_" + color, color + "_glazed_terracotta");
        }
        return map;
    }

    /**
     * The three writers record the normalized path first and return when it is already present, so
     * the first content for a path wins and the output never holds a duplicate entry, which
     * ZipOutputStream would reject.
     */
    private static void writeEntry(ZipOutputStream out, Set<String> written, String path, ZipFile zip, ZipEntry source) throws IOException {
        if (!written.add(normalize(path))) {
            return;
        }
        out.putNextEntry(new ZipEntry(normalize(path)));
        try (InputStream input = zip.getInputStream(source)) {
            // Streams the entry into the output without loading it whole into memory.
            input.transferTo(out);
        }
        out.closeEntry();
    }

    private static void writeString(ZipOutputStream out, Set<String> written, String path, String content) throws IOException {
        if (!written.add(normalize(path))) {
            return;
        }
        out.putNextEntry(new ZipEntry(normalize(path)));
        // Text is always written as UTF-8.
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /**
     * Same first-write rule as writeEntry, for bytes already in memory.
     */
    private static void writeBytes(ZipOutputStream out, Set<String> written, String path, byte[] data) throws IOException {
        if (!written.add(normalize(path))) {
            return;
        }
        out.putNextEntry(new ZipEntry(normalize(path)));
        out.write(data);
        out.closeEntry();
    }

    /**
     * Suffix check only; names starting with "btl-" are excluded so converted outputs are never
     * fed back in. Example: "Pack.MCPACK" is accepted, "btl-pack.zip" is not.
     */
    private static boolean isSupportedArchive(Path file) {
        String lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return EXTENSIONS.stream().anyMatch(lower::endsWith) && !lower.startsWith("btl-");
    }

    /**
     * Identifies outputs by name alone, so any "btl-*.zip" in resourcepacks counts and is deleted
     * by reconvertAll.
     */
    public static boolean isConvertedPack(Path file) {
        String lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return lower.startsWith("btl-") && lower.endsWith(".zip");
    }

    /**
     * ZIP files begin with "PK"; only the first two of the four bytes read are compared, and an
     * unreadable or shorter file counts as not a ZIP.
     */
    private static boolean looksLikeZip(Path file) {
        try (InputStream input = Files.newInputStream(file)) {
            byte[] magic = input.readNBytes(4);
            return magic.length == 4 && magic[0] == 'P' && magic[1] == 'K';
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Expects a name the caller has already lower-cased.
     */
    private static boolean isImage(String lower) {
        return lower.endsWith(".png") || lower.endsWith(".tga") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    // Strips wrapper folders so entry names are relative to the pack root.
    private static String logicalName(String path) {
        // Example: "resource_pack/textures/blocks/dirt.png" gives "textures/blocks/dirt.png" and
        // "My Pack/textures/ui/hotbar.png" gives "textures/ui/hotbar.png"; other names are only
        // normalized.
        String normalized = normalize(path);
        String lower = normalized.toLowerCase(Locale.ROOT);
        for (String prefix : STRIP_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return normalized.substring(prefix.length());
            }
        }

        int textures = lower.indexOf("/textures/");
        if (textures >= 0) {
            return normalized.substring(textures + 1);
        }
        return normalized;
    }

    /**
     * Turns a Bedrock event key into a Java event name: the fixed table first, then
     * "mob.<entity>.<verb>" with say or idle becoming ambient and hit becoming hurt, then the dig,
     * step, place, hit and fall patterns, and otherwise the cleaned key itself. Examples:
     * "mob.zombie.say" gives "entity.zombie.ambient" and "dig.stone" gives "block.stone.break".
     */
    private static String normalizeSoundEvent(String key) {
        String normalized = normalize(key).replace('/', '.').replaceAll("[^a-zA-Z0-9_.-]", "_").toLowerCase(Locale.ROOT);
        String mapped = SOUND_EVENTS.get(normalized);
        if (mapped != null) {
            return mapped;
        }

        if (normalized.startsWith("mob.")) {
            String[] parts = normalized.split("\\.");
            if (parts.length >= 3) {
                String verb = switch (parts[parts.length - 1]) {
                    case "say", "idle" -> "ambient";
                    case "hit" -> "hurt";
                    default -> parts[parts.length - 1];
                };
                // Middle parts are joined with underscores, so "mob.polar.bear.step" gives
                // "entity.polar_bear.step".
                return "entity." + String.join("_", Arrays.copyOfRange(parts, 1, parts.length - 1)) + "." + verb;
            }
        }

        for (String prefix : List.of("dig", "step", "place", "hit", "fall")) {
            if (normalized.startsWith(prefix + ".")) {
                String material = normalized.substring(prefix.length() + 1);
                String action = prefix.equals("dig") ? "break" : prefix;
                return "block." + material + "." + action;
            }
        }
        return normalized;
    }

    /**
     * Returns the Java name and, when it differs, the cleaned Bedrock name too, so the event is
     * defined under both keys. Example: "random.orb" gives "entity.experience_orb.pickup" and
     * "random.orb".
     */
    private static Set<String> soundEventAliases(String key) {
        // Same cleanup as normalizeSoundEvent, so the equality test compares like with like.
        String bedrock = normalize(key).replace('/', '.').replaceAll("[^a-zA-Z0-9_.-]", "_").toLowerCase(Locale.ROOT);
        String java = normalizeSoundEvent(bedrock);
        return java.equals(bedrock) ? Set.of(java) : Set.of(java, bedrock);
    }

    /**
     * Cuts an asset-namespace prefix or any wrapper before a "/sounds/" folder, so
     * "assets/minecraft/sounds/mob/a.ogg" and "extra/sounds/mob/a.ogg" both give
     * "sounds/mob/a.ogg".
     */
    private static String soundResourcePath(String path) {
        String normalized = normalize(path);
        String lower = normalized.toLowerCase(Locale.ROOT);
        for (String prefix : List.of("assets/minecraft/", "assets/bedrock/")) {
            if (lower.startsWith(prefix)) {
                return normalized.substring(prefix.length());
            }
        }
        int sounds = lower.indexOf("/sounds/");
        if (sounds >= 0) {
            return normalized.substring(sounds + 1);
        }
        return normalized;
    }

    /**
     * Sanitizes each segment on its own and lower-cases its extension, e.g. "Blocks/My Tex.PNG"
     * gives "blocks/my_tex.png".
     */
    private static String sanitizePath(String path) {
        String normalized = normalize(path);
        StringBuilder result = new StringBuilder();
        for (String part : normalized.split("/")) {
            if (!result.isEmpty()) {
                result.append('/');
            }
            String ext = extension(part);
            result.append(sanitize(stripExtension(part))).append(ext.toLowerCase(Locale.ROOT));
        }
        return result.toString();
    }

    /**
     * Decomposes accented letters and drops the marks, lower-cases, turns each run of other
     * characters into one underscore and trims underscores at both ends. Examples: "Dark Oak
     * Leaves!" gives "dark_oak_leaves" and "Épée" gives "epee". A result with nothing left becomes
     * "pack".
     */
    private static String sanitize(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replaceAll("\\p{M}", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9._-]+", "_")
            .replaceAll("_+", "_")
            .replaceAll("^_+|_+$", "");
        return normalized.isEmpty() ? "pack" : normalized;
    }

    private static String normalize(String path) {
        // Backslashes become slashes and repeated slashes collapse, so "a\b//c" gives "a/b/c".
        return path.replace('\\', '/').replaceAll("/+", "/");
    }

    private static String filename(String path) {
        // Returns the last segment after normalizing, or the whole string when there is no slash.
        String normalized = normalize(path);
        int index = normalized.lastIndexOf('/');
        return index >= 0 ? normalized.substring(index + 1) : normalized;
    }

    private static String stripExtension(String path) {
        // The dot must come after the last slash, so "a.b/c" is unchanged while "a/c.png" gives
        // "a/c"; only the last extension goes, so "x.png.mcmeta" gives "x.png".
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(0, dot) : path;
    }

    private static String extension(String path) {
        // Includes the dot, e.g. ".png", and is empty when there is no extension after the last
        // slash.
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot) : "";
    }

    private static String stringOr(JsonObject object, String key, String fallback) {
        // Any primitive comes back as a string, so numbers and booleans are accepted too.
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * Carries only the pack.mcmeta description text.
     */
    private record PackInfo(String description) {
    }

    /**
     * Decoded TGA size with pixels in row-major ARGB order, top row first after readTga's flip.
     */
    private record TgaImage(int width, int height, int[] argb) {
    }
}

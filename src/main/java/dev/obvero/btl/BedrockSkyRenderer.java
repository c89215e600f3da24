/*
 * Draws a cubemap sky chosen by time of day, from variants found as
 * textures/sky/<variant>/cubemap_0..5.png in the bedrocktextureloader namespace. Each render call
 * builds a fingerprint of those faces, and when it differs from the last one loaded, every
 * renderer is closed and rebuilt. render returns false when there is no world or no usable
 * variant, which leaves the normal sky in place.
 */
package dev.obvero.btl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_751;

public final class BedrockSkyRenderer {
	private static final Map<String, class_751> RENDERERS = new HashMap<>();
	private static String loadedFingerprint = "";

	private BedrockSkyRenderer() {
	}

	public static boolean render(float pitch, float yaw) {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1687 == null) {
			return false;
		}

		class_3300 manager = client.method_1478();
		String fingerprint = fingerprint(manager);
		if (!fingerprint.equals(loadedFingerprint)) {
			reload(client, manager, fingerprint);
		}

		class_751 renderer = rendererForTime(client.field_1687.method_8532());
		if (renderer == null) {
			return false;
		}

		renderer.method_3156(client, pitch, yaw);
		return true;
	}

	/**
	 * Evening is checked first, so at 13500 an "evening" variant wins over "night". 20000 picks
	 * night, and 5000 picks day, then "default", then any loaded variant, whose choice depends on
	 * HashMap order.
	 */
	private static class_751 rendererForTime(long time) {
		// floorMod keeps negative world times in 0..23999; for example -1000 becomes 23000.
		long dayTime = Math.floorMod(time, 24000L);
		if (dayTime >= 12000L && dayTime < 14000L && RENDERERS.containsKey("evening")) {
			return RENDERERS.get("evening");
		}
		if (dayTime >= 13000L && dayTime < 23000L && RENDERERS.containsKey("night")) {
			return RENDERERS.get("night");
		}
		if (RENDERERS.containsKey("day")) {
			return RENDERERS.get("day");
		}
		class_751 fallback = RENDERERS.get("default");
		return fallback != null ? fallback : RENDERERS.values().stream().findFirst().orElse(null);
	}

	private static void reload(class_310 client, class_3300 manager, String fingerprint) {
		for (class_751 renderer : RENDERERS.values()) {
			renderer.close();
		}
		RENDERERS.clear();
		// The fingerprint is stored even if no variant loads, so incomplete packs are not rebuilt
		// every frame until the resources change.
		loadedFingerprint = fingerprint;

		for (String variant : skyVariants(manager)) {
			class_2960 base = class_2960.method_60655("bedrocktextureloader", "textures/sky/" + variant + "/cubemap");
			// A variant missing any of its six faces is skipped, since the cubemap renderer is
			// built from the full set.
			if (!hasFullCubemap(manager, base)) {
				continue;
			}
			class_751 renderer = new class_751(base);
			renderer.method_65815(client.method_1531());
			RENDERERS.put(variant, renderer);
		}
	}

	private static String fingerprint(class_3300 manager) {
		StringBuilder fingerprint = new StringBuilder();
		for (String variant : skyVariants(manager)) {
			for (int i = 0; i < 6; i++) {
				class_2960 texture = class_2960.method_60655("bedrocktextureloader", "textures/sky/" + variant + "/cubemap_" + i + ".png");
				fingerprint.append(variant).append('_').append(i).append('=');
				// A missing face adds nothing after "=", so adding or removing a face, or a change
				// in what method_14480 reports for it, changes the string.
				manager.method_14486(texture).map(class_3298::method_14480).ifPresent(fingerprint::append);
				fingerprint.append(';');
			}
		}
		return fingerprint.toString();
	}

	/**
	 * A TreeSet keeps variants sorted, so the fingerprint order stays stable between frames.
	 */
	private static Set<String> skyVariants(class_3300 manager) {
		Set<String> variants = new TreeSet<>();
		Map<class_2960, class_3298> resources = manager.method_14488("textures/sky",
				id -> id.method_12836().equals("bedrocktextureloader") && id.method_12832().endsWith("/cubemap_0.png"));

		for (class_2960 id : resources.keySet()) {
			String path = id.method_12832();
			String prefix = "textures/sky/";
			String suffix = "/cubemap_0.png";
			if (path.startsWith(prefix) && path.endsWith(suffix)) {
				String variant = path.substring(prefix.length(), path.length() - suffix.length());
				// Blank names and nested paths such as "a/b" are rejected, so a variant is a
				// single folder.
				if (!variant.isBlank() && variant.indexOf('/') < 0) {
					variants.add(variant);
				}
			}
		}
		return variants;
	}

	private static boolean hasFullCubemap(class_3300 manager, class_2960 base) {
		for (int i = 0; i < 6; i++) {
			if (manager.method_14486(base.method_48331("_" + i + ".png")).isEmpty()) {
				return false;
			}
		}
		return true;
	}
}

// Stand-in (not the real class) for the render layer factory under the game's development name,
// which BedrockLegacyItemModelRenderer looks up by reflection; the built game has no class of this name.
package net.minecraft.client.render;

import net.minecraft.class_2960;

public class RenderLayers {
	public static RenderLayer entityCutout(class_2960 texture) {
		return new RenderLayer("entity_cutout", texture);
	}
}

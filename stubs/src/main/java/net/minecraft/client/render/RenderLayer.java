// Stand-in (not the real class) for a render layer under the game's development name, which
// BedrockLegacyItemModelRenderer looks up by reflection; the built game has no class of this name.
package net.minecraft.client.render;

import net.minecraft.class_2960;

public class RenderLayer {
	private final String name;
	private final class_2960 texture;

	public RenderLayer(String name, class_2960 texture) {
		this.name = name;
		this.texture = texture;
	}

	@Override
	public String toString() {
		return name + " " + texture;
	}
}

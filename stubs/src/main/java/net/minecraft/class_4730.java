// Stand-in for the game (Minecraft 1.21.11), not the real class: a sprite id: an atlas and a texture on it.
package net.minecraft;

public class class_4730 {
	private final class_2960 atlas;
	private final class_2960 texture;

	public class_4730(class_2960 atlas, class_2960 texture) {
		this.atlas = atlas;
		this.texture = texture;
	}

	@Override
	public String toString() {
		return texture + " on " + atlas;
	}
}

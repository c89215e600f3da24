// Stand-in for the game (Minecraft 1.21.11), not the real class: the sprite atlas.
package net.minecraft;

public class class_1059 {
	public static final class_2960 field_64467 = class_2960.method_60656("textures/atlas/items.png");
}

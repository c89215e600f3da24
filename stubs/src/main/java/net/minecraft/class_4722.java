// Stand-in for the game (Minecraft 1.21.11), not the real class: the textured render layers.
package net.minecraft;

public class class_4722 {
	public static class_1921 method_29382() {
		return new class_1921("entity_cutout on the block atlas");
	}
}

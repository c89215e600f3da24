// Stand-in for the game (Minecraft 1.21.11), not the real class: the sprite lookup; it hands out a sprite naming what was asked.
package net.minecraft;

public class class_11701 {
	public class_1058 method_73030(class_4730 id) {
		return new class_1058(id);
	}
}

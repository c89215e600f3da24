// Stand-in for the game (Minecraft 1.21.11), not the real class: something a screen draws.
package net.minecraft;

public interface class_4068 {
	void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}

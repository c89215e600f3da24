// Stand-in for the game (Minecraft 1.21.11), not the real class: sky rendering. Its own sky is a line that says the
// game drew it.
package net.minecraft;

public class class_9975 {
	public void method_74926(class_638 world, float tickProgress, class_4184 camera, class_12076 state) {
	}

	public void method_62302(int color) {
		System.out.printf("[game] the game draws its own sky, colour #%08X%n", color);
	}
}

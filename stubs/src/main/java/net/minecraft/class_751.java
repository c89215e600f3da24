// Stand-in for the game (Minecraft 1.21.11), not the real class: the cube map renderer; it says what it draws.
package net.minecraft;

public class class_751 {
	private final class_2960 base;

	public class_751(class_2960 base) {
		this.base = base;
	}

	public void method_65815(class_1060 textureManager) {
		System.out.println("[game] cube map textures registered: " + base + "_0.png to _5.png");
	}

	public void method_3156(class_310 client, float pitch, float yaw) {
		System.out.println("[game] cube map " + base + " drawn at pitch " + pitch + ", yaw " + yaw);
	}

	public void close() {
	}
}

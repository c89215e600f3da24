// Stand-in for the game (Minecraft 1.21.11), not the real class: a render layer, named by what it draws.
package net.minecraft;

public class class_1921 {
	private final String name;

	public class_1921(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

// Stand-in for the game (Minecraft 1.21.11), not the real class: a sprite on an atlas.
package net.minecraft;

public class class_1058 {
	private final class_4730 id;

	public class_1058(class_4730 id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id.toString();
	}
}

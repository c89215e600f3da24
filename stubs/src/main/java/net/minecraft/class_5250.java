// Stand-in for the game (Minecraft 1.21.11), not the real class: a literal text.
package net.minecraft;

public class class_5250 implements class_2561 {
	private final String text;

	public class_5250(String text) {
		this.text = text;
	}

	@Override
	public String getString() {
		return text;
	}
}

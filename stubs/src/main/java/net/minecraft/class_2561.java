// Stand-in for the game (Minecraft 1.21.11), not the real class: a text.
package net.minecraft;

public interface class_2561 {
	static class_5250 method_43470(String text) {
		return new class_5250(text);
	}

	String getString();
}

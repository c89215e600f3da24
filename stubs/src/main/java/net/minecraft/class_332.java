// Stand-in for the game (Minecraft 1.21.11), not the real class: the draw context; it says what is drawn.
package net.minecraft;

public class class_332 {
	public void method_27534(class_327 textRenderer, class_2561 text, int centreX, int y, int argb) {
		System.out.printf("[game] text \"%s\" centred at %d,%d colour #%08X%n", text.getString(), centreX, y, argb);
	}

	public void method_25294(int x1, int y1, int x2, int y2, int argb) {
		System.out.printf("[game] fill %d,%d to %d,%d colour #%08X%n", x1, y1, x2, y2, argb);
	}
}

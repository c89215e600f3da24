// Stand-in for the game (Minecraft 1.21.11), not the real class: a button.
package net.minecraft;

public class class_4185 implements class_364, class_4068, class_6379 {
	private final class_2561 message;
	private final class_4241 onPress;
	private final int width;
	private final int height;
	private int x;
	private int y;

	protected class_4185(class_2561 message, class_4241 onPress, int width, int height) {
		this.message = message;
		this.onPress = onPress;
		this.width = width;
		this.height = height;
	}

	public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
		return new class_7840(message, onPress);
	}

	public void method_48229(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public String label() {
		return message.getString();
	}

	public void press() {
		onPress.method_25306(this);
	}

	/**
	 * This only draws the centred label, with no button background, unlike the game's button,
	 * which also draws its texture.
	 */
	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_27534(null, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
	}

	@Override
	public String toString() {
		return "\"" + label() + "\" at " + x + "," + y + " size " + width + "x" + height;
	}

	public interface class_4241 {
		void method_25306(class_4185 button);
	}

	public static class class_7840 {
		private final class_2561 message;
		private final class_4241 onPress;
		private int width = 150;
		private int height = 20;

		public class_7840(class_2561 message, class_4241 onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public class_7840 method_46437(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public class_4185 method_46431() {
			return new class_4185(message, onPress, width, height);
		}
	}
}

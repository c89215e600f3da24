// Stand-in for the game (Minecraft 1.21.11), not the real class: an item stack.
package net.minecraft;

public final class class_1799 {
	private final class_1792 item;
	private final int count;

	public class_1799(class_1792 item, int count) {
		this.item = item;
		this.count = count;
	}

	public boolean method_7960() {
		return item == null || count <= 0;
	}

	public class_1792 method_7909() {
		return item;
	}
}

// Stand-in for the game (Minecraft 1.21.11), not the real class: a list widget of entries, one of them selected.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_350<E extends class_350.class_351<E>> {
	protected final List<E> entries = new ArrayList<>();
	private E selected;

	public E method_25334() {
		return selected;
	}

	public void setSelected(E entry) {
		selected = entry;
	}

	public abstract static class class_351<E extends class_351<E>> {
	}
}

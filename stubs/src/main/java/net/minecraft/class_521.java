// Stand-in for the game (Minecraft 1.21.11), not the real class: the pack list widget: its entries are packs by id.
package net.minecraft;

import java.util.List;

public class class_521 extends class_350<class_521.class_11778> {
	public class_521(List<String> packIds) {
		packIds.forEach(id -> entries.add(new class_11778(id)));
	}

	public List<String> ids() {
		return entries.stream().map(class_11778::method_48279).toList();
	}

	/** Selects the entry with that id, or none when the list has no such pack. */
	public void select(String id) {
		setSelected(entries.stream().filter(entry -> entry.method_48279().equals(id)).findFirst().orElse(null));
	}

	public static class class_11778 extends class_350.class_351<class_11778> {
		private final String id;

		public class_11778(String id) {
			this.id = id;
		}

		public String method_48279() {
			return id;
		}
	}
}

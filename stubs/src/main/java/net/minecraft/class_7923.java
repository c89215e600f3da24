// Stand-in for the game (Minecraft 1.21.11), not the real class: the registries. Its item registry holds an item for
// every id that the stand-in game asks for, since the game's own item list is not here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_7923 {
	public static final class_7922<class_1792> field_41178 = new Items();

	public static final class Items implements class_7922<class_1792> {
		private final Map<class_2960, class_1792> items = new HashMap<>();
		private final Map<class_1792, class_2960> ids = new HashMap<>();

		public synchronized class_1792 get(class_2960 id) {
			return items.computeIfAbsent(id, key -> {
				class_1792 item = new class_1792();
				ids.put(item, key);
				return item;
			});
		}

		@Override
		public synchronized class_2960 method_10221(class_1792 item) {
			return ids.getOrDefault(item, class_2960.method_60656("air"));
		}
	}
}

// Stand-in for the game (Minecraft 1.21.11), not the real class: a defaulted registry.
package net.minecraft;

public interface class_7922<T> {
	class_2960 method_10221(T entry);
}

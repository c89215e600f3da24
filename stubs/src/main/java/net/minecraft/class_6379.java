// Stand-in for the game (Minecraft 1.21.11), not the real class: something that can be selected.
package net.minecraft;

public interface class_6379 {
}

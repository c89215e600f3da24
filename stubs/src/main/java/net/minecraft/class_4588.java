// Stand-in for the game (Minecraft 1.21.11), not the real class: a vertex consumer.
package net.minecraft;

public interface class_4588 {
}

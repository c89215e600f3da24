// Stand-in for the game (Minecraft 1.21.11), not the real class: a living entity.
package net.minecraft;

public abstract class class_1309 {
}

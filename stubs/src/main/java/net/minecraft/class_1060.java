// Stand-in for the game (Minecraft 1.21.11), not the real class: the texture manager.
package net.minecraft;

public class class_1060 {
}

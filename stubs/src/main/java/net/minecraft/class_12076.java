// Stand-in for the game (Minecraft 1.21.11), not the real class: the sky render state of a frame.
package net.minecraft;

public class class_12076 {
}

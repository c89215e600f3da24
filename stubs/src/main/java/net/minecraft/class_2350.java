// Stand-in for the game (Minecraft 1.21.11), not the real class: the six directions.
package net.minecraft;

public enum class_2350 {
	field_11033,
	field_11036,
	field_11043,
	field_11035,
	field_11039,
	field_11034
}

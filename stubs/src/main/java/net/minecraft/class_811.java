// Stand-in for the game (Minecraft 1.21.11), not the real class: the item display contexts, each with the name
// that the stand-in game's "hold" command takes.
package net.minecraft;

public enum class_811 {
	field_4315("none"),
	field_4323("third_person_left_hand"),
	field_4320("third_person_right_hand"),
	field_4321("first_person_left_hand"),
	field_4322("first_person_right_hand"),
	field_4316("head"),
	field_4317("gui"),
	field_4318("ground"),
	field_4319("fixed");

	private final String name;

	class_811(String name) {
		this.name = name;
	}

	public boolean method_29998() {
		return this == field_4321 || this == field_4322;
	}

	public String displayName() {
		return name;
	}
}

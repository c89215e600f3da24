// Stand-in for the game (Minecraft 1.21.11), not the real class: the client world, with only its clock.
package net.minecraft;

public class class_638 {
	private long time;

	public long method_8532() {
		return time;
	}

	public long method_75260() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}

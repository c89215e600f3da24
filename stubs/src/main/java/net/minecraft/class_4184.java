// Stand-in for the game (Minecraft 1.21.11), not the real class: the camera, with only its angles.
package net.minecraft;

public class class_4184 {
	private final float pitch;
	private final float yaw;

	public class_4184(float pitch, float yaw) {
		this.pitch = pitch;
		this.yaw = yaw;
	}

	public float method_19329() {
		return pitch;
	}

	public float method_19330() {
		return yaw;
	}
}
